/*
 * Posted to the UI thread when a metadata fetch fails, it closes dialog 3 and shows a long toast
 * from the unable_to_get_track_info string.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237719$19 implements Runnable
{

    final Audio237719 owner;


    Audio237719$19(Audio237719 audio237719)
    {
        owner = audio237719;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the failure is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
