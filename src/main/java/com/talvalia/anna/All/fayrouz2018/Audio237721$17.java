package com.talvalia.anna.All.fayrouz2018;

/*
 * Fills in the track information dialog from the item and the track info,
 * if there is any, and shows it
 */
final class Audio237721$17 implements com.talvalia.anna.All.fayrouz2018.TrackInfoListener {
	final Audio237721 owner;
	final com.talvalia.anna.All.fayrouz2018.AudioItem item;
	Audio237721$17(Audio237721 _owner, com.talvalia.anna.All.fayrouz2018.AudioItem _item) {
		owner = _owner; item = _item;
	}
	@Override
	public final void onTrackInfo(com.talvalia.anna.All.fayrouz2018.TrackInfo ti) {
		owner.removeDialog(3);
		owner.showPlaylist();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, with or without track info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.positionTrackInfoDialog();
		owner.showDialog(2);
	}
}
