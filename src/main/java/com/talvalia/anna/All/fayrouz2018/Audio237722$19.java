/*
 * Runnable, posted by Audio237722$16.onError through runOnUiThread, that removes the owner's
 * dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237722$19 implements Runnable {
    Audio237722$19(Audio237722 audio237722) {
        this.owner = audio237722;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).
                show();
    }
    final Audio237722 owner;
}
