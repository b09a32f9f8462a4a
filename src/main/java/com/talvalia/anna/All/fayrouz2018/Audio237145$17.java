package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the track fields for one item and then shows dialog 2.
 */
final class Audio237145$17 implements TrackInfoListener
{
	final Audio237145 audio;
	final AudioItem val$item;

	Audio237145$17(Audio237145 paramAudio, AudioItem paramItem)
	{
		this.audio = paramAudio;
		this.val$item = paramItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
		this.audio.trackTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and genre blank. Title and file
		// always come from the item.
		if (paramTrackInfo != null)
		{
			this.audio.trackArtist = paramTrackInfo.artist;
			this.audio.trackAlbum = paramTrackInfo.album;
			this.audio.trackGenre = paramTrackInfo.genre;
		}
		else
		{
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackGenre = "";
		}
		this.audio.trackComment = "";
		this.audio.trackFile = val$item.file;
		this.audio.updateTrackInfoViews();
		this.audio.trackInfoReady = true;
		this.audio.refreshList();
		this.audio.showDialog(2);
	}
}
