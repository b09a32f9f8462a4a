/*
 * UI-thread Runnable posted by Audio238585$16 on any fetch error; it closes dialog 3 and shows the
 * unable_to_get_track_info toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238585$19 implements Runnable {
	private final Audio238585 owner;

	Audio238585$19(Audio238585 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
    	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
