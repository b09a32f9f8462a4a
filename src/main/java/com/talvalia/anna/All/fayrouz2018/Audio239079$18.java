/*
 * Shows dialog 2 with only the item's title and description, leaving the other track-info fields
 * empty.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239079$18 implements Runnable {
    final Audio239079 outer;
    final AudioItem item;

    Audio239079$18(Audio239079 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio239079.clearTrackInfoFields(outer);
        // Here the view is updated before the fields are filled and before showingTrackInfo is
        // set.
        Audio239079.updateTrackInfoView(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio239079.prepareTrackInfoView(outer);
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

}
