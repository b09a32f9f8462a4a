/*
 * Shows dialog 2 for an AudioItem with only its title and description filled, and the artist,
 * album, year and shoutcast fields empty, after removing dialog 3.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237709$18 implements Runnable {
    final Audio237709 owner;
    final AudioItem item;
    
    Audio237709$18(Audio237709 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio237709.clearTrackInfoFields(owner);
        // updateTrackInfoView runs here on the cleared fields, before title and description are
        // set.
        Audio237709.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio237709.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
