/*
 * Receives the result of a metadata fetch for one AudioItem. A result opens the owner's track info
 * dialog for that item. An error records the url for two codes and then posts Audio239073$19 to
 * the UI thread to show the failure toast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239073$16 implements MetadataFetchTask.ResultListener
{
  final Audio239073 owner;
  final AudioItem item;

  Audio239073$16(Audio239073 player, AudioItem audioItem)
  {
    owner = player;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    owner.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -1 and -3 keep the url in owner.lastBadHtml; every other code is dropped.
    switch (errorCode)
    {
    case MetadataFetchTask.NOT_A_STATUS_PAGE:
    case MetadataFetchTask.BAD_VALUES:
      owner.lastBadHtml = url;
      break;
    default:
      break;
    }
    // This is posted for every error code, not only for the two that are recorded.
    owner.runOnUiThread(new Audio239073$19(owner));
  }
}
