/*
 * Receives a TrackInfo result for one AudioItem, fills the activity's track info fields from it
 * and from the item's title and description, then closes dialog 3 and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237723$17 implements TrackInfoListener {
    final Audio237723 activity;
    final AudioItem item;

    Audio237723$17(Audio237723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio237723.clearTrackInfoFields(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, so
        // only the title and description show.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            // No track info returned, but at least we can show the description
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The view is prepared, the showing flag is set and the view is updated, all before dialog
        // 2 is shown.
        Audio237723.prepareTrackInfoView(activity);
        activity.showingTrackInfo = true;
        Audio237723.updateTrackInfoView(activity);
        activity.showDialog(2);
    }
}
