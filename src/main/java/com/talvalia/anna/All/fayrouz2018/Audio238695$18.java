/*
 * Shows track info for an item with no fetched data: artist, album, year and shoutcast are blank,
 * and the title and description come from item.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238695$18 implements Runnable {
    final com.talvalia.anna.All.fayrouz2018.Audio238695 owner;
final com.talvalia.anna.All.fayrouz2018.AudioItem item;

Audio238695$18(Audio238695 owner,AudioItem item) {
    
	this.owner = owner;
   this.item = item;
	
}

        @Override
        public final void run() {
			owner.removeDialog(3);
			Audio238695.clearTrackInfoFields(owner);
			// Unlike the listener, updateTrackInfoView runs here before the fields are set.
			Audio238695.updateTrackInfoView(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// prepareTrackInfoView runs after the fields are set, so it sees the item's title and
			// description.
			Audio238695.prepareTrackInfoView(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
        }
    }
