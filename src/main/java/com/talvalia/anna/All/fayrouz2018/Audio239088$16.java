/*
 * Handles a MetadataFetchTask outcome for one AudioItem on behalf of Audio239088: a track goes to
 * showTrackInfo, while an error may record the url and then always posts Audio239088$19 to the UI
 * thread to close dialog 3 and show a failure toast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239088$16 implements MetadataFetchTask.ResultListener {
    final Audio239088 activity;
    final AudioItem item;

    Audio239088$16(Audio239088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                activity.lastBadHtml = url;
                break;
        }
        activity.runOnUiThread(new Audio239088$19(activity));
    }
}
