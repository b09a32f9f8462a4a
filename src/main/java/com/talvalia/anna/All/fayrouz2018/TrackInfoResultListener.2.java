package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoResultListener implements ResultLoader.ResultListener {
    final Audio238600 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio238600 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only the codes -3 and -1 store the message in owner.lastBadHtml. Any other error code is
        // ignored.
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
        }
    }
}
