package com.talvalia.anna.All.fayrouz2018;

final class Audio237709$18 implements Runnable {
    final Audio237709 this$0;
    final AudioItem val$audioItem;
    
    Audio237709$18(Audio237709 audio, AudioItem audioitem) {
        this$0 = audio;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio237709.clearTrackInfoFields(this$0);
        Audio237709.updateTrackInfoView(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio237709.prepareTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
