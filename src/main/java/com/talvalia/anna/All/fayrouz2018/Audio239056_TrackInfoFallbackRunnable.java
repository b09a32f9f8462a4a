/*
 * Runnable that opens dialog 2 on Audio239056 for an item without fetched metadata. It removes
 * dialog 3, stops the refresh animation and prepares the dialog. It then fills the mTrackInfo
 * fields from the item's title and description, with the tags and shoutcast blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239056_TrackInfoFallbackRunnable implements Runnable {

    final Audio239056 outer;
    final AudioItem item;

    Audio239056_TrackInfoFallbackRunnable(Audio239056 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This has the same outcome as a null result in TrackInfoLoadedListener, using only the
        // item's title and description.
        final Audio239056 audio239056 = outer;
        audio239056.removeDialog(3);
        audio239056.stopRefreshAnimation();
        // The order differs: prepareTrackInfoDialog runs here before the fields are set and bound.
        audio239056.prepareTrackInfoDialog();
        audio239056.mTrackInfoTitle = item.title;
        audio239056.mTrackInfoArtist = "";
        audio239056.mTrackInfoAlbum = "";
        audio239056.mTrackInfoYear = "";
        audio239056.mTrackInfoShoutcast = "";
        audio239056.mTrackInfoDescription = item.description;
        // Binding happens once all six fields are set; showingTrackInfo is raised after it, just
        // before dialog 2 opens.
        audio239056.bindTrackInfoViews();
        audio239056.showingTrackInfo = true;
        audio239056.showDialog(2);
    }

}
