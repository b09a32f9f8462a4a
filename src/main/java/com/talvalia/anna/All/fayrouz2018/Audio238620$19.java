package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238620$19 implements Runnable {
    final Audio238620 this$0;

    Audio238620$19(Audio238620 audio238620) {
        this$0 = audio238620;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
