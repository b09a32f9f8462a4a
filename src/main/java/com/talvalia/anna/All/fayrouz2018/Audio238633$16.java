/*
 * Relays a metadata fetch for one AudioItem back to the activity. A result goes straight to
 * showTrackInfo, while an error posts $19, which closes dialog 3 and shows a failure toast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238633$16 implements MetadataFetchTask.ResultListener {
    final Audio238633 outer;
    final AudioItem item;
    Audio238633$16(Audio238633 audio238633, AudioItem audioItem) {
        outer = audio238633;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -1 and -3 keep the url in lastBadHtml. Every error ends with the failure toast.
        switch(errorCode) {
            case MetadataFetchTask.BAD_VALUES: 
            case MetadataFetchTask.NOT_A_STATUS_PAGE: 
                outer.lastBadHtml = url;
                break;

            case MetadataFetchTask.NOT_FETCHED: 
            default:
                break;
        }
        // runOnUiThread runs the toast and dialog change at once when already on the UI thread and
        // posts them otherwise.
        outer.runOnUiThread(new Audio238633$19(outer));
    }
}
