/*
 * Runnable that removes dialog 3 and calls removeWakelock and lockScreenOrientation on
 * Audio239085. It fills the info fields from the item's title and description, with the rest
 * blank, sets the HTML text and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the info dialog with only the item's title and description. All other metadata is left
 * blank.
 */
final class Audio239085_TrackInfoFallbackTask implements Runnable {
	final Audio239085 owner;
	final AudioItem item;

	Audio239085_TrackInfoFallbackTask(Audio239085 parent, AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeWakelock();
		// Orientation is locked before dialog 2 opens, the same as in TrackInfoDialogListener.
		owner.lockScreenOrientation();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// setHtmlText runs only after all six info fields are written.
		owner.setHtmlText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
