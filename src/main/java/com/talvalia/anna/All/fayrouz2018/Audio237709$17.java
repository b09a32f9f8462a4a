package com.talvalia.anna.All.fayrouz2018;

// TrackInfoListener - Used to listen for track info results.
final class Audio237709$17 implements TrackInfoListener {
    final Audio237709 this$0;
    final AudioItem val$audioItem;
    
    Audio237709$17(Audio237709 audio, AudioItem audioitem) {
        this$0 = audio;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are filled and the views
        // updated first, so dialog 2 shows the new values.
        this$0.removeDialog(3);
        Audio237709.clearTrackInfoFields(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        // With no track info, artist, album and year become empty strings. Title and description
        // always come from the audio item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio237709.prepareTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        Audio237709.updateTrackInfoView(this$0);
        this$0.showDialog(2);
    }
}
