/*
 * Fills the activity's track-info fields from a TrackInfo result and the AudioItem, then shows
 * dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237706_TrackInfoResultListener implements TrackInfoListener {
    private final Audio237706 activity;

    private final AudioItem item;

    Audio237706_TrackInfoResultListener(Audio237706 p, AudioItem item) {
        this.activity = p;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio237706.clearTrackInfoFields(activity);
        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty rather than null; the title and
        // description always come from the item.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio237706.prepareTrackInfoView(activity
        );
        activity.showingTrackInfo = true;
        // The view is refreshed only after the fields have been set and prepared.
        Audio237706.updateTrackInfoView(activity);
        activity.showDialog(2);
    }
}
