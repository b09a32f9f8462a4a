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
    Audio238609.access$5100(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // Without track info, the fields are blanked so values from an earlier track don't show.
    if (trackInfo != null)
    {
      Audio238609 activity = this.this$0;
      String artist = trackInfo.artist;
      activity.infoArtist = artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$a.location;
    Audio238609.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio238609.access$5300(this.this$0);
    // Fields are set first so the dialog reads this track's values.
    this.this$0.showDialog(2);
  }
}
