package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the activity's info fields from the item and its track info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio238609$17
  implements TrackInfoListener
{
  final Audio238609 this$0;
  final AudioItem val$a;
  
  Audio238609$17(Audio238609 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio238609.clearTrackInfoFields(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    // Without track info, the fields are blanked so values from an earlier track don't show.
    if (trackInfo != null)
    {
      Audio238609 activity = this.this$0;
      String artist = trackInfo.artist;
      activity.trackInfoArtist = artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio238609.prepareTrackInfoView(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio238609.updateTrackInfoView(this.this$0);
    // Fields are set first so the dialog reads this track's values.
    this.this$0.showDialog(2);
  }
}
