package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Notifies user that track info could not be fetched.
 */
final class Audio239060$19 implements Runnable {

    final Audio239060           owner;

    Audio239060$19(Audio239060 p1)
    {
        owner = p1;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and only a toast is shown. No dialog replaces it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
