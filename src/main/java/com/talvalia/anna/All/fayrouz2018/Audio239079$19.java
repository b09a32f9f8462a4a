/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239079$19 implements Runnable {
    final Audio239079 outer;

    Audio239079$19(Audio239079 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
