/*
 * Runs on the activity when the lookup result is not used. It writes only the item's title and
 * description and then shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows dialog 2 with only the audio item's title and description, leaving the other fields empty.
 * Both the pending request and this fallback are cancelled first.
 */
final class Audio239014_TrackInfoFallback implements Runnable {

    final AudioItem audioItem;
    final Audio239014 activity;

    Audio239014_TrackInfoFallback(Audio239014 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoFallback();
        activity.cancelTrackInfoRequest();
        activity.trackInfoTitle      = audioItem.title;
        activity.trackInfoArtist     = "";
        activity.trackInfoAlbum      = "";
        activity.trackInfoYear       = "";
        activity.trackInfoShoutcast  = "";
        activity.trackInfoDescription= audioItem.description;
        // Called after the fields are set and before showingTrackInfo, the same place the loaded
        // listener calls it.
        activity.fetchURLForSharedTrack();
        activity.showingTrackInfo= true;
        activity.showDialog(2);
    }
}
