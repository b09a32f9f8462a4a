/*
 * Runnable for a failed lookup on Audio239055. It removes dialog 3 and shows the
 * unable_to_get_track_info toast, leaving the track fields and dialog 2 untouched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239055_TrackInfoErrorRunnable implements Runnable {
	  final Audio239055 owner;

	  Audio239055_TrackInfoErrorRunnable(Audio239055 audio) 
	  {
	    owner = audio;
	  }

	  @Override
	  public final void run()
	  {
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
