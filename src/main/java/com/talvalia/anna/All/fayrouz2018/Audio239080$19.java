/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239080$19 implements Runnable {

	final Audio239080 audio;

	Audio239080$19(Audio239080 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
