/*
 * Callback that removes dialog 3, clears the pending request, and fills the owner's track-info
 * fields from a TrackInfo result before showing dialog 2. Title and description always come from
 * the item; a null result leaves artist, album and year empty.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoLoadedListener implements TrackInfoListener {	
	
	final Audio238592 owner;
	final AudioItem item;

    TrackInfoLoadedListener(Audio238592 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo result) {

		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		
		owner.trackInfoTitle = item.title;
		if(result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist =
			owner.trackInfoAlbum =
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// Progress updates stop before the dialog is shown, as in ShowTrackInfoRunnable.
		owner.stopProgressUpdates();
		owner.showDialog(2);
	}
}
