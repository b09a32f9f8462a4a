/*
 * Runnable that opens dialog 2 with only the item's title and description, after removing dialog
 * 3, for when no extra track info is available.
 */
package com.talvalia.anna.All.fayrouz2018;

// Shows the track info dialog without extra track info
final class Audio238620$18 implements Runnable {
    final Audio238620 owner;
    final AudioItem item;

    Audio238620$18(Audio238620 audio238620, AudioItem audioItem) {
        owner = audio238620;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio238620.clearTrackInfoFields(owner);
        Audio238620.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast stay empty because this path has no fetched info.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238620.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
