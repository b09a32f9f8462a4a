/*
 * Fills the owning activity's track-info fields for one AudioItem and opens dialog 2. Title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * blank when it is null, and shoutcast is always blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238609$17
  implements TrackInfoListener
{
  final Audio238609 owner;
  final AudioItem item;
  
  Audio238609$17(Audio238609 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 opens, as Audio238609$19 also does on the failure path.
    this.owner.removeDialog(3);
    Audio238609.clearTrackInfoFields(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      Audio238609 activity = this.owner;
      String artist = trackInfo.artist;
      activity.trackInfoArtist = artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio238609.prepareTrackInfoView(this.owner);
    this.owner.showingTrackInfo = true;
    Audio238609.updateTrackInfoView(this.owner);
    this.owner.showDialog(2);
  }
}
