/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239069$19 implements Runnable
{
    final Audio239069 audio;
    
    Audio239069$19(final Audio239069 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
