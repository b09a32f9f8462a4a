/*
 * Fills the activity's track info fields from a TrackInfo and the captured item, then removes
 * dialog 3 and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

// Shows the track info dialog once the track's details arrive. 
final class Audio239027$17 implements TrackInfoListener {
	final Audio239027 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo == null) {
			activity.trackInfoArtist = activity.trackInfoAlbum = 
					activity.trackInfoYear = ""; 
		} else {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		// This path always leaves the Shoutcast field blank.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.doTrackInfo();
		activity.showingTrackInfo = true;
		activity.fixDialogSize();
		activity.showDialog(2);
	}
	
	Audio239027$17(final Audio239027 audio, final AudioItem anitem) {
		this.activity = audio;
		this.item = anitem;
	}
}
