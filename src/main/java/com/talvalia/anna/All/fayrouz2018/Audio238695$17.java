/*
 * Fills owner's track-info fields from the item and an optional TrackInfo, then prepares and
 * updates the track-info view and shows dialog 2 after removing dialog 3.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238695$17 implements TrackInfoListener {
final com.talvalia.anna.All.fayrouz2018.Audio238695 owner;
final com.talvalia.anna.All.fayrouz2018.AudioItem item;

Audio238695$17(Audio238695 owner,AudioItem item) {
    
	this.owner = owner;
   this.item = item;
	
}

    

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			Audio238695.clearTrackInfoFields(owner);
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else {
				// A null trackInfo blanks the artist, album and year, while the title and
				// description still come from item.
				owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio238695.prepareTrackInfoView(owner);
			// showingTrackInfo is set before updateTrackInfoView runs, so the update sees the
			// flag.
			owner.showingTrackInfo = true;
			Audio238695.updateTrackInfoView(owner);
			owner.showDialog(2);
		}
	}
