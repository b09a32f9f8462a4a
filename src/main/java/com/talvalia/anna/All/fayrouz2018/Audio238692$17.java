/*
 * Fills the owner's track info fields for one item and shows dialog 2. Artist, album and year come
 * from the listener's TrackInfo, or are blank when it is null; title and description always come
 * from the item.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238692$17 implements TrackInfoListener {
    final Audio238692 owner;
    final AudioItem item;

    Audio238692$17(Audio238692 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Here the view is updated before prepareTrackInfoView runs, the reverse of the order in
        // Audio238692$18.
        Audio238692.updateTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        Audio238692.prepareTrackInfoView(this.owner);
        this.owner.showDialog(2);
    }
}
