package com.talvalia.anna.All.fayrouz2018;

final class Audio237145$18 implements Runnable
{
	final Audio237145 audio;
	final AudioItem item;

	Audio237145$18(Audio237145 paramAudio, AudioItem paramItem)
	{
		this.audio = paramAudio;
		this.item = paramItem;
	}

	/**
	 * Gives the same result as a null TrackInfo: only the title and description are filled before
	 * dialog 2 opens.
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoFields();
		this.audio.updateTrackInfoView();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.prepareTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
