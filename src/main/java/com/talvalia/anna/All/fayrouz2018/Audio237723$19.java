/*
 * Posted to the UI thread when a metadata fetch fails; it closes dialog 3 and shows a long toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237723$19 implements Runnable {
    final Audio237723 activity;

    Audio237723$19(Audio237723 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
