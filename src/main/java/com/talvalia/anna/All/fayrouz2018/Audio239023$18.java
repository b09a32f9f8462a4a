/*
 * Opens the track-info dialog for an item without fetched metadata. It fills only the title and
 * description from the AudioItem, blanks the other fields and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239023$18 implements Runnable {
    final Audio239023 owner;
    final AudioItem item;

    Audio239023$18(Audio239023 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLoadingState();
        // Runs before the fields are set and before showingTrackInfo becomes true, whereas
        // Audio239023$17 calls it after both.
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
