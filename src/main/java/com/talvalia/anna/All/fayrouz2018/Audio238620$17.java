package com.talvalia.anna.All.fayrouz2018;

// Shows the track info dialog with the received track info
final class Audio238620$17 implements TrackInfoListener {
    final Audio238620 this$0;
    final AudioItem val$track;

    Audio238620$17(Audio238620 audio238620, AudioItem audioItem) {
        this$0 = audio238620;
        val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        Audio238620.clearTrackInfoFields(this$0);
        this$0.trackInfoTitle = val$track.title;
        // Without info, artist, album and year are blanked so values from an earlier track do not
        // show.
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio238620.prepareTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        Audio238620.updateTrackInfoView(this$0);
        this$0.showDialog(2);
    }
}
