package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoLoadedListener implements TrackInfoListener {
	 final Audio239055 owner;
	  final AudioItem item;

	  TrackInfoLoadedListener(Audio239055 audio, AudioItem item) {
	    owner = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo) {
	    owner.removeDialog(3);
	    owner.cancelTrackInfoTimeout();
	    owner.title = item.title;
	    // A null trackInfo sets artist, album and year to empty strings, so values from the
	    // previous track are not shown.
	    if (trackInfo != null) {
	      owner.artist = trackInfo.artist;
	      owner.album = trackInfo.album;
	      owner.year = trackInfo.year;
	    }
	    else {
	      owner.artist = "";
	      owner.album = "";
	      owner.year = "";
	    }
	    owner.shoutcast = "";
	    owner.description = item.description;
	    owner.updateTrackInfoText();
	    owner.showingTrackInfo = true;
	    owner.resetTrackInfoRequest();
	    owner.showDialog(2);
	  }
}
