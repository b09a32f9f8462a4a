package com.talvalia.anna.All.fayrouz2018;

/**
 * A {@link Runnable} that shows the track info dialog for an audio item
 * without any fetched track info.
 */
final class Audio237129$18 implements Runnable {
    final Audio237129 outer;
    final AudioItem item;

    Audio237129$18(Audio237129 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Close the track info loading Dialog
        outer.removeDialog(3);
        outer.removeTrackInfoLoadingDelayCallback();
        // Removing the timeout callback here keeps it from firing after the dialog is shown.
        outer.stopGetTrackInfoTimeoutCallback();
        outer.trackInfoTitle = item.title;
        // Cleared so that nothing from a previously shown track carries over.
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setTrackInfoValues();
        outer.showingTrackInfo = true;
        // Shows the track info dialog with only the item's own title and description.
        outer.showDialog(2);
    }
}
