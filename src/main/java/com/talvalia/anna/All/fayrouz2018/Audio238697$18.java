/*
 * Shows dialog 2 for an item with no looked-up metadata: artist, album, year and shoutcast are
 * blanked, and only the item's title and description fill the track-info fields.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238697$18 implements Runnable {
    final Audio238697 owner;
    final AudioItem item;

    Audio238697$18(Audio238697 audio238697, AudioItem audioItem) {
        this.owner = audio238697;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        this.owner.updateTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
