/*
 * Takes the outcome of a metadata fetch for one AudioItem and hands it to its Audio239023 owner. A
 * result is shown as track info; an error may record the url, then removes dialog 3 and shows a
 * failure toast through Audio239023$19.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239023$16 implements MetadataFetchTask.ResultListener {
    final Audio239023 owner;
    final AudioItem item;

    Audio239023$16(Audio239023 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 keep the url in lastBadHtml; -2 and every other code discard it.
        switch (errorCode) {
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
            case MetadataFetchTask.BAD_VALUES:
                owner.lastBadHtml = url;
                break;

            case MetadataFetchTask.NOT_FETCHED:
            default:
                break;
        }
        // Posted with runOnUiThread, so the dialog and toast run on the UI thread whichever thread
        // reports the error.
        owner.runOnUiThread(new Audio239023$19(owner));
    }
}
