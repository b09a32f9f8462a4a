package com.talvalia.anna.All.fayrouz2018;

/**
 * Forwards a successful fetch for this item to the owner.
 */
final class Audio237726$16 implements MetadataFetchTask.ResultListener
{
  final Audio237726 owner;
  final AudioItem itm;

  Audio237726$16(Audio237726 owner, AudioItem itmItem) {
    this.owner = owner; itm = itmItem;
  }

  @Override
  public final void onResult(TrackInfo2 ti) {
    owner.showTrackInfoDialog(itm, ti);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // only these error codes keep the url
    switch (errorCode) {
    case MetadataFetchTask.BAD_VALUES:
    case MetadataFetchTask.NOT_A_STATUS_PAGE:
      owner.lastBadHtml = url;
      break;
    // Other error codes are ignored, and lastBadHtml keeps its previous value.
    default:
      break;
    }
    owner.runOnUiThread(new Audio237726$19(owner));
  }
}
