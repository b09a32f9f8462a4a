/*
 * Reports a failed track-info lookup; the metadata error callback posts it through runOnUiThread,
 * so the toast is shown on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238697$19 implements Runnable {
    final Audio238697 owner;

    Audio238697$19(Audio238697 audio238697) {
        this.owner = audio238697;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
