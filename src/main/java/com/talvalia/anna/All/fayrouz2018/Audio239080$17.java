/*
 * Fills the activity's track-info fields for one item from a track lookup, then replaces dialog 3
 * with dialog 2. A null lookup leaves artist, album and year empty, while the title and
 * description still come from the item.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239080$17 implements TrackInfoListener {

	final Audio239080 audio;
	final AudioItem item;

	Audio239080$17(Audio239080 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio239080.clearTrackInfoFields(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank for these items.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio239080.prepareTrackInfoView(audio);
		audio.showingTrackInfo = true;
		Audio239080.updateTrackInfoView(audio);
		audio.showDialog(2);
	}

}
