/*
 * A Runnable that Audio237721$16 posts to the UI thread on a fetch error; it removes dialog 3 and
 * shows a long toast.
 */
package com.talvalia.anna.All.fayrouz2018;

/*
 * Shows an error toast
 */
final class Audio237721$19 implements Runnable {
	final Audio237721 owner;
	Audio237721$19(Audio237721 _owner) {
		owner = _owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info,
			android.widget.Toast.LENGTH_LONG).show();
	}
}
