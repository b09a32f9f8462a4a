package com.talvalia.anna.All.fayrouz2018;

// Shows the track info dialog without extra track info
final class Audio238620$18 implements Runnable {
    final Audio238620 this$0;
    final AudioItem val$track;

    Audio238620$18(Audio238620 audio238620, AudioItem audioItem) {
        this$0 = audio238620;
        val$track = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the track-info listener with no info received: artist, album and year are
        // blank.
        this$0.removeDialog(3);
        Audio238620.clearTrackInfoFields(this$0);
        Audio238620.updateTrackInfoView(this$0);
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio238620.prepareTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
