/*
 * The metadata error listener posts this through runOnUiThread; it removes dialog 3 and shows a
 * long failure toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238620$19 implements Runnable {
    final Audio238620 owner;

    Audio238620$19(Audio238620 audio238620) {
        owner = audio238620;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
