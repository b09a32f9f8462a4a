/*
 * Replaces dialog 3 with dialog 2 for an item when no lookup data is used. The owner's fields are
 * cleared, the view is updated, the fields are set from the item, and then the view is prepared.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows only the item's title and description and blanks every other field. It touches the owner's
 * dialogs, so it must run on the UI thread.
 */
final class Audio238690_ShowTrackInfoRunnable implements Runnable {

  /**
   * Outer class instance
   */
  final Audio238690 owner;

  /**
   * Audio item
   */
  final AudioItem item;

  /**
   * Callback
   *
   * @param ownerArg   parent
   * @param audioitem  audio adapter item
   */
  Audio238690_ShowTrackInfoRunnable(final Audio238690 ownerArg,
                        final AudioItem audioitem) {
    this.owner = ownerArg;
    this.item = audioitem;
  }

  /**
   * {@link Runnable}
   * {@inheritDoc}
   */
  @Override
  public final void run() {
    this.owner.removeDialog(3);

    Audio238690.clearTrackInfoFields(this.owner);

    // This update runs before the new values are assigned; prepareTrackInfoView below is the step
    // that follows them.
    Audio238690.updateTrackInfoView(this.owner);

    // Only title and description come from the item; the rest are blanked so no earlier track's
    // values remain.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    Audio238690.prepareTrackInfoView(this.owner);

    this.owner.showingTrackInfo = true;

    this.owner.showDialog(2);
  }

}
