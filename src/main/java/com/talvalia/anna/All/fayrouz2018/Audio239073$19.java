/*
 * Posted to the UI thread from the metadata fetch error path in Audio239073$16, and shows a long
 * toast saying the track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio239073$19 implements Runnable
{
  final Audio239073 owner;

  Audio239073$19(Audio239073 player)
  {
    owner = player;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
