/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; $16 posts it for
 * every fetch error.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238633$19 implements Runnable {
    final Audio238633 outer;

    Audio238633$19(Audio238633 audio238633) {
        outer = audio238633;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
