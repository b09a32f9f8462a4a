/*
 * Connects one fetch to the owner for a fixed item. A result goes to showTrackInfo. An error may
 * record the url and then posts TrackInfoFailureTask to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238632_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    Audio238632_TrackInfoResultListener(Audio238632 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        // Forwards the result together with the item this listener was created for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -1 and -3 keep the url in owner.lastBadHtml. Every error ends with
        // the failure toast.
        switch(errorCode)
        {
        case MetadataFetchTask.NOT_A_STATUS_PAGE:
        case MetadataFetchTask.BAD_VALUES:
            owner.lastBadHtml = url;
            break;

        default:
            break;
        }
        // Posted after the switch, so lastBadHtml is already set when the failure task runs.
        owner.runOnUiThread(new TrackInfoFailureTask(owner));
    }

    final Audio238632 owner;
    final AudioItem item;
}
