/*
 * Removes the activity's dialog 3 and shows a long failure toast; Audio238609$16 posts it on every
 * fetch error.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio238609$19
  implements Runnable
{
  final Audio238609 owner;
  
  Audio238609$19(Audio238609 activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
