/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message;
 * Audio238694$16 posts it through runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238694$19
        implements Runnable
{
    final Audio238694 owner;

    Audio238694$19(Audio238694 paramAudio238694)
    {
        owner = paramAudio238694;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
