package com.talvalia.anna.All.fayrouz2018;

final class Audio238701$16
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onResult(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    /**
     * Only error codes -3 and -1 keep the url on the owner as lastErrorHtml; all other codes
     * are dropped.
     */
    @Override
    public final void onError(String url, int errorCode)
    {
        switch (errorCode)
        {
        case MetadataFetchTask.BAD_VALUES:
        case MetadataFetchTask.NOT_A_STATUS_PAGE:
            owner.lastErrorHtml = url;
            break;
        default:
            break;
        }
        owner.runOnUiThread(new Audio238701$19(owner));
    }

    Audio238701$16(Audio238701 audio238701, AudioItem audioitem)
    {
        owner = audio238701;
        item = audioitem;
    }

    final Audio238701 owner;
    final AudioItem item;
}
