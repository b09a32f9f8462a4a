/*
 * Passes a MetadataFetchTask outcome for one AudioItem to Audio239084. A result goes to
 * showTrackInfo with the item. An error may keep the url in lastBadHtml, then posts a
 * TrackInfoFailedTask through runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239084_MetadataLoadListener 
    implements MetadataFetchTask.ResultListener 
{
    final Audio239084 owner;
    final AudioItem item;

    Audio239084_MetadataLoadListener(Audio239084 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        // Only forwards the result. The owner decides how to show it.
        owner.showTrackInfo(item, result);
    } // end onResult

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the url in owner.lastBadHtml.
        switch (errorCode)
        {
        	case MetadataFetchTask.BAD_VALUES:
        	case MetadataFetchTask.NOT_A_STATUS_PAGE:
        	{
        		owner.lastBadHtml = url;
            	break;
        	} // end case NOT_A_STATUS_PAGE: & case BAD_VALUES:
            default:
            {
            	break;
            } // end default:
        } // end switch
        // Posted after the switch, so every error code reaches TrackInfoFailedTask, not only the
        // two that keep the url.
        owner.runOnUiThread(new TrackInfoFailedTask(owner));

    } // end onError
        
} // end class Audio239084_MetadataLoadListener
