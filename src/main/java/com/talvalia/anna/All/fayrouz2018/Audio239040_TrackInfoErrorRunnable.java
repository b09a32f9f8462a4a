/*
 * Runnable that ends a failed track info lookup on Audio239040 by removing dialog 3 and showing
 * the unable_to_get_track_info string as a long toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a toast. The track fields and showingTrackInfo stay unchanged.
 */
final class Audio239040_TrackInfoErrorRunnable implements Runnable {

    final Audio239040 owner;

    Audio239040_TrackInfoErrorRunnable(Audio239040 owner)
    {
	this.owner = owner;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
