package com.talvalia.anna.All.fayrouz2018;

/**
 * Fallback that shows only the item's own title and description.
 */
final class Audio239058$18 implements Runnable {

	final AudioItem item;
	final Audio239058 owner;

	Audio239058$18(Audio239058 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFetching();
		owner.updateTrackInfoState();

		// Display the title and description that we do have.
		owner.trackInfoTitle = item.title;
		// Cleared so values from an earlier track do not show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfo();

		// Light the show dialog flag
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
