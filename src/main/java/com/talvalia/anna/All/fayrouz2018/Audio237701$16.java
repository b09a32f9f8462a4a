package com.talvalia.anna.All.fayrouz2018;

/**
 * Hands the fetched track info for item to the outer activity through showTrackInfoDialog.
 */
final class Audio237701$16 implements MetadataFetchTask.ResultListener {
    
    Audio237701$16(Audio237701 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        outer.showTrackInfoDialog(item, trackinfo2);
    }
    
    /**
     * Only error codes -1 and -3 keep the url in outer.lastHtml. Other codes are
     * ignored.
     */
    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
        default:
            break;
        case MetadataFetchTask.NOT_A_STATUS_PAGE:
            outer.lastHtml = url;
            break;
        case MetadataFetchTask.BAD_VALUES:
            outer.lastHtml = url;
            break;
        }
        outer.runOnUiThread(new Audio237701$19(outer));
    }

    final AudioItem item;
    final Audio237701 outer;


}
