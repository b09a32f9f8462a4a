/*
 * Runnable that closes the owner's dialog with id 3 and shows a long toast saying that track info
 * could not be obtained.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final Audio237725 owner;

   TrackInfoErrorRunnable(Audio237725 _owner)
   {
      owner = _owner;
   }

   @Override
   public final void run()
   {
      // close the progress dialog
      owner.removeDialog(3);
      // The owner also serves as the toast's Context.
      Toast.makeText(owner,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
   }
}
