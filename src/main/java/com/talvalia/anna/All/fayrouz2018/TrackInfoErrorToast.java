/*
 * Posted to run later, it removes the owner's dialog number 3 and shows a long toast saying track
 * info could not be obtained.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio238615 owner;
	
	TrackInfoErrorToast(Audio238615 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
