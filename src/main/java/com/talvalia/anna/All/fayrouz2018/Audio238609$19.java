package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user track info couldn't be fetched.
 */
final class Audio238609$19
  implements Runnable
{
  final Audio238609 this$0;
  
  Audio238609$19(Audio238609 activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
