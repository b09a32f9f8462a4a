package com.talvalia.anna.All.fayrouz2018;

/**
 * Forwards a successful fetch for this item to the owner.
 */
final class Audio237726$16 implements MetadataFetchTask.ResultListener
{
  final Audio237726 this$0;
  final AudioItem itm;

  Audio237726$16(Audio237726 owner, AudioItem itmItem) {
    this.this$0 = owner; itm = itmItem;
  }

  @Override
  public final void onResult(TrackInfo2 ti) {
    this$0.showTrackInfoDialog(itm, ti);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // only these error codes keep the url
    switch (errorCode) {
    case MetadataFetchTask.BAD_VALUES:
    case MetadataFetchTask.NOT_A_STATUS_PAGE:
      this$0.lastBadHtml = url;
      break;
    // Other error codes are ignored, and lastBadHtml keeps its previous value.
    default:
      break;
    }
    this$0.runOnUiThread(new Audio237726$19(this$0));
  }
}
