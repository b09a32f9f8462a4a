/*
 * Receives track info for one audio item. It dismisses dialog 3, clears the fetching state, fills
 * the owner's track info fields and shows dialog 2. A null result still shows the dialog, with a
 * blank artist, album and year and the item's title and description.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239058$17 implements TrackInfoListener {

	final Audio239058 owner;
	final AudioItem item;

	Audio239058$17(Audio239058 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoFetching();

		// Show the track info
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfo();

		// Light the show dialog flag
		owner.showingTrackInfo = true;
		owner.updateTrackInfoState();
		owner.showDialog(2);
	}

}
