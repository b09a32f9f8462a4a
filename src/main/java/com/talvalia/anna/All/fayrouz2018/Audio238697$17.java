/*
 * Copies a TrackInfo lookup for one AudioItem into the owner's track-info fields, then refreshes
 * the playlist adapter and the views and opens dialog 2; the title and description always come
 * from the item itself.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238697$17 implements TrackInfoListener {
    final Audio238697 owner;
    final AudioItem item;

    Audio238697$17(Audio238697 audio238697, AudioItem audioItem) {
        this.owner = audio238697;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo _ti) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than skipping them, so values from a
        // previously shown item are not left in place.
        if (_ti != null) {
            this.owner.trackInfoArtist = _ti.artist;
            this.owner.trackInfoAlbum = _ti.album;
            this.owner.trackInfoYear = _ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        // The views are refreshed only after every field is set and showingTrackInfo is true, and
        // before dialog 2 opens.
        this.owner.updateTrackInfoViews();
        this.owner.showDialog(2);
    }
}
