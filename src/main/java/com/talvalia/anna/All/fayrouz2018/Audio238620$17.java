/*
 * Track info callback that fills the owner's track info fields from the received info and the
 * item, then opens dialog 2 in place of dialog 3.
 */
package com.talvalia.anna.All.fayrouz2018;

// Shows the track info dialog with the received track info
final class Audio238620$17 implements TrackInfoListener {
    final Audio238620 owner;
    final AudioItem item;

    Audio238620$17(Audio238620 audio238620, AudioItem audioItem) {
        owner = audio238620;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio238620.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No shoutcast data comes through this path, so it is always blank.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238620.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio238620.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
