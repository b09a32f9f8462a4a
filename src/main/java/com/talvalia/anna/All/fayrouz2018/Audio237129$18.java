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
        outer.clearTrackInfoFields();
        // The view is refreshed straight after clearing, so it shows empty fields.
        outer.updateTrackInfoView();
        outer.trackInfoTitle = item.title;
        // Cleared so that nothing from a previously shown track carries over.
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        // Shows the track info dialog with only the item's own title and description.
        outer.showDialog(2);
    }
}
