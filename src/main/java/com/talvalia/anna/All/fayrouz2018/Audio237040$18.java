package com.talvalia.anna.All.fayrouz2018;

final class Audio237040$18 implements Runnable {

	final AudioItem item;
	final Audio237040 owner;

	Audio237040$18(Audio237040 p_OWNER, AudioItem p_item) {

		this.owner = p_OWNER;
		this.item = p_item;
	}
	public final void run() {

		// Used when no tags are available, so only title and description come from the item. Here
		// updateTrackInfoView runs before the fields are set.
		this.owner.removeDialog(3);
		Audio237040.clearTrackInfoFields(this.owner);
		Audio237040.updateTrackInfoView(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio237040.prepareTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
