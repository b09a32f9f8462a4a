/*
 * Runnable that shows Audio239088's track-info dialog for one AudioItem with nothing but its title
 * and description: it removes dialog 3, clears and reveals the info layout, blanks artist, album,
 * year and Shoutcast, refreshes progress and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239088$18 implements Runnable {
    final Audio239088 activity;
    final AudioItem item;

    Audio239088$18(Audio239088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearInfoFields();
        activity.showInfoLayout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateProgress();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
