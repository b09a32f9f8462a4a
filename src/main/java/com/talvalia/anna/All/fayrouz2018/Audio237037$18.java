package com.talvalia.anna.All.fayrouz2018;

final class Audio237037$18 implements Runnable {

	final AudioItem item;
	final Audio237037 owner;

	Audio237037$18(Audio237037 p_OWNER, AudioItem p_item) {

		this.owner = p_OWNER;
		this.item = p_item;
	}
	public final void run() {

		// Used when no tags are available, so only title and description come from the item. Here
		// updateTrackInfoView runs before the fields are set.
		this.owner.removeDialog(3);
		Audio237037.clearTrackInfoFields(this.owner);
		Audio237037.updateTrackInfoView(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio237037.prepareTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
