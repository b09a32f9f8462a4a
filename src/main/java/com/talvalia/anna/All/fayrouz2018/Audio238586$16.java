package com.talvalia.anna.All.fayrouz2018;

/**
 * Receives the result of a track info lookup.
 */

final class Audio238586$16 implements MetadataFetchTask.ResultListener {
    
    final Audio238586 owner;
    final AudioItem item;
    
    Audio238586$16(final Audio238586 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml. All other codes drop it.
        switch (errorCode) {
            // Keep the url for these failure codes
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE: {
                owner.lastBadHtml = url;
                break;
            }
            
            default:
                break;
        }
        owner.runOnUiThread(new Audio238586$19(owner));
    }
}
