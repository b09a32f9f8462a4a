package com.talvalia.anna.All.fayrouz2018;

final class Audio237153$16 implements MetadataFetchTask.ResultListener
{

	Audio237153$16(Audio237153 this$0, AudioItem audioitem)
	{
		super();
		this.this$0 = this$0;
		this.audioItem = audioitem;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Code -1 falls through to -3. Both record the url in lastBadHtml, and other codes are
		// ignored.
		switch (errorCode)
		{
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
		
		case MetadataFetchTask.BAD_VALUES:
			this$0.lastBadHtml = url;
			break;

		default:
		
			break;
		}
		this$0.runOnUiThread(new Audio237153$19(this$0));
	}

	@Override
	public final void onResult(TrackInfo2 loadresult)
	{
		// On success, the fetched result goes straight to the track-info dialog for this item.
		this$0.showTrackInfoDialog(audioItem, loadresult);
		
	}

	final Audio237153 this$0;
	final AudioItem audioItem;
}
