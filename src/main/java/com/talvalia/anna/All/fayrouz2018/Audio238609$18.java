package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the info dialog with only the item's title and location. Artist, album, genre and comment
 * stay blank.
 */
final class Audio238609$18
  implements Runnable
{
  final Audio238609 this$0;
  final AudioItem val$a;
  
  Audio238609$18(Audio238609 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio238609.access$5100(this.this$0);
    Audio238609.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$a.location;
    Audio238609.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
