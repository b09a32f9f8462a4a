/*
 * Posted to the UI thread after a failed metadata fetch: it removes dialog 3 and shows a long
 * toast instead.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237147$19 implements Runnable {

    final Audio237147 owner;


    Audio237147$19(Audio237147 owner)
    { super(); this.owner = owner; }

    @Override
    public final void run() { this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
