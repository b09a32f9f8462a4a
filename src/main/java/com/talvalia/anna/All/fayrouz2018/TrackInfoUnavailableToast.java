/*
 * Closes dialog 3 and shows a long toast that track info is unavailable;
 * MetadataLoadListener.onError posts it to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements
		Runnable {
	final Audio238604 activity;

	TrackInfoUnavailableToast(Audio238604 activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
