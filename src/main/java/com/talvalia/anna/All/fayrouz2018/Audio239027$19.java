package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

// Reports that the track info could not be fetched. 
final class Audio239027$19 implements Runnable {
	final Audio239027 activity;
	
	@Override
	public final void run() {
		// Only a toast is shown on failure; the track info dialog is not opened.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio239027$19(final Audio239027 audio) {
		this.activity = audio;
	}
}
