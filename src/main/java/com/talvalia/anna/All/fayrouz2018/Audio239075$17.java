/*
 * On receiving track info for one AudioItem, closes dialog 3, fills the activity's track-info
 * fields and shows dialog 2; the title and description come from the item, the other fields from
 * info.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239075$17 implements TrackInfoListener {

    final Audio239075 audio;
    final AudioItem item;

    Audio239075$17(final Audio239075 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.finishShowingTrackInfo();

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setMessage();
        audio.showingTrackInfo = true;
        audio.hideVideoView();
        audio.showDialog(2);
    }

}
