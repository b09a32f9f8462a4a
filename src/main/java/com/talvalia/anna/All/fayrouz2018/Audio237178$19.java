/*
 * Runnable posted by Audio237178$16 on a metadata error: it closes dialog 3 and shows a long toast
 * with unable_to_get_track_info.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237178$19 implements Runnable {
	final Audio237178 activity;
	
	Audio237178$19(Audio237178 p_activity) {
		activity = p_activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
