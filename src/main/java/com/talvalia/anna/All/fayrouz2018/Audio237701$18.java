/*
 * Opens the outer activity's track info dialog for item with only its title and description,
 * leaving artist, album, year and shoutcast blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237701$18 implements Runnable {
    
    Audio237701$18(Audio237701 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio237701.clearTrackInfoFields(outer);
        // The view is refreshed here, before the fields are refilled.
        Audio237701.updateTrackInfoView(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio237701.prepareTrackInfoView(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }
    
    final AudioItem item;
    final Audio237701 outer;


}
