package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * A {@link Runnable} that closes the track info dialog and tells the user
 * that the track info could not be retrieved.
 */
final class Audio237129$19 implements Runnable {
    final Audio237129 outer;

    Audio237129$19(Audio237129 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // removeDialog also discards the dialog's saved state, so a later showDialog(3) builds it
        // again.
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
