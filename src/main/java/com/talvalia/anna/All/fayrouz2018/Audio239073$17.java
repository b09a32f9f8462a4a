/*
 * Handles track info for one AudioItem. It fills the owner's fields from the item's title and
 * description and the result's artist, album and year, leaving these blank when the result is
 * null. It then refreshes the view and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239073$17 implements TrackInfoListener
{
  final Audio239073 owner;
  final AudioItem item;

  Audio239073$17(Audio239073 player, AudioItem audioItem)
  {
    owner = player;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    owner.removeDialog(3);
    owner.stopRefreshAnimation();
    owner.trackInfoTitle = item.title;
    if (result != null)
    {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // There is no source for the shoutcast field on this path, so it is always cleared.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoView();
    // Set before dialog 2 is shown, so the owner treats the track info view as visible.
    owner.showingTrackInfo = true;
    owner.dismissTrackInfoLoading();
    owner.showDialog(2);
  }
}
