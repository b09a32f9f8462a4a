package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238598$19
 implements Runnable
{

	Audio238598$19(Audio238598 paramAudio238598)
	{
		owner = paramAudio238598;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first so the toast is not hidden
		// behind it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio238598 owner;
}
