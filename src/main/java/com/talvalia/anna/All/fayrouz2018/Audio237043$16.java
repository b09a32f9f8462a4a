package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes loaded info to the outer activity. For error codes -3 and -1 it keeps the url
 * in lastBadHtml; other codes are ignored.
 */
final class Audio237043$16 implements MetadataFetchTask.ResultListener {
    final Audio237043 outer;
    final AudioItem item;

    Audio237043$16(Audio237043 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
        case MetadataFetchTask.BAD_VALUES:
        case MetadataFetchTask.NOT_A_STATUS_PAGE:
            outer.lastBadHtml = url;
            break;
        }
        outer.runOnUiThread(new Audio237043$19(outer));
    }
}
