package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237153$19 implements Runnable
{

	Audio237153$19(Audio237153 this$0)
	{
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio237153 this$0;
}
