/*
 * Listens for the outcome of a metadata fetch for one audio item and hands a result, with that
 * item, to the owner's showTrackInfo.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237719$16 implements MetadataFetchTask.ResultListener {

    final Audio237719 owner;


    Audio237719$16(Audio237719 audio237719, AudioItem audioitem)
    {
        owner = audio237719;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. All other codes are ignored.
        switch (errorCode)
        {
        case MetadataFetchTask.BAD_VALUES:
        case MetadataFetchTask.NOT_A_STATUS_PAGE:
            owner.lastBadHtml = url;
            break;
        }
        // Posted for every error code, so the failure notice reaches the UI thread even when the
        // url is not kept.
        owner.runOnUiThread(new Audio237719$19(owner));
    }

    final AudioItem item;
}
