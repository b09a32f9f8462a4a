/*
 * Fills the owner's track info fields from a lookup result for one item and shows dialog 2. The
 * static helpers clear the fields first and prepare the view only after every assignment, so the
 * dialog sees only this item's values.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238615_TrackInfoReadyListener implements TrackInfoListener {
	final Audio238615 owner;
	final AudioItem item;
	
	Audio238615_TrackInfoReadyListener(Audio238615 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
		owner.removeDialog(3);
		Audio238615.clearTrackInfoFields(owner);
		owner.trackInfoTitle = item.title;
		// Missing metadata gives empty strings rather than nulls. Title and description always
		// come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Blank on every path; info is not read for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio238615.prepareTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.hideRefreshItem();
		owner.showDialog(2);
	}
}
