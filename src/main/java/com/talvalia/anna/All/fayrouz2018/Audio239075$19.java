/*
 * Runnable posted when fetching track info fails: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239075$19 implements Runnable {

    final Audio239075 audio;

    Audio239075$19(final Audio239075 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
