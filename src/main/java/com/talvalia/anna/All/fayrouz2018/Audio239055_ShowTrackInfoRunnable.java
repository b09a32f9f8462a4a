/*
 * Runnable that opens dialog 2 on Audio239055 for an item shown by its title and description
 * alone.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239055_ShowTrackInfoRunnable implements Runnable {
	  final Audio239055 owner;
	  final AudioItem item;

	  Audio239055_ShowTrackInfoRunnable(Audio239055 audio, AudioItem item) {
	    owner = audio;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    owner.removeDialog(3);
	    // The same cancel and reset calls appear in Audio239055_TrackInfoLoadedListener, but that
	    // listener resets only after filling the fields.
	    owner.cancelTrackInfoTimeout();
	    owner.resetTrackInfoRequest();
	    // Only the title and description come from the item. The other fields are cleared so
	    // earlier track details do not remain.
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    // The text is updated from all six fields before showingTrackInfo is set and dialog 2
	    // opens.
	    owner.updateTrackInfoText();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	  }
	}
