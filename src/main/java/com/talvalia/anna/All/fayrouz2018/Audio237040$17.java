package com.talvalia.anna.All.fayrouz2018;

final class Audio237040$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio237040 owner;

	Audio237040$17(Audio237040 p_OWNER, AudioItem p_item) {

		this.owner = p_OWNER;
		this.item = p_item;
	}
	/** @see TrackInfoListener#onTrackInfo(TrackInfo) */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// With null track info, artist, album and year are emptied. Title and description always come
		// from the item, and every field is set before showDialog(2).
		this.owner.removeDialog(3);
		Audio237040.clearTrackInfoFields(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio237040.prepareTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;
		Audio237040.updateTrackInfoView(this.owner);
		this.owner.showDialog(2);
	}
}
