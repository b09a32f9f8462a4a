/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; Audio237136$16
 * posts it on errors.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

    final class Audio237136$19 implements Runnable {

        final Audio237136 outer;

        Audio237136$19(Audio237136 audio) {
            outer = audio;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
