package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238694$19
        implements Runnable
{
    final Audio238694 this$0;

    Audio238694$19(Audio238694 paramAudio238694)
    {
        this$0 = paramAudio238694;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
