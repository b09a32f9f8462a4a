package com.talvalia.anna.All.fayrouz2018;

/**
 * A {@link com.talvalia.anna.All.fayrouz2018.MetadataFetchTask.ResultListener} used
 * to be notified when metadata is fetched for an audio item.
 */
final class Audio237129$16 implements MetadataFetchTask.ResultListener {
    final Audio237129 outer;
    final AudioItem item;

    Audio237129$16(Audio237129 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // Hands the result straight to the outer activity to show.
        outer.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url; every other code is ignored.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // Keep the url reported with these errors.
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
        outer.runOnUiThread(new Audio237129$19(outer));
    }
}
