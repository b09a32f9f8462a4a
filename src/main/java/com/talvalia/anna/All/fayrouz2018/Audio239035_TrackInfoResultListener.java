/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. A result goes to the activity's
 * showTrackInfo together with the item. An error may record the failing url, then posts
 * Audio239035_TrackInfoErrorRunnable through runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239035_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239035 outer;
    final AudioItem item;
    
    Audio239035_TrackInfoResultListener(Audio239035 audio, AudioItem ai) {
        outer = audio;
        item = ai;
    }
    
    @Override
    public final void onResult(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }
    
    /**
     * Only codes -3 and -1 keep the url, in lastBadHtml. Every error code shows the failure
     * toast.
     */
    @Override
    public final void onError(String url, int errorCode) {
        switch(errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // Keep the url for these error codes
                outer.lastBadHtml = url;
                break;
            default:
                break;
            
        } // switch(error)
        // The dialog and toast work is posted with runOnUiThread rather than done inside this
        // callback.
        outer.runOnUiThread(new Audio239035_TrackInfoErrorRunnable(outer));
        
    } // onError(String, int)
    
} // Audio239035_TrackInfoResultListener class
