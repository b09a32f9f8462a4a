package com.talvalia.anna.All.fayrouz2018;

final class Audio237153$18 implements Runnable
{

	Audio237153$18(Audio237153 this$0, AudioItem audioitem)
	{
		super();
		this.this$0 = this$0;
		this.audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the fallback when no info exists: only the title and description come from the
		// item, and the other fields are cleared.
		this$0.removeDialog(3);
		Audio237153.clearTrackInfoFields(this$0);
		Audio237153.updateTrackInfoView(this$0);
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio237153.prepareTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		// Fields are set before dialog 2 opens.
		this$0.showDialog(2);
	}

	final Audio237153 this$0;
	final AudioItem audioItem;
}
