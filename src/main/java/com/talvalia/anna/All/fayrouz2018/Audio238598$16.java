/*
 * Passes the result of a metadata fetch for one AudioItem to the owning Audio238598: a result goes
 * to showTrackInfo, and an error records the url for two error codes and then shows the failure
 * toast on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238598$16
  implements MetadataFetchTask.ResultListener
{
  final Audio238598 owner;
  final AudioItem item;

  Audio238598$16(Audio238598 paramAudio238598, AudioItem paramAudioItem)
  {
    owner = paramAudio238598;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 trackinfo2)
  {
    owner.showTrackInfo(item, trackinfo2);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 keep the url in lastBadHtml. Every error ends with the failure
    // toast.
    switch (errorCode) {
      case MetadataFetchTask.BAD_VALUES:
      case MetadataFetchTask.NOT_A_STATUS_PAGE:
        owner.lastBadHtml = url;
        break;
      default:
        break;
    }
    // runOnUiThread runs the runnable at once when already on the UI thread and posts it
    // otherwise, so this callback works from any thread.
    owner.runOnUiThread(new Audio238598$19(owner));
  }
}
