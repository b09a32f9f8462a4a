/*
 * Receives the outcome of a metadata fetch for one audio item and hands it to its owner: a result
 * is shown as track info, and every error posts an error runnable to the owner's UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoFetcher_ResultListener implements MetadataFetchTask.ResultListener {

    final Audio239040 owner;
    final AudioItem item;

    TrackInfoFetcher_ResultListener(Audio239040 owner, AudioItem item)
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2)
    {
	owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
	// Only codes -3 and -1 keep the url in lastBadHtml. Every code shows the failure toast.
	switch (errorCode)
	{
	    case MetadataFetchTask.BAD_VALUES:
	    case MetadataFetchTask.NOT_A_STATUS_PAGE:
		owner.lastBadHtml = url;
		break;
	    default:
		break;
	}
	owner.runOnUiThread(new Audio239040_TrackInfoErrorRunnable(owner));
    }
}
