/*
 * A Runnable that shows dialog 2 filled in with only the item's title and description, clearing
 * the artist, album, year and shoutcast fields. It first removes dialog 3, shows the playlist and
 * positions the track info dialog.
 */
package com.talvalia.anna.All.fayrouz2018;

/*
 * Shows the track information dialog with only the item's title and description
 */
final class Audio237721$18 implements Runnable {
	final Audio237721 owner;
	final com.talvalia.anna.All.fayrouz2018.AudioItem item;
	Audio237721$18(Audio237721 _owner, com.talvalia.anna.All.fayrouz2018.AudioItem _item) {
		owner = _owner; item = _item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.showPlaylist();
		owner.positionTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
