/*
 * Turns a TrackInfo result into the outer activity's track info dialog: it closes dialog 3, clears
 * and refills the info fields from item and info, refreshes the view and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237701$17 implements TrackInfoListener {
    
    Audio237701$17(Audio237701 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio237701.clearTrackInfoFields(outer);
        outer.infoTitle = item.title;

        // A null result still shows the dialog, with blank artist, album and year.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio237701.prepareTrackInfoView(outer);
        outer.showingInfo = true;
        Audio237701.updateTrackInfoView(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio237701 outer;


}
