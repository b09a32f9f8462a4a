/*
 * Closes dialog 3 and shows a long failure toast. Both steps change the UI, so this runnable has
 * to run on the owner's UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238592_TrackInfoFailedRunnable implements Runnable {
	
	final Audio238592 owner;

    Audio238592_TrackInfoFailedRunnable(Audio238592 owner) {
    	this.owner = owner;
    }

	/**
	 * Only dismisses dialog 3 and shows a long toast; the track info fields are left unchanged.
	 */
	@Override
	public final void run() {

		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
