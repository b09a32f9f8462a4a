/*
 * Track info callback for Audio239040 that closes dialog 3 and the loading indicator. It copies
 * the item's title and description and any received tags into the activity, then shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the activity's track fields from the item and the loaded info, then opens dialog 2.
 */
final class Audio239040_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio239040 owner;
    final AudioItem item;

    Audio239040_TrackInfoLoadedListener(Audio239040 owner, AudioItem item)
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	owner.removeDialog(3);
	owner.hideTrackInfoLoading();
	owner.trackInfoTitle = item.title;

	// A null result clears artist, album and year, so values from an earlier track do not carry
	// over.
	if (trackInfo != null)
	{
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	}
	else
	{
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}

	// Shoutcast is blanked for every item, with or without received info.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;

	// Views are updated before showDialog(2), so the dialog opens with this item's values.
	owner.updateTrackViews();
	owner.showingTrackInfo = true;

	// The refresh button is hidden after the views update here, whereas the fallback runnable
	// hides it before filling the fields.
	owner.hideRefreshButton();
	owner.showDialog(2);
    }
}
