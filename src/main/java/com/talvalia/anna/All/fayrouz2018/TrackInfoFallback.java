/*
 * Fills the track info dialog from the item's own title and description, blanking artist, album,
 * year and shoutcast fields, then shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoFallback implements
		Runnable {
	final Audio238604 activity;
	final AudioItem item;

	TrackInfoFallback(Audio238604 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.showTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views are refreshed only after every field is assigned, so they show the fallback text.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
