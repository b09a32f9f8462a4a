/*
 * Shows the track-info dialog using only the item's own title and description: it removes dialog
 * 3, clears the pending request, stops progress updates, blanks the other fields and shows dialog
 * 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio238592 owner;
	final AudioItem item;

    ShowTrackInfoRunnable(Audio238592 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.stopProgressUpdates();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = 
		owner.trackInfoAlbum = 
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
