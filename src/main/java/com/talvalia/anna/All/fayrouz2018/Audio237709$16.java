package com.talvalia.anna.All.fayrouz2018;

// ResultListener - Used to listen for track info search results.
final class Audio237709$16 implements MetadataFetchTask.ResultListener {
    final Audio237709 owner;
    final AudioItem item;
    
    /**
     * Holds the outer Audio237709 and the item the search was started for.
     */
    Audio237709$16(Audio237709 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        owner.showTrackInfoDialog(item, trackinfo2);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        owner.runOnUiThread(new Audio237709$19(owner));
        // Only error codes -3 and -1 record the url in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                break;
            default:
                return;
        }
        owner.lastBadHtml = url;
    }
}
