/*
 * Reports a failed track info lookup on the outer activity. Dialog 3 closes and a long toast
 * appears, while the track info fields are left as they were.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239035_TrackInfoErrorRunnable implements Runnable {
    /**
     * The activity that owns dialog 3 and serves as the toast's context.
     */
    final Audio239035 outer;
    
    Audio239035_TrackInfoErrorRunnable(Audio239035 audio) {
        outer = audio;
    }
    
    @Override
    public final void run() {
        // Close dialog 3 and report the failure
        outer.removeDialog(3);
        
        // Showing a Toast needs a thread with a Looper, so this runnable must run on the UI
        // thread.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    } // run()
    
} // Audio239035_TrackInfoErrorRunnable class
