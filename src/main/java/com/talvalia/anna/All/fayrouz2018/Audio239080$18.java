/*
 * Shows dialog 2 for one item using only its title and description, after dismissing dialog 3 and
 * blanking artist, album, year and Shoutcast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239080$18 implements Runnable {

	final Audio239080 audio;
	final AudioItem item;

	Audio239080$18(Audio239080 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio239080.clearTrackInfoFields(audio);
		// Runs before the new title and description are set, so it refreshes the view with the
		// cleared fields.
		Audio239080.updateTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio239080.prepareTrackInfoView(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
