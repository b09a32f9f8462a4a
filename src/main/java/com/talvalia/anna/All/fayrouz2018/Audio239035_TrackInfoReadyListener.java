/*
 * Callback that, once track info arrives for one AudioItem, removes dialog 3 and hides the refresh
 * button on Audio239035. It then copies the item's title and description and any received artist,
 * album and year into the activity's trackInfo fields, refreshes the views and buttons, and opens
 * dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239035_TrackInfoReadyListener implements TrackInfoListener {
    /**
     * The activity whose fields and dialogs this listener writes to; it is fixed at construction.
     */
    final Audio239035 outer;
    final AudioItem item;
    
    Audio239035_TrackInfoReadyListener(Audio239035 audio, AudioItem ai) {
        outer = audio;
        item = ai;
    }
    
    /**
     * A null TrackInfo blanks artist, album and year rather than leaving values from an earlier
     * track.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Close dialog 3 before showing the track info
        outer.removeDialog(3);
        outer.hideRefreshButton();
        
        // Fill in the track info and show it in dialog 2
        outer.trackInfoTitle = item.title;
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, whether or not track info arrived.
        outer.trackInfoShoutcast = "";
        // The description always comes from the item, never from the received TrackInfo.
        outer.trackInfoDescription = item.description;
        // All fields are filled before the views update. showingTrackInfo is set before the
        // buttons update.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoButtons();
        outer.showDialog(2);
        
    } // onTrackInfo(TrackInfo)
    
} // Audio239035_TrackInfoReadyListener class
