package com.talvalia.anna.All.fayrouz2018;

/**
 * Hands the fetched track info for item to the outer activity through Audio237701.access$3100.
 */
final class Audio237701$16 implements TrackInfoFetcher.ResultListener {
    
    Audio237701$16(Audio237701 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        Audio237701.access$3100(outer, item, trackinfo2);
    }
    
    /**
     * Only error codes -1 and -3 keep the returned text in outer.lastHtml. Other codes are
     * ignored.
     */
    @Override
    public final void onError(String string, int i) {
        switch (i) {
        default:
            break;
        case -1:
            outer.lastHtml = string;
            break;
        case -3:
            outer.lastHtml = string;
            break;
        }
    }

    final AudioItem item;
    final Audio237701 outer;


}
