/*
 * When the track info arrives, rebuilds the owner's track info fields from the item and the
 * result, then shows dialog 2 after removing dialog 3.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the track info dialog once the track info has been fetched.
 */

final class Audio238586$17 implements TrackInfoListener {
    
    final Audio238586 owner;
    final AudioItem item;
    
    Audio238586$17(final Audio238586 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio238586.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the title
        // and description always come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The view is prepared before the flag is set and updated after, so the update sees
        // showingTrackInfo as true.
        Audio238586.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio238586.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
