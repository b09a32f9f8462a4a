/*
 * Forwards one AudioItem's MetadataFetchTask result to Audio239081.showTrackInfo. On error it may
 * store the url in mLastBadHtml, then posts Audio239081_TrackInfoErrorTask through runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes a metadata result for one item to its owner. An error shows a toast in place of the
 * progress dialog; codes -3 and -1 also keep the url.
 */
final class Audio239081_MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Audio239081 owner;
	/**
	 * The item the lookup was for, handed back with the result so the owner gets both together.
	 */
	final AudioItem item;

	Audio239081_MetadataResultListener(Audio239081 owner, AudioItem item)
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
	public final void onError(String url, int errorCode)
	{
		// Keep the url for these error codes
		switch (errorCode)
		{
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			owner.mLastBadHtml = url;
			break;
		default:
			break;
		}
		owner.runOnUiThread(new Audio239081_TrackInfoErrorTask(owner));
	}
}
