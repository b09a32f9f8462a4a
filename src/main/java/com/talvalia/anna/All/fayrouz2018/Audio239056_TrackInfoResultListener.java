/*
 * Receives a MetadataFetchTask outcome for one AudioItem on Audio239056. A result goes to
 * showTrackInfo with the item. An error may store the url in lastBad8Html, then posts
 * Audio239056_TrackInfoFailedRunnable with runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239056_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Audio239056 outer;
    /**
     * The item the lookup was started for; it is passed back unchanged with the result.
     */
    final AudioItem item;

    Audio239056_TrackInfoResultListener(Audio239056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        final Audio239056 audio239056 = outer;
        audio239056.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        final Audio239056 audio239056 = outer;
        // Only codes -3 and -1 keep the url in lastBad8Html. Every failure code
        // shows the failure toast.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
            {
                audio239056.lastBad8Html = url;
                break;
            }
        }
        audio239056.runOnUiThread(new Audio239056_TrackInfoFailedRunnable(audio239056));
    }

}
