/*
 * Runnable that shows dialog 2 for one AudioItem using only the item's title and description, with
 * artist, album, year and shoutcast blank, after closing dialog 3 and hiding the video view.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239075$18 implements Runnable {

    final Audio239075 audio;
    final AudioItem item;

    Audio239075$18(final Audio239075 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.finishShowingTrackInfo();
        audio.hideVideoView();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.setMessage();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
