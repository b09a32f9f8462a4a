/*
 * Listener for a metadata fetch about one AudioItem: a result is passed to the activity's
 * showTrackInfo, and an error schedules the failure runnable on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239075$16 implements MetadataFetchTask.ResultListener {

    final Audio239075 audio;
    final AudioItem item;

    Audio239075$16(final Audio239075 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 keep the url, in lastBadHtml.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                audio.lastBadHtml = url;
                break;

            default:
                break;
        }
        // Posted for every error code, so the failure toast appears whether or not the url was
        // kept.
        audio.runOnUiThread(new Audio239075$19(audio));
    }

}
