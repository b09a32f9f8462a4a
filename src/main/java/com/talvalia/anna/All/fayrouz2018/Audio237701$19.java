/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; the $16
 * listener posts it to the UI thread on error.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237701$19 implements Runnable {
    
    Audio237701$19(Audio237701 audio) {
        super();
        outer = audio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Audio237701 outer;

}
