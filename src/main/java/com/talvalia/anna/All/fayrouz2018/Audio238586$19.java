/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; Audio238586$16
 * posts it to the UI thread on every error.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238586$19 implements Runnable {
    
    final Audio238586 owner;
    
    Audio238586$19(final Audio238586 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
