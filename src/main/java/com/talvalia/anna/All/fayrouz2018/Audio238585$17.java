/*
 * Fills the owner's track-info fields for one track from a TrackInfo, then closes dialog 3 and
 * shows dialog 2 with the result.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238585$17 implements TrackInfoListener {

	    private final Audio238585 owner;
		private final AudioItem track;

		Audio238585$17(Audio238585 owner, AudioItem item) {
	        this.owner = owner;
			this.track = item;
	    }

		@Override
		public final void onTrackInfo(final TrackInfo ti) {
    	    	this.owner.removeDialog(3);
    	        Audio238585.clearTrackInfo(this.owner);
    	    	this.owner.trackInfoTitle = this.track.title;
    	    	// A null TrackInfo leaves artist, album and year empty; the title and description
    	    	// always come from the track itself.
    	    	if (ti != null) {
    	    		this.owner.trackInfoArtist = ti.artist;
    	    		this.owner.trackInfoAlbum = ti.album;
    	    		this.owner.trackInfoYear = ti.year;
    	    	} else {
    	    		this.owner.trackInfoArtist = "";
    	    		this.owner.trackInfoAlbum = "";
    	    		this.owner.trackInfoYear = "";
    	    	}
    	    	// The Shoutcast field is always cleared here.
    	    	this.owner.trackInfoShoutcast = "";
    	    	this.owner.trackInfoDescription = this.track.description;
    	    	// applyTrackInfo runs only after every field above is set, and the dialog is shown
    	    	// last.
    	    	Audio238585.applyTrackInfo(this.owner);
    	        this.owner.showingTrackInfo = true;
    	        Audio238585.prepareTrackInfoDialog(this.owner);
    	    	this.owner.showDialog(2);
		}

	}
