/*
 * Runs on the owner when no metadata is used. It closes dialog 3 and clears the stored fields
 * before the item's values are written.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows dialog 2 with only the item's title and description, the same result the ready listener
 * gives for null metadata.
 */
final class Audio238615_TrackInfoFallback implements Runnable {
	final Audio238615 owner;
	final AudioItem item;
	
	Audio238615_TrackInfoFallback(Audio238615 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio238615.clearTrackInfoFields(owner);
		// The refresh item is hidden here before the fields are set, while the ready listener
		// hides it after.
		owner.hideRefreshItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio238615.prepareTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
