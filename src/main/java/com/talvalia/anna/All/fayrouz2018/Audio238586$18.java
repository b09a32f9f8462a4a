/*
 * Shows dialog 2 for an item with only its title and description after removing dialog 3, with
 * every other track info field blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238586$18 implements Runnable {
    final Audio238586 owner;
    final AudioItem item;
    
    Audio238586$18(final Audio238586 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio238586.clearTrackInfoFields(owner);
        // This update runs on the cleared fields, before the title and description are filled in.
        Audio238586.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238586.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
