/*
 * Completes a track info lookup for one item on the owner. The reset, the field assignments, the
 * view refresh and the display preparation must run in that order, so that dialog 2 opens with
 * this item's values.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the owner's track info fields from ti, or blanks when ti is null, then swaps progress
 * dialog 3 for dialog 2.
 */
final class Audio237725_TrackInfoReadyListener implements TrackInfoListener
{
   final Audio237725 owner;
   final AudioItem item;

   Audio237725_TrackInfoReadyListener(Audio237725 _owner, AudioItem _item)
   {
      owner = _owner;
      item = _item;
   }

   @Override
   public final void onTrackInfo(TrackInfo ti)
   {
      // close the progress dialog
      owner.removeDialog(3);
      // Resetting first means any field not assigned below keeps its reset value.
      owner.resetTrackInfoState();
      // Title and description come from the item on both branches; only artist, album and year
      // depend on ti.
      owner.trackInfoTitle = item.title;
      if (ti != null)
      {
         owner.trackInfoArtist = ti.artist;
         owner.trackInfoAlbum = ti.album;
         owner.trackInfoYear = ti.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // Cleared on every path, whatever ti holds.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Rebuilds the views from the fields just set, so it must come after the assignments.
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      // Unlike the fallback runnable, this prepares the display after showingTrackInfo is set.
      owner.prepareTrackInfoDisplay();
      // show the track info dialog
      owner.showDialog(2);
   }
}
