/*
 * Fills the track info fields of an Audio237709 from a track info lookup result and shows dialog 2
 * after removing dialog 3. Title and description always come from the AudioItem, and the shoutcast
 * field is blanked.
 */
package com.talvalia.anna.All.fayrouz2018;

// TrackInfoListener - Used to listen for track info results.
final class Audio237709$17 implements TrackInfoListener {
    final Audio237709 owner;
    final AudioItem item;
    
    Audio237709$17(Audio237709 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio237709.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio237709.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio237709.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
