/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237706_ToastRunnable implements Runnable {
    private final Audio237706 activity ;

    Audio237706_ToastRunnable(Audio237706 p) {
        this.activity = p ;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R
            .string.unable_to_get_track_info, Toast.LENGTH_LONG).show() ;
    }
}
