/*
 * Listens for one AudioItem's MetadataFetchTask and passes the result, or a failure toast, to the
 * owning Audio238609 activity.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238609$16
  implements MetadataFetchTask.ResultListener
{
  final Audio238609 owner;
  final AudioItem item;
  
  Audio238609$16(Audio238609 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    // Runs on whatever thread delivers the result; unlike onError, nothing is posted to the UI
    // thread.
    this.owner.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -1 and -3 store the url in lastBadHtml. Every error ends with the failure
    // toast.
    switch (errorCode)
    {
    default: 
      break;
    case MetadataFetchTask.NOT_A_STATUS_PAGE: 
    case MetadataFetchTask.BAD_VALUES: 
      this.owner.lastBadHtml = url;
    }
    this.owner.runOnUiThread(new Audio238609$19(this.owner));
  }
}
