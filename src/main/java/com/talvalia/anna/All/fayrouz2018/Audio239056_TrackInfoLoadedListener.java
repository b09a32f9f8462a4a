/*
 * Track info callback for Audio239056. It removes dialog 3, stops the refresh animation and copies
 * the item's title and description and any received artist, album and year into the mTrackInfo
 * fields. It then binds them to the views and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239056_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio239056 outer;
    final AudioItem item;

    Audio239056_TrackInfoLoadedListener(Audio239056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown with the track fields.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.mTrackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so
        // bindTrackInfoViews always receives strings.
        if (result != null) {
            outer.mTrackInfoArtist = ((TrackInfo) result).artist;
            outer.mTrackInfoAlbum = ((TrackInfo) result).album;
            outer.mTrackInfoYear = ((TrackInfo) result).year;
        } else {
            outer.mTrackInfoArtist = "";
            outer.mTrackInfoAlbum = "";
            outer.mTrackInfoYear = "";
        }
        // Shoutcast is blanked on every call, with or without a result.
        outer.mTrackInfoShoutcast = "";
        outer.mTrackInfoDescription = item.description;
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after binding and after showingTrackInfo is set, the
        // reverse of the fallback runnable's order.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

}
