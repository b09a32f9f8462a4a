package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {

    final Audio239056 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio239056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        final Audio239056 audio239056 = outer;
        audio239056.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String result, int status) {
        final Audio239056 audio239056 = outer;
        // Only statuses -3 and -1 keep the returned text in lastBadHtml. Every other failure
        // status is ignored.
        switch (status) {
            case -3:
            case -1:
            {
                audio239056.lastBadHtml = result;
                break;
            }
        }
    }

}
