/*
 * Queued onto the UI thread by Audio238607$16.onError for every fetch error. It closes dialog 3
 * and shows a long failure toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238607$19 implements Runnable {
	final Audio238607 owner;

	Audio238607$19(Audio238607 owner) {

		this.owner = owner;

	}//Audio238607$19(Audio238607)

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}//run()

}//Audio238607$19 class
