/*
 * Track info callback for Audio239081. It removes dialog 3, clears the old info and fills the
 * mTrackInfo fields from the item and the received tags. It then updates the text, sets
 * mShowingTrackInfo, refreshes the panel and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the owner's track info fields for one item and shows the panel.
 */
final class Audio239081_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio239081 owner;
	final AudioItem item;

	Audio239081_TrackInfoLoadedListener(Audio239081 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Close dialog 3, since the lookup has finished
		owner.removeDialog(3);
		
		// Clean up previous track info
		owner.clearTrackInfo();
		
		// This block updates member vars for the track info panel
		owner.mTrackInfoTitle = item.title;
		// A null result still shows the panel, with the item's title and description and blank
		// artist, album and year.
		if (trackInfo != null)
		{
			owner.mTrackInfoArtist = trackInfo.artist;
			owner.mTrackInfoAlbum = trackInfo.album;
			owner.mTrackInfoYear = trackInfo.year;
		}
		else
		{
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		// Always cleared here, whatever the result.
		owner.mTrackInfoShoutcast = "";
		// The description always comes from the item, never from the received TrackInfo.
		owner.mTrackInfoDescription = item.description;
		
		// This call updates the panel with the current metadata available
		// for the track.
		owner.updateTrackInfoText();
		
		// Show the panel
		owner.mShowingTrackInfo = true;
		// Runs after showingTrackInfo is set and the text is updated, so the refresh sees the new
		// state.
		owner.refreshTrackInfoPanel();
		// Dialog 2 opens last, once every field, the text and the panel are updated.
		owner.showDialog(2);
	}
}
