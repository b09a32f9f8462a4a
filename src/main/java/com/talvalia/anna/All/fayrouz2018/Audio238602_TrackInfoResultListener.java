/*
 * Ties one fetch to one item. Results pass straight to the owner with that item, and an error may
 * save the url before the failure runnable is posted to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes an asynchronous track info result on to the owner.
 */
final class Audio238602_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio238602 owner;
	final AudioItem   item;

	Audio238602_TrackInfoResultListener(Audio238602 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 ti2)
	{
		owner.showTrackInfo(item, ti2);
	}

	/**
	 * Any other code leaves owner.lastBadHtml unchanged. Every error ends with the failure toast.
	 */
	@Override
	public final void onError(String url, int errorCode)
	{
		// Keep the url for these error codes.
		switch (errorCode)
		{
		// Both codes share one branch: the url replaces any earlier one in lastBadHtml.
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
		owner.runOnUiThread(new Audio238602_TrackInfoErrorRunnable(owner));
	}
}
