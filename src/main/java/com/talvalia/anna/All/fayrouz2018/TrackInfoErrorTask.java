/*
 * Closes the getting-track-info dialog on the owner and shows a long toast saying the track info
 * could not be obtained.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio237113 owner;

  TrackInfoErrorTask(final Audio237113 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3); // getting track info dialog.

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
