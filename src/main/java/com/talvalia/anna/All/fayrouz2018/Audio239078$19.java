/*
 * Closes dialog 3 and shows a long toast. Audio239078$16 posts this to the UI thread on every
 * fetch error.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

 final class Audio239078$19
  implements Runnable
{
  final Audio239078 activity;

  Audio239078$19(Audio239078 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
