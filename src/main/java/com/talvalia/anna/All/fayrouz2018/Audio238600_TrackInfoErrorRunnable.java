/*
 * Ends a failed track info lookup on the owner: dialog 3 closes and a long toast reports the
 * failure, while the stored fields stay unchanged.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238600_TrackInfoErrorRunnable implements Runnable {
    final Audio238600 owner;

    Audio238600_TrackInfoErrorRunnable(Audio238600 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
