package com.talvalia.anna.All.fayrouz2018;

/**
 * Receives the metadata fetch result for one item of its owner.
 */
final class Audio239073$16 implements MetadataFetchTask.LoadListener
{
  final Audio239073 owner;
  final AudioItem item;

  Audio239073$16(Audio239073 player, AudioItem audioItem)
  {
    owner = player;
    item = audioItem;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    owner.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -1 and -3 keep the html in owner.errorHtml; every other code is dropped.
    switch (errorCode)
    {
    case -1:
    case -3:
      owner.errorHtml = html;
      break;
    default:
      break;
    }
  }
}
