/*
 * Shows dialog 2 for an item with no fetched details. It closes dialog 3, rebuilds the track-info
 * buttons, takes title and description from the item, and blanks artist, album, year and
 * shoutcast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239078$18 implements Runnable
{
  final Audio239078 activity;
  final AudioItem item;

  Audio239078$18(Audio239078 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.removeTrackInfoButtons();
    this.activity.addTrackInfoButtons();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.setBadTrackVisibilityByLanguage();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
