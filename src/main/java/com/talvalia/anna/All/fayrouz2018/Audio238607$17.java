/*
 * Receives track info for one item and shows it in the owner's dialog 2 after closing dialog 3. A
 * null result leaves artist, album and year empty.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238607$17 implements TrackInfoListener {

	final Audio238607 owner;

	final AudioItem item;

	Audio238607$17(Audio238607 owner, AudioItem item) {

		this.owner = owner;

		this.item = item;

	}//Audio238607$17(Audio238607, AudioItem)

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);

		owner.resetTrackInfoFields();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always emptied on this path, and the title and description always
		// come from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();

		owner.showDialog(2);

	}//onTrackInfo(TrackInfo)

}//Audio238607$17 class
