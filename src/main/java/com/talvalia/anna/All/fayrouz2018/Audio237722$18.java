/*
 * Runnable that shows the owner's track info dialog with only the track's title and description,
 * blanking artist, album, year and Shoutcast fields. It removes dialog 3 and refreshes the view
 * before refilling the fields, then shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237722$18 implements Runnable {
    final AudioItem track;
    Audio237722$18(Audio237722 audio237722, AudioItem audioItem) {
        this.owner = audio237722;
        this.track = audioItem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio237722.clearTrackInfoFields(owner);

        Audio237722.updateTrackInfoView(owner);

        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =
                track.description;
        Audio237722.prepareTrackInfoView(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
    final Audio237722 owner;
}
