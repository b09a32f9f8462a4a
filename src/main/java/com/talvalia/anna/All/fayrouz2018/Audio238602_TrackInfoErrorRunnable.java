/*
 * The result listener posts this to the owner's UI thread for every fetch error, because its
 * dialog and toast calls need that thread.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * On failure this removes dialog 3 and shows a long toast. It leaves the track info fields
 * untouched.
 */
final class Audio238602_TrackInfoErrorRunnable implements Runnable
{
	final Audio238602 owner;

	Audio238602_TrackInfoErrorRunnable(Audio238602 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		// The toast uses the owner as its context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
