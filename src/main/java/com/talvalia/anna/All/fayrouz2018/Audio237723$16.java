package com.talvalia.anna.All.fayrouz2018;

/**
 * Receives the result of fetching metadata for a track.
 */
final class Audio237723$16 implements MetadataFetchTask.ResultListener {
    final Audio237723 activity;
    final AudioItem item;

    Audio237723$16(Audio237723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 metadata) {
        // Show metadata for track
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the url in lastHtml. All other errors are ignored.
     */
    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                lastBadHtmlOf(url);
                break;
            default:
                break;
        }
        activity.runOnUiThread(new Audio237723$19(activity));
    }

    private void lastBadHtmlOf(String url) {
        activity.lastHtml = url;
    }
}
