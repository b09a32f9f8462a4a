package com.talvalia.anna.All.fayrouz2018;

final class Audio239088$16 implements MetadataFetchTask.ResultListener {
    final Audio239088 activity;
    final AudioItem item;

    Audio239088$16(Audio239088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 track) {
        // Shows the dialog with the fetched track for the item that was asked about.
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String error, int MsgId) {
        // Only codes -3 and -1 keep the error text in lastBadHtml.
        switch (MsgId) {
            case -3:
            case -1:
                activity.lastBadHtml = error;
                break;
        }
        activity.runOnUiThread(new Audio239088$19(activity));
    }
}
