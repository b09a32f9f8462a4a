package com.talvalia.anna.All.fayrouz2018;

final class Audio238598$18
 implements Runnable
{

	final AudioItem item;

	Audio238598$18(Audio238598 paramAudio238598, AudioItem paramAudioItem)
	{
		this$0 = paramAudio238598;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as the TrackInfoListener path, with only title and description
		// filled.
		this$0.removeDialog(3);
		Audio238598.clearTrackInfoFields(this$0);
		Audio238598.updateTrackInfoView(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio238598.prepareTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		// Shown only after all fields are reset, so no values from a previous track remain.
		this$0.showDialog(2);
	}

	final Audio238598 this$0;
}
