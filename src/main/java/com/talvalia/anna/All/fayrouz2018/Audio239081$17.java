package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the owner's track info fields for one item and shows the panel.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio239081 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio239081 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Close dialog 3, since the lookup has finished
		owner.removeDialog(3);
		
		// Clean up previous track info
		owner.clearTrackInfo();
		
		// This block updates member vars for the track info panel
		owner.trackInfoTitle = item.title;
		// A null result still shows the panel, with the item's title and description and blank
		// artist, album and year.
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
		// Always cleared here, whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// This call updates the panel with the current metadata available
		// for the track.
		owner.updateTrackInfoText();
		
		// Show the panel
		owner.showingTrackInfo = true;
		// Runs after showingTrackInfo is set and the text is updated, so the refresh sees the new
		// state.
		owner.refreshTrackInfoPanel();
		owner.showDialog(2);
	}
}
