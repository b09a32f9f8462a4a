/*
 * Takes a lookup result for one item, fills the activity's track info fields from the item and the
 * result, and then shows dialog 2. Title and description come only from the item, and shoutcast is
 * always blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238604_TrackInfoReceiver implements
		TrackInfoListener {
	final Audio238604 activity;
	final AudioItem item;

	Audio238604_TrackInfoReceiver(Audio238604 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	/**
	 * Closes dialog 3 and clears old fields before filling them. A null trackInfo leaves artist,
	 * album and year as empty strings rather than null.
	 */
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views are refreshed before dialog 2 is shown, so it opens with the new values.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// Runs after showingTrackInfo is set and before dialog 2 is shown, so it sees the finished
		// fields.
		activity.showTrackInfoDialog();
		activity.showDialog(2);
	}
}
