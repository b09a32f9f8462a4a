package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows dialog 2 with only the item's title and description, the same result the ready listener
 * gives for null metadata.
 */
final class TrackInfoFallback implements Runnable {
	final Audio238615 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio238615 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.hideRefreshItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
