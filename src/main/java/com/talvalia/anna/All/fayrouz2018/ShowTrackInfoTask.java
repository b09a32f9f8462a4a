/*
 * Shows the track info dialog using only what the AudioItem holds: title and file name are copied
 * to the owner, while artist, album, genre and extra are blanked before updateTrackInfo and
 * showDialog(2).
 */
package com.talvalia.anna.All.fayrouz2018;

final class ShowTrackInfoTask implements Runnable {
  final Audio237113         owner;
  final AudioItem item;

  ShowTrackInfoTask(final Audio237113         owner,
                           final AudioItem item) {
    this.owner = owner;
    this.item        = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3); // getting track info dialog.

    owner.resetTrackInfo();

    owner.picture();

    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoExtra = "";
    owner.infoFileName = item.fileName;

    owner.updateTrackInfo();

    owner.showingTrackInfo = true;
    owner.showDialog(2); // track info dialog.
  }
}
