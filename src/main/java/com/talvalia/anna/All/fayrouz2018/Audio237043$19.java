/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; Audio237043$16
 * posts it to the UI thread on error.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237043$19 implements Runnable {
    final Audio237043 outer;

    Audio237043$19(Audio237043 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
