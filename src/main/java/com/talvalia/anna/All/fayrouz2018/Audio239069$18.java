/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast blank.
 */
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
        Audio239069.clearTrackInfoFields(this.audio);
        // Runs on the just-cleared fields, before the title and description are filled in.
        Audio239069.updateTrackInfoView(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        final Audio239069 audio = this.audio;
        final Audio239069 audio2 = this.audio;
        final Audio239069 audio3 = this.audio;
        final String s = "";
        audio3.trackInfoArtist = s;
        audio2.trackInfoAlbum = s;
        audio.trackInfoYear = s;
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio239069.prepareTrackInfoView(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
