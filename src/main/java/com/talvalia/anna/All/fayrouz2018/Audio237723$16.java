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
    public final void onResult(TrackMetadata metadata) {
        // Show metadata for track
        Audio237723.access$3100(activity, item, metadata);
    }

    /**
     * Only statuses -3 and -1 keep the response body in lastBadHtml. All other errors are ignored.
     */
    @Override
    public final void onError(String response, int status) {
        switch (status) {
            case -3:
            case -1:
                lastBadHtmlOf(response);
                break;
            default:
                break;
        }
    }

    private void lastBadHtmlOf(String response) {
        activity.lastBadHtml = response;
    }
}
