package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio239056 outer;
    final AudioItem item;

    TrackInfoLoadedListener(Audio239056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown with the track fields.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so
        // bindTrackInfoViews always receives strings.
        if (result != null) {
            outer.trackInfoArtist = ((TrackInfo) result).artist;
            outer.trackInfoAlbum = ((TrackInfo) result).album;
            outer.trackInfoYear = ((TrackInfo) result).year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

}
