/*
 * Runnable that shows the item's track info with only its title and description, leaving artist,
 * album, year and shoutcast empty, then closes dialog 3 and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237178$18 implements Runnable {
	final Audio237178 activity;
	final AudioItem item;
	
	Audio237178$18(Audio237178 p_activity, AudioItem p_item) {
		activity = p_activity;
		item = p_item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio237178.clearTrackInfoFields(activity);
		// Here the view is updated right after clearing, before the new fields are assigned, and
		// only prepareTrackInfoView runs after them.
		Audio237178.updateTrackInfoView(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio237178.prepareTrackInfoView(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
