package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the owner's track-info fields from the result, then shows dialog 2.
 */
final class Audio237726$17 implements TrackInfoListener
{
  final Audio237726 this$0;
  final AudioItem ai;

  Audio237726$17(Audio237726 owner, AudioItem itm) {
    this.this$0 = owner; this.ai = itm;
  }

  @Override
  public final void onTrackInfo(TrackInfo itmTrackInfo) {
    this$0.removeDialog(3);
    Audio237726.clearTrackInfoFields(this$0);
    this$0.trackInfoTitle = ai.title;
    // A null result clears artist, album and year so values from a previously shown track don't
    // remain.
    if (itmTrackInfo != null) {
      this$0.trackInfoArtist = itmTrackInfo.artist;
      this$0.trackInfoAlbum = itmTrackInfo.album;
      this$0.trackInfoYear = itmTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = ai.description;
    Audio237726.prepareTrackInfoView(this$0);
    // Set before showDialog so the dialog sees the flag.
    this$0.showingTrackInfo = true;
    Audio237726.updateTrackInfoView(this$0);
    this$0.showDialog(2);
  }
}
