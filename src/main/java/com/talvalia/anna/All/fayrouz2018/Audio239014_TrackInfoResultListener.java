/*
 * Connects one fetch to the activity for one item. Results go to showTrackInfo with that item. An
 * error may record the url and always posts ToastOnTrackInfoFailure to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Bridges metadata results and status reports from MetadataFetchTask back to the activity for one
 * audio item.
 */
final class Audio239014_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final AudioItem audioItem;
    final Audio239014 activity;

    Audio239014_TrackInfoResultListener(Audio239014 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 r) {
        activity.showTrackInfo(audioItem, r);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url, as lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
        // Posted for every code, after the switch, so any recorded lastBadHtml is in place before
        // the failure runnable runs.
        activity.runOnUiThread(new ToastOnTrackInfoFailure(activity));
    }
}
