package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * A {@link Runnable} that tells the user the track info could not be
 * retrieved.
 */
final class TrackInfoFailedRunnable implements Runnable {
  
  final Audio237716 owner;
  
  TrackInfoFailedRunnable(Audio237716 newOwner) {
    owner = newOwner;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the long toast, as the success paths also do.
    owner.removeDialog(3);
    Toast
      .makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
