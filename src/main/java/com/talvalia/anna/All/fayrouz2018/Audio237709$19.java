/*
 * Posted through runOnUiThread by Audio237709$16.onError when a track info search fails, so the
 * dialog removal and Toast run on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237709$19 implements Runnable {
    final Audio237709 owner;
    
    Audio237709$19(Audio237709 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and shows the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
