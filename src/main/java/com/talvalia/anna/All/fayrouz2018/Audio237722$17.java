package com.talvalia.anna.All.fayrouz2018;

final class Audio237722$17 implements TrackInfoListener {
    final AudioItem track;
    Audio237722$17(Audio237722 audio237722, AudioItem audioItem) {
        this.owner = audio237722;
        this.track = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);

        Audio237722.clearTrackInfoFields(owner);

        owner.trackInfoTitle = track.title;

        // If we successfully got track info, set it.
        if (info != null) {
            // Set several parameters from the result.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // No information, so set parameters to empty string
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The Shoutcast info is always "" here.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription =
                track.description;

        Audio237722.prepareTrackInfoView(owner);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        owner.showingTrackInfo = true;

        Audio237722.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
    final Audio237722 owner;
}
