/*
 * Runnable that removes the owner's dialog 3 and shows a long toast, with the owner as context,
 * saying track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class TrackInfoFailedTask
    implements Runnable
{
    final Audio239084 owner;
    TrackInfoFailedTask(Audio239084 audio)
    {
        owner = audio;
    }
    @Override
    public final void run()
    {
        owner.removeDialog(3); // loading progress dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
