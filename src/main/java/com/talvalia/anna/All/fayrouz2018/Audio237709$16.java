package com.talvalia.anna.All.fayrouz2018;

// ResultListener - Used to listen for track info search results.
final class Audio237709$16 implements MetadataFetchTask.ResultListener {
    final Audio237709 this$0;
    final AudioItem val$audioItem;
    
    /**
     * Holds the outer Audio237709 and the item the search was started for.
     */
    Audio237709$16(Audio237709 audio, AudioItem audioitem) {
        this$0 = audio;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        this$0.showTrackInfoDialog(val$audioItem, trackinfo2);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        this$0.runOnUiThread(new Audio237709$19(this$0));
        // Only error codes -3 and -1 record the url in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                break;
            default:
                return;
        }
        this$0.lastBadHtml = url;
    }
}
