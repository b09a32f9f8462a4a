/*
 * Track info callback for Audio239055. It removes dialog 3, cancels the info timeout and fills the
 * trackInfo fields from the item and any received tags. It then updates the text and shows dialog
 * 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239055_TrackInfoLoadedListener implements TrackInfoListener {
	 final Audio239055 owner;
	  final AudioItem item;

	  Audio239055_TrackInfoLoadedListener(Audio239055 audio, AudioItem item) {
	    owner = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo) {
	    owner.removeDialog(3);
	    owner.cancelTrackInfoTimeout();
	    owner.trackInfoTitle = item.title;
	    // A null trackInfo sets artist, album and year to empty strings, so values from the
	    // previous track are not shown.
	    if (trackInfo != null) {
	      owner.trackInfoArtist = trackInfo.artist;
	      owner.trackInfoAlbum = trackInfo.album;
	      owner.trackInfoYear = trackInfo.year;
	    }
	    else {
	      owner.trackInfoArtist = "";
	      owner.trackInfoAlbum = "";
	      owner.trackInfoYear = "";
	    }
	    // Shoutcast is blanked whatever the result.
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.updateTrackInfoText();
	    owner.showingTrackInfo = true;
	    // resetTrackInfoRequest runs only after the fields and showingTrackInfo are set, just
	    // before dialog 2 opens.
	    owner.resetTrackInfoRequest();
	    owner.showDialog(2);
	  }
}
