/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237726$19 implements Runnable
{
  final Audio237726 owner;

  Audio237726$19(Audio237726 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
