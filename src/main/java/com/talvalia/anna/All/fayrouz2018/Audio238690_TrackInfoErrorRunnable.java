/*
 * The metadata listener posts this to the owner's UI thread after every fetch error. It leaves the
 * track info fields and lastHtml unchanged.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast, using the owner as context.
 */
final class Audio238690_TrackInfoErrorRunnable implements Runnable {

  /**
   * Outer class instance
   */
  final Audio238690 owner;

  /**
   * Callback
   *
   * @param ownerArg   parent
   */
  Audio238690_TrackInfoErrorRunnable(final Audio238690 ownerArg) {
    this.owner = ownerArg;
  }

  /**
   * {@link Runnable}
   * {@inheritDoc}
   */
  @Override
  public final void run() {
    this.owner.removeDialog(3);

    // LENGTH_LONG keeps the failure message up longer than a short toast would.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

}
