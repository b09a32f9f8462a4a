/*
 * A Runnable that removes the activity's managed dialog with id 3 and shows a long toast saying
 * track info is unavailable.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class ToastOnTrackInfoFailure implements Runnable {

    final Audio239014 activity;

    ToastOnTrackInfoFailure(Audio239014 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
