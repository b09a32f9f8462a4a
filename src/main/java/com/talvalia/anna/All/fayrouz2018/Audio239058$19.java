/*
 * Runs on the UI thread after a failed metadata fetch: it dismisses dialog 3 and shows a long
 * toast saying track info is unavailable.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239058$19 implements Runnable {

	final Audio239058 owner;

	Audio239058$19(Audio239058 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		// No track info or requisite details available
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
