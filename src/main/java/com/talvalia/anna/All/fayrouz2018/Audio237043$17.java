/*
 * Shows the track-info dialog once track info arrives. It removes dialog 3, resets the outer
 * activity's fields, and fills them from the item and, when present, the returned artist, album
 * and year, then prepares the view and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237043$17 implements TrackInfoListener {
    final Audio237043 outer;
    final AudioItem item;

    Audio237043$17(Audio237043 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;

        outer.updateTrackInfoView();
        outer.showDialog(2);
    }
}
