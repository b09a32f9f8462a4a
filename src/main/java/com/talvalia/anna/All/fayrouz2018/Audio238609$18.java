package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast stay blank.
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
    Audio238609.clearTrackInfoFields(this.this$0);
    Audio238609.updateTrackInfoView(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio238609.prepareTrackInfoView(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
