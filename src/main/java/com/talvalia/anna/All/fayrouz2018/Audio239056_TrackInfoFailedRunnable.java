/*
 * Runnable that ends a failed lookup on Audio239056 by removing dialog 3 and showing the
 * unable_to_get_track_info string as a long toast. The track fields and showingTrackInfo stay as
 * they were.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239056_TrackInfoFailedRunnable implements Runnable {

	final Audio239056 outer;

    Audio239056_TrackInfoFailedRunnable(Audio239056 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        final Audio239056 audio239056 = outer;
        audio239056.removeDialog(3);
        // Dialog 3 is removed without showing dialog 2.
        Toast.makeText(audio239056, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
