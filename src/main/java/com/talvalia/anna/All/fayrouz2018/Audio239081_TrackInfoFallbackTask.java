/*
 * Runnable for Audio239081 that clears earlier track info and refreshes the panel. It then fills
 * the mTrackInfo fields from the item's title and description, with blank tags and shoutcast,
 * updates the text and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the panel with only the item's title and description, the same as a lookup that returns no
 * track info.
 */
final class Audio239081_TrackInfoFallbackTask implements Runnable
{
	final Audio239081 owner;
	final AudioItem item;
	
	Audio239081_TrackInfoFallbackTask(Audio239081 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);		// make sure that it isn't still showing
		owner.clearTrackInfo();
		// This refresh runs before the fields and showingTrackInfo are set.
		owner.refreshTrackInfoPanel();
		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.updateTrackInfoText();
		// mShowingTrackInfo is set only after the text update, just before dialog 2 opens.
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}
