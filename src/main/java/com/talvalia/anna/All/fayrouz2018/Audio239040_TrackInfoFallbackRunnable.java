/*
 * Runnable that opens dialog 2 for an item with no fetched metadata. It removes dialog 3 and hides
 * the loading indicator and refresh button. It fills Audio239040's trackInfo fields from the
 * item's title and description, with artist, album, year and shoutcast blank, then updates the
 * views.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Gives the same result as a null TrackInfo in the loaded listener, except the refresh button is
 * hidden before the fields are filled.
 */
final class Audio239040_TrackInfoFallbackRunnable implements Runnable {


    final Audio239040 owner;
    final AudioItem item;

    Audio239040_TrackInfoFallbackRunnable(Audio239040 owner, AudioItem item)
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.hideTrackInfoLoading();
	owner.hideRefreshButton();

	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;

	owner.updateTrackViews();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }
}
