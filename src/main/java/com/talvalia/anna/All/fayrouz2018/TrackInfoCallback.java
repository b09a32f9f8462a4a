package com.talvalia.anna.All.fayrouz2018;

/**
 * Fills the owner's track info fields for one item. All fields are set before prepareTrackInfoView
 * runs.
 */
final class TrackInfoCallback implements TrackInfoListener {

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
  TrackInfoCallback(final Audio238690 ownerArg,
                    final AudioItem audioitem) {
    this.owner = ownerArg;
    this.item = audioitem;
  }

  /**
   * {@link TrackInfoListener}
   * {@inheritDoc}
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.owner.removeDialog(3);

    Audio238690.clearTrackInfoFields(this.owner);

    this.owner.trackInfoTitle = this.item.title;

    // Without trackInfo, artist, album and year are cleared, so values from a previous track are
    // not shown.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";

    this.owner.trackInfoDescription = this.item.description;

    Audio238690.prepareTrackInfoView(this.owner);

    this.owner.showingTrackInfo = true;

    Audio238690.updateTrackInfoView(this.owner);
    // Shown only after the views are updated and the earlier track info dialog is dismissed.
    this.owner.showDialog(2);
  }

}
