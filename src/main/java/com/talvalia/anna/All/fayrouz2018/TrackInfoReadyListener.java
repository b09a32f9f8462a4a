/*
 * Fills the owner's track info fields for one AudioItem once TrackInfo arrives, then shows the
 * track info dialog. Title and file name come from the item; artist, album and genre come from
 * info, or are blank when info is null.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoReadyListener implements TrackInfoListener {
  final AudioItem        item;
  final Audio237113 owner;

  TrackInfoReadyListener(final Audio237113 owner,
                                final AudioItem                                   item) {
    this.owner = owner;
    this.item        = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    owner.removeDialog(3); // getting track info dialog.

    owner.resetTrackInfo();

    owner.infoTitle = item.title;

    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoGenre = info.genre;
    }
    else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }

    owner.infoExtra = "";
    owner.infoFileName = item.fileName;

    owner.updateTrackInfo();

    owner.showingTrackInfo = true;
    // Called after the fields are set, whereas ShowTrackInfoTask calls picture() before setting
    // them.
    owner.picture();
    owner.showDialog(2); // track info dialog.
  }
}
