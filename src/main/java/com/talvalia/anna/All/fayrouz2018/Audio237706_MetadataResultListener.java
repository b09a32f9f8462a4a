package com.talvalia.anna.All.fayrouz2018;

/**
 * Callback to receive the result of a metadata query.
 */
final class Audio237706_MetadataResultListener implements MetadataFetchTask.ResultListener {
    private final Audio237706 activity ;

    private final AudioItem item ;

    Audio237706_MetadataResultListener(Audio237706 p, AudioItem item) {
        this.activity = p ;
        this.item = item ;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        activity.showTrackInfo( item, info ) ;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the url in lastBadHtml. Any other error code
        // is ignored.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                activity.lastBadHtml = url;
                break;
        }
        activity.runOnUiThread(new Audio237706_ToastRunnable(activity));
    }
}
