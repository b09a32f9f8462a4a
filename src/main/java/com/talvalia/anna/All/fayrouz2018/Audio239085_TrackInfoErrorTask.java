/*
 * Runnable bound to one Audio239085. Running it removes dialog 3 and toasts the
 * unable_to_get_track_info string, writing no info fields.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast instead of opening the info dialog.
 */
final class Audio239085_TrackInfoErrorTask implements Runnable {
	final Audio239085 owner;

	Audio239085_TrackInfoErrorTask(Audio239085 parent) {
		owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
