/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, leaving the other
 * track info fields blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237726$18 implements Runnable
{
  final Audio237726 owner;
  final AudioItem ai;

  Audio237726$18(Audio237726 owner, AudioItem itm) {
    this.owner = owner; ai = itm;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio237726.clearTrackInfoFields(owner);
    // The view is refreshed from the cleared fields before the new values are set, and it is not
    // refreshed again before the dialog is shown.
    Audio237726.updateTrackInfoView(owner);
    owner.trackInfoTitle = ai.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = ai.description;
    Audio237726.prepareTrackInfoView(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
