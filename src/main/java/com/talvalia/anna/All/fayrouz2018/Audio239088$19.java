/*
 * Runnable that removes Audio239088's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast; Audio239088$16 posts it with runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239088$19 implements Runnable {
    final Audio239088 activity;

    Audio239088$19(Audio239088 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
