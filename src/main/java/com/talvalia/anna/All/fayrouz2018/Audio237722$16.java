package com.talvalia.anna.All.fayrouz2018;

// Listener for the result of a track info request
final class Audio237722$16 implements MetadataFetchTask.ResultListener {
    final AudioItem track;
    Audio237722$16(Audio237722 audio237722, AudioItem audioItem) {
        this.owner = audio237722;
        this.track = audioItem;
    }
    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(this.track, result);
    }
    @Override
    public final void onError(String url, int errorCode) {
        // For codes -3 and -1 the url is kept in owner.lastBadHtml. All other codes are
        // ignored.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                owner.lastBadHtml =
                        url;
                break;
            default:
                break;
        }
        owner.runOnUiThread(new Audio237722$19(owner));
    }
    final Audio237722 owner;
}
