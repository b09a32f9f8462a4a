package com.talvalia.anna.All.fayrouz2018;

/**
 * Gives the same result as a null TrackInfo in the loaded listener, except the refresh button is
 * hidden before the fields are filled.
 */
final class Runnable_GETNOTFALLBACKwavebright239014 implements Runnable {


    final Audio239040 this_;
    final AudioItem item_;

    Runnable_GETNOTFALLBACKwavebright239014(Audio239040 a, AudioItem b)
    {
	this_ = a;
	item_ = b;
    }

    @Override
    public final void run() {
	this_.removeDialog(3);
	this_.hideTrackInfoLoading();
	this_.hideRefreshButton();

	this_.trackInfoTitle = item_.title;
	this_.trackInfoArtist = "";
	this_.trackInfoAlbum = "";
	this_.trackInfoYear = "";
	this_.trackInfoShoutcast = "";
	this_.trackInfoDescription = item_.description;

	this_.updateTrackViews();
	this_.showingTrackInfo = true;
	this_.showDialog(2);
    }
}
