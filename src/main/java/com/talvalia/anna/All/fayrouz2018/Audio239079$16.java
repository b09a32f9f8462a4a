/*
 * Receives a metadata fetch result for one item and shows it with showTrackInfoDialog. On error it
 * stores the url for two error codes, then posts Audio239079$19 to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239079$16 implements MetadataFetchTask.ResultListener {
    final Audio239079 outer;
    final AudioItem item;

    Audio239079$16(Audio239079 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
       outer.showTrackInfoDialog(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Error codes -3 and -1 keep the url in lastBadHtml.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
        // The error path may run off the UI thread, so the dialog and toast work is posted to the
        // UI thread.
        outer.runOnUiThread(new Audio239079$19(outer));
    }

}
