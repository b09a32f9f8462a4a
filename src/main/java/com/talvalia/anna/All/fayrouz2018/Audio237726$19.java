package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio237726$19 implements Runnable
{
  final Audio237726 this$0;

  Audio237726$19(Audio237726 owner) {
    this.this$0 = owner;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
