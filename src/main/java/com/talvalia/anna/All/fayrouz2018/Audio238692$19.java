/*
 * Runnable for the UI thread that closes dialog 3 and shows the long unable_to_get_track_info
 * toast; Audio238692$16 posts it on every fetch error.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238692$19 implements Runnable {
    final Audio238692 owner;

    Audio238692$19(Audio238692 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
