package com.talvalia.anna.All.fayrouz2018;

final class Audio237145$18 implements Runnable
{
	final Audio237145 audio;
	final AudioItem val$item;

	Audio237145$18(Audio237145 paramAudio, AudioItem paramItem)
	{
		this.audio = paramAudio;
		this.val$item = paramItem;
	}

	/**
	 * Gives the same result as a null TrackInfo: only the title and file are filled before dialog
	 * 2 opens.
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
		this.audio.refreshList();
		this.audio.trackTitle = val$item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackGenre = "";
		this.audio.trackComment = "";
		this.audio.trackFile = val$item.file;
		this.audio.updateTrackInfoViews();
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
