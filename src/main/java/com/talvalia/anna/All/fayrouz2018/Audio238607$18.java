/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and Shoutcast
 * left empty. It then closes dialog 3 and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238607$18 implements Runnable {
	final Audio238607 owner;
	final AudioItem item;

	Audio238607$18(Audio238607 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}//Audio238607$18(Audio238607, AudioItem)

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}//run()

}//Audio238607$18 class
