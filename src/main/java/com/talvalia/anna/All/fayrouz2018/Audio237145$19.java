/*
 * Runs on the UI thread after a failed metadata fetch, removing dialog 3 and showing a long toast
 * with R.string.unable_to_get_track_info.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237145$19 implements Runnable
{
	final Audio237145 audio;

	Audio237145$19(Audio237145 paramAudio)
	{
		this.audio = paramAudio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// No info dialog follows.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
