package com.talvalia.anna.All.fayrouz2018;

final class Audio239069$18 implements Runnable
{
    final AudioItem item;
    final Audio239069 audio;
    
    Audio239069$18(final Audio239069 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio239069.access$5100(this.audio);
        Audio239069.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        final Audio239069 audio = this.audio;
        final Audio239069 audio2 = this.audio;
        final Audio239069 audio3 = this.audio;
        final String s = "";
        audio3.infoArtist = s;
        audio2.infoAlbum = s;
        audio.infoYear = s;
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio239069.access$4900(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
