/*
 * Receives the outcome of a metadata fetch for one audio item, passing a result to the owner for
 * display. On any error it may record the failing url on the owner, then posts a runnable to the
 * UI thread that dismisses dialog 3 and shows a failure toast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239034$16
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the url on the owner; all other codes are
        // ignored.
        switch(errorCode)
        {
        case MetadataFetchTask.BAD_VALUES: 
        case MetadataFetchTask.NOT_A_STATUS_PAGE: 
            owner.lastBadHtml = url;
            break;

        default:
            break;
        }
        // This runs for every error code, recorded or not.
        owner.runOnUiThread(new Audio239034$19(owner));
    }

    Audio239034$16(Audio239034 audio239034, AudioItem audioitem)
    {
        owner = audio239034;
        item = audioitem;
    }

    final Audio239034 owner;
    final AudioItem item;
}
