/*
 * Passes a metadata fetch outcome to the owning Audio238694: a result goes to showTrackInfo, and
 * an error posts the failure toast to the UI thread and may record the url.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238694$16
        implements MetadataFetchTask.ResultListener
{
    final Audio238694 owner;
    final AudioItem item;

    Audio238694$16(Audio238694 paramAudio238694, AudioItem paramAudioItem)
    {
        owner = paramAudio238694;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 paramTrackInfo2)
    {
        owner.showTrackInfo(item, paramTrackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the url in lastBad7Html. Every error ends with the failure
        // toast.
        owner.runOnUiThread(new Audio238694$19(owner));
        // The toast is posted before the switch, so the switch only decides whether the url is
        // kept.
        switch (errorCode)
        {
            default:
                return;
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // Overwritten by each such error, so only the latest url is kept.
                owner.lastBad7Html = url;
                return;
        }
    }
}
