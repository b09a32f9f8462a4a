/*
 * Fills the outer activity's track-info fields from the item and the received TrackInfo, then
 * swaps dialog 3 for dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239079$17 implements TrackInfoListener {
    final Audio239079 outer;
    final AudioItem item;

    Audio239079$17(Audio239079 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio239079.clearTrackInfoFields(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves the artist, album and year as empty strings rather than null.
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
        // updateTrackInfoView runs only after every field and showingTrackInfo have been set.
        Audio239079.prepareTrackInfoView(outer);
        outer.showingTrackInfo = true;
        Audio239079.updateTrackInfoView(outer);

        outer.showDialog(2);
    }

}
