package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows the fetched {@link TrackInfo2} of an {@link AudioItem} in the
 * {@link Audio237716} screen once it arrives.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
  
  final Audio237716 owner;
  final AudioItem item;
  
  MetadataResultListener(Audio237716 newOwner, AudioItem newItem) {
    owner = newOwner;
    item = newItem;
  }

  @Override
  public final void onResult(TrackInfo2 result) {
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int errorCode) {
    // Only codes -3 and -1 keep the url on the owner. Every other code is ignored.
    switch(errorCode) {
      case MetadataFetchTask.BAD_VALUES:
      case MetadataFetchTask.NOT_A_STATUS_PAGE:
        owner.lastBadHtml = url;
        break;
      default:
        break;
    }
    owner.runOnUiThread(new TrackInfoFailedRunnable(owner));
  }
}
