/*
 * Runnable for a failed track info lookup on Audio239081. It removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the panel. The owner's track info fields are left
 * unchanged.
 */
final class Audio239081_TrackInfoErrorTask implements Runnable
{
	final Audio239081 owner;
	
	Audio239081_TrackInfoErrorTask(Audio239081 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
