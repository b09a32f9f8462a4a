package com.talvalia.anna.All.fayrouz2018;

/**
 * A {@link Runnable} that shows the track info dialog for an
 * {@link AudioItem} with only its title and description filled in.
 */
final class EmptyTrackInfoRunnable implements Runnable {
  
  final Audio237716 owner;
  final AudioItem item;
  
  EmptyTrackInfoRunnable(Audio237716 newOwner, 
                         AudioItem newItem) {
    owner = newOwner;
    item = newItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio237716.clearTrackInfoFields(owner);
    Audio237716.updateTrackInfoView(owner);
    owner.trackTitle = item.title;
    String artistString = "";
    String albumString = "";
    String yearString = "";
    // Artist, album, year and shoutcast text are cleared so values left on the owner from an
    // earlier track do not appear.
    owner.trackArtist = artistString;
    owner.trackAlbum = albumString;
    owner.trackYear = yearString;
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    // The text is rebuilt after all fields are set and before dialog 2 is shown.
    Audio237716.prepareTrackInfoView(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
