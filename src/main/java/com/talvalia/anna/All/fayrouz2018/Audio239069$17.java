package com.talvalia.anna.All.fayrouz2018;

final class Audio239069$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio239069 audio;
    
    Audio239069$17(final Audio239069 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio239069.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            final Audio239069 audio = this.audio;
            final Audio239069 audio2 = this.audio;
            final Audio239069 audio3 = this.audio;
            final String s = "";
            audio3.infoArtist = s;
            audio2.infoAlbum = s;
            audio.infoYear = s;
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio239069.access$4900(this.audio);
        // trackInfoReady is set before access$5300 and showDialog(2) run.
        this.audio.trackInfoReady = true;
        Audio239069.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
