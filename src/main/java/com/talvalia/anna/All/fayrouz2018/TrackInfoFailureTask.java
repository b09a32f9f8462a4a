/*
 * Runnable that, when run, removes dialog 3 from its owner and shows a long toast saying track
 * info could not be obtained.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class TrackInfoFailureTask
    implements Runnable
{

    TrackInfoFailureTask(Audio238632 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio238632 owner;
}
