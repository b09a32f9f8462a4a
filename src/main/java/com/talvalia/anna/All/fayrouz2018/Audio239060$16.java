package com.talvalia.anna.All.fayrouz2018;

/**
 * Handles metadata fetch results
 */
final class Audio239060$16 implements MetadataFetchTask.ResultListener {

    final Audio239060           owner;
    final AudioItem             item;

    Audio239060$16(Audio239060 p1, AudioItem p2)
    {
        owner = p1;
        item = p2;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only status codes -3 and -1 record the url on the owner. Every code shows the
        // failure toast.
        switch (errorCode) {
        	case MetadataFetchTask.BAD_VALUES:
        	case MetadataFetchTask.NOT_A_STATUS_PAGE:
        		owner.lastBadHtml = url;
        	break;
        	default:
        	break;
        }
        owner.runOnUiThread(new Audio239060$19(owner));
    }

}
