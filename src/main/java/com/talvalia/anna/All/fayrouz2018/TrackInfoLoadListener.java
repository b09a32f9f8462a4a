/*
 * Passes a metadata fetch's outcome for one AudioItem back to its owner: onLoaded hands the item
 * and result to onTrackInfoLoaded, and onStatus may record the message in statusMessage.
 */
package com.talvalia.anna.All.fayrouz2018;

final class  TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
  final AudioItem        item;
  final Audio237113 owner;

  TrackInfoLoadListener(final Audio237113 mp,
                              final AudioItem                                   item) {
    this.owner = mp;
    this.item        = item;
  }

  @Override
  public final void onLoaded(final LoadResult result) {
    owner.onTrackInfoLoaded(item, result);
  }

  @Override
  public final void onStatus(final String message,
                             final int    flags) {
    // keep the message only for these status codes.
    switch (flags) {
      case -3:
      case -1:
        owner.statusMessage = message;
        break;
    }
  }
}
