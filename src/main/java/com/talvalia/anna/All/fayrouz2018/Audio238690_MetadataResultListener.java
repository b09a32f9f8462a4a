/*
 * Ties a metadata fetch to one item on the owner. Results go to showStreamInfo with that item. An
 * error may record the url in lastHtml and then always posts the error runnable to the UI thread,
 * which closes dialog 3 and shows the toast.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes a fetch result for one item on to the owner's track info display.
 */
final class Audio238690_MetadataResultListener implements MetadataFetchTask.ResultListener {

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
  Audio238690_MetadataResultListener(final Audio238690 ownerArg, final AudioItem audioitem) {
    this.owner = ownerArg;
    this.item = audioitem;
  }

  /**
   * {@link MetadataFetchTask.ResultListener}
   * {@inheritDoc}
   */
  @Override
  public final void onResult(final TrackInfo2 trackinfo2) {
    // Passes the item captured at construction, not any item the owner holds at the time of the
    // callback.
    this.owner.showStreamInfo(this.item, trackinfo2);
  }

  /**
   * {@link MetadataFetchTask.ResultListener}
   * {@inheritDoc}
   */
  @Override
  public final void onError(final String url, final int errorCode) {
    // Only codes -3 and -1 keep the url in owner.lastHtml. Every error ends with the failure
    // toast.
    switch (errorCode) {
      case MetadataFetchTask.BAD_VALUES:
      case MetadataFetchTask.NOT_A_STATUS_PAGE:
        this.owner.lastHtml = url;
        break;
      default:
    }
    // Runs for every code, including those that left lastHtml unchanged.
    this.owner.runOnUiThread(new Audio238690_TrackInfoErrorRunnable(this.owner));
  }

}
