/*
 * Posted to the UI thread after a failed metadata fetch: removes dialog 3, then shows a long toast
 * saying track info was unavailable.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237040$19 implements Runnable {

	final Audio237040 owner;

	Audio237040$19(Audio237040 p_OWNER) {

		this.owner = p_OWNER;
	}
	public final void run() {

		this.owner.removeDialog(3);
		Toast.makeText(this.owner, (int) R.string.unable_to_get_track_info,
				(int) Toast.LENGTH_LONG).show();
	}
}
