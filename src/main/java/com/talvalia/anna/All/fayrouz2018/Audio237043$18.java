/*
 * Opens the track-info dialog for an item without any fetched info. It removes dialog 3, clears
 * the fields and sets only the item's title and description, leaving artist, album, year and
 * shoutcast empty, then shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237043$18 implements Runnable {
    final Audio237043 outer;
    final AudioItem item;

    Audio237043$18(Audio237043 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();

        outer.updateTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
