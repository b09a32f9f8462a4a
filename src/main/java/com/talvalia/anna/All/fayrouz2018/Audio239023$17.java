/*
 * Fills the owner's track-info fields once TrackInfo arrives, then opens dialog 2 after closing
 * dialog 3 and the loading state. Title and description always come from the AudioItem, and the
 * shoutcast field is always cleared.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239023$17 implements TrackInfoListener {
    final Audio239023 owner;
    final AudioItem item;

    Audio239023$17(Audio239023 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.dismissLoadingState();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field above is assigned, and before showingTrackInfo is set and
        // the state refreshed.
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
