/*
 * Closes dialog 3 on the outer activity and opens dialog 2 for one item, using no looked-up
 * metadata. The refresh button is hidden and the track info buttons are updated before the fields
 * are written, and the views are updated only afterwards.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239035_ShowTrackInfoRunnable implements Runnable {
    final Audio239035 outer;
    final AudioItem item;
    
    Audio239035_ShowTrackInfoRunnable(Audio239035 audio, AudioItem ai) {
        outer = audio;
        item = ai;
    }
    
    /**
     * Shows only the item's title and description, and clears the other fields so values from an
     * earlier track do not appear.
     */
    @Override
    public final void run() {
        // Close dialog 3 before showing the track info
        outer.removeDialog(3);
        outer.hideRefreshButton();
        
        // Fill in the track info and show it in dialog 2
        outer.updateTrackInfoButtons();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // This update must follow the assignments, or the views would still show the previous
        // track.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        
    } // run()
    
} // Audio239035_ShowTrackInfoRunnable class
