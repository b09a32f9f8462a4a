/*
 * Runs on the UI thread after a failed metadata fetch, dismissing dialog 3 and showing a long
 * toast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239034$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Only dialog 3 is removed here.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio239034$19(Audio239034 audio239034)
    {
        owner = audio239034;
    }

    final Audio239034 owner;
}
