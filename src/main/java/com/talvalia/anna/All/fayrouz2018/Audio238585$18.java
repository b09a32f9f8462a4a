/*
 * Shows dialog 2 for one track using only its title and description, with artist, album, year and
 * Shoutcast left empty, after closing dialog 3.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238585$18 implements Runnable {

	    private final Audio238585 owner;
		private final AudioItem track;

		Audio238585$18(Audio238585 owner, AudioItem item) {
	        this.owner = owner;
			this.track = item;
	    }

	    @Override
	    public final void run() {
	        this.owner.removeDialog(3);
	        Audio238585.clearTrackInfo(this.owner);
	        // Unlike Audio238585$17, prepareTrackInfoDialog runs here before the fields are filled
	        // and applied.
	        Audio238585.prepareTrackInfoDialog(this.owner);
	        this.owner.trackInfoTitle = this.track.title;
	        this.owner.trackInfoArtist = "";
	        this.owner.trackInfoAlbum = "";
	        this.owner.trackInfoYear = "";
	        this.owner.trackInfoShoutcast = "";
	        this.owner.trackInfoDescription = this.track.description;
	        Audio238585.applyTrackInfo(this.owner);
	        this.owner.showingTrackInfo = true;
	    	this.owner.showDialog(2);
	    }

	}
