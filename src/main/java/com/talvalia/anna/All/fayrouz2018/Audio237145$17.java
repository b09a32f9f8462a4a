package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the track fields for one item and then shows dialog 2.
 */
final class Audio237145$17 implements TrackInfoListener
{
	final Audio237145 audio;
	final AudioItem item;

	Audio237145$17(Audio237145 paramAudio, AudioItem paramItem)
	{
		this.audio = paramAudio;
		this.item = paramItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoFields();
		this.audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (paramTrackInfo != null)
		{
			this.audio.trackInfoArtist = paramTrackInfo.artist;
			this.audio.trackInfoAlbum = paramTrackInfo.album;
			this.audio.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.prepareTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.updateTrackInfoView();
		this.audio.showDialog(2);
	}
}
