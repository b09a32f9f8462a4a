/*
 * Takes a track info result for one item and shows it in dialog 2 on the owner, after closing
 * dialog 3 and stopping the refresh animation. Artist, album and year come from the result when it
 * is not null. Otherwise they are blanked, so a previous track's values do not remain.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238600_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio238600 owner;
    final AudioItem item;

    Audio238600_TrackInfoLoadedListener(Audio238600 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // The title comes from the item, never from info.
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every path, since TrackInfo supplies no value for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are assigned before the display update and showDialog.
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
