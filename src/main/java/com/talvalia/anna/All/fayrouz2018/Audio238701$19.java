/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238701$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio238701$19(Audio238701 audio238701)
    {
        owner = audio238701;
    }

    final Audio238701 owner;
}
