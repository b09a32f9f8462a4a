package com.talvalia.anna.All.fayrouz2018;

final class Audio237153$16 implements MetadataFetchTask.ResultListener
{

	Audio237153$16(Audio237153 owner, AudioItem audioitem)
	{
		super();
		this.owner = owner;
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
			owner.lastBadHtml = url;
			break;

		default:
		
			break;
		}
		owner.runOnUiThread(new Audio237153$19(owner));
	}

	@Override
	public final void onResult(TrackInfo2 loadresult)
	{
		// On success, the fetched result goes straight to the track-info dialog for this item.
		owner.showTrackInfoDialog(audioItem, loadresult);
		
	}

	final Audio237153 owner;
	final AudioItem audioItem;
}
