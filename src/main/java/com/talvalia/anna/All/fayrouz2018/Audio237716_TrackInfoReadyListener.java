/*
 * Takes a track info lookup result for one audio item, rebuilds the owner's track info fields from
 * it, and then opens dialog 2 in place of dialog 3. The owner's static helpers clear the fields
 * first and prepare and update the view last, so every call starts from blank fields.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * A {@link TrackInfoListener} that shows the track info dialog for an
 * {@link AudioItem}, filled in from the received {@link TrackInfo} if any.
 */
final class Audio237716_TrackInfoReadyListener implements TrackInfoListener {
  
  final Audio237716 owner;
  final AudioItem item;
  
  Audio237716_TrackInfoReadyListener(Audio237716 newOwner, AudioItem newItem) {
    owner = newOwner;
    item = newItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first and dialog 2 is shown last.
    owner.removeDialog(3);
    Audio237716.clearTrackInfoFields(owner);
    // The title always comes from the item, never from trackInfo.
    owner.trackTitle = item.title;
    // These empty strings fill artist, album and year when trackInfo is null.
    String artistString = "";
    String albumString = "";
    String yearString = "";
    // A null info clears artist, album and year, so values from the previously shown track do not
    // remain.
    if(trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else {
      owner.trackArtist = artistString;
      owner.trackAlbum = albumString;
      owner.trackYear = yearString;
    }
    // Always blank on this path, whatever trackInfo holds.
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    // The fields are set before the text is rebuilt, so dialog 2 shows the current track.
    Audio237716.prepareTrackInfoView(owner);
    owner.showingTrackInfo = true;
    Audio237716.updateTrackInfoView(owner);
    owner.showDialog(2);
  }
}
