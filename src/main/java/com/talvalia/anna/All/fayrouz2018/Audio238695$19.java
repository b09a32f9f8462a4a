/*
 * Runs on the UI thread from $16's error path, removing dialog 3 and showing the
 * unable_to_get_track_info string as a long toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238695$19 implements Runnable {
final com.talvalia.anna.All.fayrouz2018.Audio238695 owner;

Audio238695$19(Audio238695 owner) {
    
	this.owner = owner;
	
}

    

		@Override
		public final void run() {
			owner.removeDialog(3);			
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
