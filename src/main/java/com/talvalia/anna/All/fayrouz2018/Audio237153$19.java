/*
 * Runnable, posted by Audio237153$16.onError, that removes dialog 3 and shows a long toast saying
 * track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237153$19 implements Runnable
{

	Audio237153$19(Audio237153 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio237153 owner;
}
