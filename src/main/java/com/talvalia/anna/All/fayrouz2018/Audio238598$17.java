package com.talvalia.anna.All.fayrouz2018;

final class Audio238598$17
 implements TrackInfoListener
{

	final AudioItem item;

	Audio238598$17(Audio238598 paramAudio238598, AudioItem paramAudioItem)
	{
		this$0 = paramAudio238598;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio238598.clearTrackInfoFields(this$0);
		this$0.trackInfoTitle = item.title;
		// A null trackinfo still shows the dialog, with artist, album and year set to empty
		// strings, not null.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared here, whatever trackinfo holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio238598.prepareTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		Audio238598.updateTrackInfoView(this$0);
		// Shown last, after every trackInfo field is assigned, so the dialog reads the current
		// values.
		this$0.showDialog(2);
	}

	final Audio238598 this$0;
}
