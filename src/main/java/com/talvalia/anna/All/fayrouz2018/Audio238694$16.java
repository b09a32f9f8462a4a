package com.talvalia.anna.All.fayrouz2018;

final class Audio238694$16
        implements MetadataFetchTask.ResultListener
{
    final Audio238694 this$0;
    final AudioItem val$item;

    Audio238694$16(Audio238694 paramAudio238694, AudioItem paramAudioItem)
    {
        this$0 = paramAudio238694;
        val$item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 paramTrackInfo2)
    {
        // Passes the item and its result on to the outer object.
        this$0.showTrackInfo(val$item, paramTrackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the url in lastBad7Html. Every error ends with the failure
        // toast.
        this$0.runOnUiThread(new Audio238694$19(this$0));
        switch (errorCode)
        {
            default:
                return;
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                this$0.lastBad7Html = url;
                return;
        }
    }
}
