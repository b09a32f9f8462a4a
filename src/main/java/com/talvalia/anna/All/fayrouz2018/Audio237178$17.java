/*
 * Fills the activity's track info from a TrackInfo, closes dialog 3 and opens dialog 2. The title
 * and description always come from the item. Artist, album and year come from trackInfo, or are
 * empty strings when it is null, and the shoutcast field is always cleared. The view is prepared
 * and updated only after all fields are set.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237178$17 implements TrackInfoListener {
	final Audio237178 activity;
	final AudioItem item;
	
	Audio237178$17(Audio237178 p_activity, AudioItem p_item) {
		activity = p_activity;
		item = p_item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio237178.clearTrackInfoFields(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio237178.prepareTrackInfoView(activity);
		activity.showingTrackInfo = true;
		Audio237178.updateTrackInfoView(activity);
		activity.showDialog(2);
	}
}
