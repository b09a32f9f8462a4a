package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast stay blank.
 */
final class Audio238609$18
  implements Runnable
{
  final Audio238609 owner;
  final AudioItem item;
  
  Audio238609$18(Audio238609 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio238609.clearTrackInfoFields(this.owner);
    Audio238609.updateTrackInfoView(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio238609.prepareTrackInfoView(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
