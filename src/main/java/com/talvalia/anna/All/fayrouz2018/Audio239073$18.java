/*
 * Fallback when no track info is available. It clears dialog 3, the loading indicator and the
 * refresh animation, then shows dialog 2 with only the item's title and description, leaving every
 * other field blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239073$18 implements Runnable
{
  final Audio239073 owner;
  final AudioItem item;

  Audio239073$18(Audio239073 player, AudioItem audioItem)
  {
    owner = player;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopRefreshAnimation();
    owner.dismissTrackInfoLoading();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoView();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
