/*
 * Receives a track-info result for one AudioItem, fills the owner's info fields from it, blanking
 * artist, album and year when the result is null, and then shows the info dialog.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio239085 owner;
	final AudioItem item;

	TrackInfoDialogListener(Audio239085 parent, AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.removeWakelock();
		owner.infoTitle = item.title;

		if (result != null) {
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoYear = result.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.setHtmlText();
		owner.showingTrackInfo = true;
		owner.lockScreenOrientation();
		owner.showDialog(2);
	}
}
