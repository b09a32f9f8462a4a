package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the panel with only the item's title and description, the same as a lookup that returns no
 * track info.
 */
final class TrackInfoFallbackTask implements Runnable
{
	final Audio239081 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio239081 owner, AudioItem item)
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
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
