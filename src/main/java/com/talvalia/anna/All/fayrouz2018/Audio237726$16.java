package com.talvalia.anna.All.fayrouz2018;

/**
 * Forwards a successful fetch for this item to the owner.
 */
final class Audio237726$16 implements TrackInfoFetcher.ResultListener
{
  final Audio237726 this$0;
  final AudioItem itm;

  Audio237726$16(Audio237726 owner, AudioItem itmItem) {
    this.this$0 = owner; itm = itmItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 ti) {
    Audio237726.access$3100(this$0, itm, ti);
  }

  @Override
  public final void onError(String message, int type) {
    // only these error types keep the message
    switch (type) {
    case -3:
    case -1:
      this$0.lastBadHtml = message;
      break;
    // Other error types are ignored, and lastBadHtml keeps its previous value.
    default:
      break;
    }
  }
}
