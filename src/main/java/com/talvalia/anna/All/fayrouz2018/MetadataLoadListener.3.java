package com.talvalia.anna.All.fayrouz2018;

final class MetadataLoadListener 
    implements MetadataFetcher.ResultListener 
{
    final Audio239084 owner;
    final AudioItem item;

    MetadataLoadListener(Audio239084 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 result)
    {
        // Only forwards the result. The owner decides how to show it.
        owner.showTrackInfo(item, result);
    } // end onMetadata

    @Override
    public final void onStatus(String response, int status)
    {
        // Only statuses -3 and -1 keep the raw response in owner.lastBadHtml. All others are
        // ignored.
        switch (status)
        {
        	case -3:
        	case -1:
        	{
        		owner.lastBadHtml = response;
            	break;
        	} // end case -1: & case -3:
            default:
            {
            	break;
            } // end default:
        } // end switch

    } // end onStatus
        
} // end class MetadataLoadListener
