/*
 * Run on the UI thread after a failed fetch: removes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239023$19 implements Runnable {
    final Audio239023 owner;

    Audio239023$19(Audio239023 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
