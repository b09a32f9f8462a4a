/*
 * Shows dialog 2 for an item without looked-up metadata. Dialog 3 closes, the refresh animation
 * stops, and only the item's title and description are filled in, with artist, album, year and
 * shoutcast left blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238600_TrackInfoFallbackRunnable implements Runnable {
    final Audio238600 owner;
    final AudioItem item;

    Audio238600_TrackInfoFallbackRunnable(Audio238600 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field is assigned, so the display shows this item.
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
