/*
 * Opens track info dialog 2 for an item using only its title and description, after removing
 * dialog 3 and blanking the artist, album, year and Shoutcast fields.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239027$18 implements Runnable {
	final Audio239027 activity;
	final AudioItem item;
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// fixDialogSize runs here before the fields are set, whereas Audio239027$17 calls it after
		// doTrackInfo.
		activity.fixDialogSize();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.doTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	Audio239027$18(final Audio239027 audio, final AudioItem anitem) {
		this.activity = audio;
		this.item = anitem;
	}
}
