package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are emptied so stale
 * values don't appear.
 */
final class Audio237726$18 implements Runnable
{
  final Audio237726 this$0;
  final AudioItem ai;

  Audio237726$18(Audio237726 owner, AudioItem itm) {
    this.this$0 = owner; ai = itm;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio237726.clearTrackInfoFields(this$0);
    Audio237726.updateTrackInfoView(this$0);
    this$0.trackInfoTitle = ai.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = ai.description;
    Audio237726.prepareTrackInfoView(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
