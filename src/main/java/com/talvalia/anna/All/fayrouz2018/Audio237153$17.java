package com.talvalia.anna.All.fayrouz2018;

final class Audio237153$17 implements TrackInfoListener
{

	Audio237153$17(Audio237153 this$0, AudioItem audioitem)
	{
		super();
		this.this$0 = this$0;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfoObj)
	{
		this$0.removeDialog(3);
		Audio237153.clearTrackInfoFields(this$0);
		this$0.trackInfoTitle = audioItem.title;
		// Null info clears artist, album and year, so values from a previous track are not shown.
		if (trackinfoObj != null)
		{
			this$0.trackInfoArtist = trackinfoObj.artist;
			this$0.trackInfoAlbum = trackinfoObj.album;
			this$0.trackInfoYear = trackinfoObj.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio237153.prepareTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		Audio237153.updateTrackInfoView(this$0);
		// Dialog 2 opens only after every trackInfo field is set and dialog 3 is removed.
		this$0.showDialog(2);
	}

	final Audio237153 this$0;
	final AudioItem audioItem;
}
