package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the activity's track fields from the item and the loaded info, then opens dialog 2.
 */
final class Audio239040_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio239040 this_;
    final AudioItem item_;

    Audio239040_TrackInfoLoadedListener(Audio239040 a, AudioItem b)
    {
	this_ = a;
	item_ = b;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	this_.removeDialog(3);
	this_.hideTrackInfoLoading();
	this_.trackInfoTitle = item_.title;

	// A null result clears artist, album and year, so values from an earlier track do not carry
	// over.
	if (trackInfo != null)
	{
	    this_.trackInfoArtist = trackInfo.artist;
	    this_.trackInfoAlbum = trackInfo.album;
	    this_.trackInfoYear = trackInfo.year;
	}
	else
	{
	    this_.trackInfoArtist = "";
	    this_.trackInfoAlbum = "";
	    this_.trackInfoYear = "";
	}

	this_.trackInfoShoutcast = "";
	this_.trackInfoDescription = item_.description;

	// Views are updated before showDialog(2), so the dialog opens with this item's values.
	this_.updateTrackViews();
	this_.showingTrackInfo = true;

	this_.hideRefreshButton();
	this_.showDialog(2);
    }
}
