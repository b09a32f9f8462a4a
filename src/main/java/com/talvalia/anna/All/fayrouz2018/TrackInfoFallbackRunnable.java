/*
 * Runnable that fills the owner's track-info fields from the given audio item alone. It keeps the
 * item's title and description, sets artist, album, year and shoutcast to empty strings, refreshes
 * the views, then marks track info as showing and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoFallbackRunnable implements Runnable
{
   final Audio237725 owner;
   final AudioItem item;

   TrackInfoFallbackRunnable(Audio237725 _owner, AudioItem _item)
   {
      owner = _owner;
      item = _item;
   }

   @Override
   public final void run()
   {
      // close the progress dialog
      owner.removeDialog(3);
      owner.resetTrackInfoState();
      owner.prepareTrackInfoDisplay();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      // show the track info dialog
      owner.showDialog(2);
   }
}
