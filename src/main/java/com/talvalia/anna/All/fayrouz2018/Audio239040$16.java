package com.talvalia.anna.All.fayrouz2018;

/**
 * Forwards fetcher results to the activity for the given item.
 */
final class TrackInfoFetcher_ResultListener implements MetadataFetchTask.ResultListener {

    final Audio239040 this_;
    final AudioItem item_;

    TrackInfoFetcher_ResultListener(Audio239040 a, AudioItem b)
    {
	this_ = a;
	item_ = b;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2)
    {
	this_.showTrackInfo(item_, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
	// Only codes -3 and -1 keep the url in lastBadHtml. Every code shows the failure toast.
	switch (errorCode)
	{
	    case MetadataFetchTask.BAD_VALUES:
	    case MetadataFetchTask.NOT_A_STATUS_PAGE:
		this_.lastBadHtml = url;
		break;
	    default:
		break;
	}
	this_.runOnUiThread(new Runnable_GETNOTFALLBACKwavebright239019(this_));
    }
}
