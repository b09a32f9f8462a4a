/*
 * Shows dialog 2 for an AudioItem with only its title and description, blanking artist, album,
 * year and the shoutcast field. updateTrackInfoView runs right after the fields are cleared,
 * before the new values are set.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238633$18 implements Runnable {
    final Audio238633 outer;
    final AudioItem item;
    Audio238633$18(Audio238633 audio238633, AudioItem audioItem) {
        outer = audio238633;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio238633.clearTrackInfoFields(outer);
        Audio238633.updateTrackInfoView(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio238633.prepareTrackInfoView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
