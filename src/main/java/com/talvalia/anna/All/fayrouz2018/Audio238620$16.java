package com.talvalia.anna.All.fayrouz2018;

// Watch for metadata retrieval
final class Audio238620$16 implements MetadataFetchTask.ResultListener {
    final Audio238620 owner;
    final AudioItem item;

    Audio238620$16(Audio238620 audio238620, AudioItem audioItem) {
        owner = audio238620;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // Hand the result to the activity together with the track it was requested for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Error codes -3 and -1 keep the url in lastBadHtml. Every error ends with the failure
        // toast.
        switch(errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
        owner.runOnUiThread(new Audio238620$19(owner));
    }
}
