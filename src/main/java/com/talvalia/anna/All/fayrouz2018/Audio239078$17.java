/*
 * Handles a track-info result for one item: it closes dialog 3, rebuilds the track-info buttons
 * and opens dialog 2. Title and description always come from the item, and the shoutcast field is
 * always blank. Artist, album and year come from trackInfo when it is present.
 */
package com.talvalia.anna.All.fayrouz2018;

 final class Audio239078$17 implements TrackInfoListener
{
  final Audio239078 activity;
  final AudioItem item;

  Audio239078$17(Audio239078 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.removeTrackInfoButtons();
    // A null trackInfo takes the path below, which shows the same dialog with empty artist, album
    // and year instead of an error.
    if (trackInfo != null)
    {
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.setBadTrackVisibilityByLanguage();
      this.activity.showingTrackInfo = true;
      this.activity.addTrackInfoButtons();
      this.activity.showDialog(2);
      return;
    }
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.setBadTrackVisibilityByLanguage();
    this.activity.showingTrackInfo = true;
    this.activity.addTrackInfoButtons();
    this.activity.showDialog(2);
  }
}
