package com.talvalia.anna.All.fayrouz2018;

/**
 * A {@link com.talvalia.anna.All.fayrouz2018.TrackInfoListener} used to be notified when a track's
 * info is fetched; it then shows the track info dialog.
 */
final class Audio237129$17 implements TrackInfoListener {
    final Audio237129 outer;
    final AudioItem item;

    Audio237129$17(Audio237129 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info leaves the fetched values empty.
        outer.removeDialog(3);
        outer.clearTrackInfoFields();

        // Title and description always come from the item, never from info.
        outer.trackInfoTitle = item.title;
        outer.trackInfoAlbum = info != null
                ? info.album : "";
        outer.trackInfoArtist = info != null
                ? info.artist : "";
        outer.trackInfoYear = info != null
                ? info.year : "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Values are set before showDialog(2), so the dialog shows this track's data.
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;

        outer.updateTrackInfoView();
        outer.showDialog(2);
    }
}
