package com.talvalia.anna.All.fayrouz2018;

final class Audio239078$16 implements MetadataFetchTask.ResultListener
{
  final Audio239078 activity;
  final AudioItem item;

  Audio239078$16(Audio239078 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    this.activity.runOnUiThread(new Audio239078$19(this.activity));
    // Codes -3 and -1 both keep the url, with -1 falling through to the statement after the
    // switch. Code -2 and all other codes drop it.
    switch (errorCode)
    {
    case MetadataFetchTask.NOT_FETCHED:
    default:
      return;
    case MetadataFetchTask.BAD_VALUES:
      this.activity.lastBadHtml = url;
      return;
    case MetadataFetchTask.NOT_A_STATUS_PAGE:
    }
    this.activity.lastBadHtml = url;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
}
