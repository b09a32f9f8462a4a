/*
 * Fills Audio239088's track-info fields for one AudioItem when track info arrives, then shows them
 * in dialog 2 after removing dialog 3. Title and description come from the item; artist, album and
 * year come from info, or become empty strings when info is null, and the Shoutcast field is
 * always blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239088$17 implements TrackInfoListener {
    final Audio239088 activity;
    final AudioItem item;

    Audio239088$17(Audio239088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearInfoFields();
        activity.trackInfoTitle = item.title;
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateProgress();
        activity.showingTrackInfo = true;
        activity.showInfoLayout();
        activity.showDialog(2);
    }
}
