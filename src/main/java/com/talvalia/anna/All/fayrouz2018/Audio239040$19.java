package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a toast. The track fields and showingTrackInfo stay unchanged.
 */
final class Runnable_GETNOTFALLBACKwavebright239019 implements Runnable {

    final Audio239040 this_;

    Runnable_GETNOTFALLBACKwavebright239019(Audio239040 a)
    {
	this_ = a;
    }

    @Override
    public final void run() {
	this_.removeDialog(3);
	Toast.makeText(this_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
