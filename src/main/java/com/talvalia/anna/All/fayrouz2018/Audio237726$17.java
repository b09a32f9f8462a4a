/*
 * Handles fetched track info by closing dialog 3, filling the owner's track info fields from the
 * item and the result, and showing dialog 2. When the result is null, artist, album and year are
 * left blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237726$17 implements TrackInfoListener
{
  final Audio237726 owner;
  final AudioItem ai;

  Audio237726$17(Audio237726 owner, AudioItem itm) {
    this.owner = owner; this.ai = itm;
  }

  @Override
  public final void onTrackInfo(TrackInfo itmTrackInfo) {
    owner.removeDialog(3);
    Audio237726.clearTrackInfoFields(owner);
    owner.trackInfoTitle = ai.title;
    if (itmTrackInfo != null) {
      owner.trackInfoArtist = itmTrackInfo.artist;
      owner.trackInfoAlbum = itmTrackInfo.album;
      owner.trackInfoYear = itmTrackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is blank on this path in every case.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = ai.description;
    Audio237726.prepareTrackInfoView(owner);
    owner.showingTrackInfo = true;
    Audio237726.updateTrackInfoView(owner);
    owner.showDialog(2);
  }
}
