/*
 * Fills the activity's track-info fields from an AudioItem alone, then shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237706_ShowTrackInfoRunnable implements Runnable {
    private final Audio237706 activity ;

    private final AudioItem item ;

    Audio237706_ShowTrackInfoRunnable(Audio237706 p, AudioItem item) {
        this.activity = p ;
        this.item = item ;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio237706.clearTrackInfoFields( activity ) ;
        // The view is refreshed with the cleared fields, before the new values are set and
        // prepared.
        Audio237706.updateTrackInfoView(activity);
        // Only the title and description come from the item; the other fields are set to empty
        // strings.
        activity.trackInfoTitle = item.title ;
        activity.trackInfoArtist = "" ;
        activity.trackInfoAlbum = "" ;
        activity.trackInfoYear = "" ;
        activity.trackInfoShoutcast = "" ;
        activity.trackInfoDescription = item.description ;
        Audio237706.prepareTrackInfoView( activity ) ;
        activity.showingTrackInfo = true ;
        activity.showDialog(2) ;
    }

}
