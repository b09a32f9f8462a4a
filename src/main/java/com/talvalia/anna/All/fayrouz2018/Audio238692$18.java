/*
 * Runnable that closes dialog 3, stops the refresh animation and shows dialog 2 for one audio item
 * without any fetched track details.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238692$18 implements Runnable {
    final Audio238692 owner;
    final AudioItem item;

    Audio238692$18(Audio238692 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Here prepareTrackInfoView
        // runs before the fields are set.
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        Audio238692.prepareTrackInfoView(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // The owner's fields outlive each dialog, so these are cleared to keep an earlier item's
        // artist, album, year and shoutcast values from showing.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio238692.updateTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
