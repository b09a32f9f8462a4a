/*
 * Handles a finished lookup for one item on the activity. Title and description come from the
 * item, and artist, album and year come from info when it is present. Dialog 2 is then shown.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Same steps as TrackInfoFallback, but artist, album and year come from info. A null info gives
 * the same empty values the fallback uses.
 */
final class Audio239014_TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem audioItem;
    final Audio239014 activity;

    Audio239014_TrackInfoLoadedListener(Audio239014 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and both the fallback and the request are cancelled, so this result
        // is the last to fill the fields.
        activity.removeDialog(3);
        // The fallback is cancelled at once, while the request is cancelled only after the fields
        // are written.
        activity.cancelTrackInfoFallback();
        activity.trackInfoTitle      = audioItem.title;
        if (info!=null) {
        activity.trackInfoArtist     = info.artist;
        activity.trackInfoAlbum      = info.album;
        activity.trackInfoYear       = info.year;
        } else {
        activity.trackInfoArtist     = "";
        activity.trackInfoAlbum      = "";
        activity.trackInfoYear       = "";
        }
        // Shoutcast is always empty here. Title and description always come from the audio item,
        // not from info.
        activity.trackInfoShoutcast  = "";
        activity.trackInfoDescription= audioItem.description;
        activity.fetchURLForSharedTrack();
        activity.showingTrackInfo    = true;
        // Cancelled just before showDialog and after showingTrackInfo is set, whereas the fallback
        // runnable cancels the request before writing any field.
        activity.cancelTrackInfoRequest();
        activity.showDialog(2);
    }
}
