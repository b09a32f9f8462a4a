package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes a metadata result for one item to its owner. Error codes other than -3 and -1 are dropped
 * with no UI change.
 */
final class MetadataResultListener implements TrackInfoFetcher.ResultListener
{
	final Audio239081 owner;
	final AudioItem item;

	MetadataResultListener(Audio239081 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Keep the response text for these error codes
		switch (errorCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
