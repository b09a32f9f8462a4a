package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes metadata fetch results and selected errors back to the owning activity.
 */
final class Audio237725_MetadataResultListener implements MetadataFetchTask.ResultListener
{
   final Audio237725 owner;
   final AudioItem item;

   Audio237725_MetadataResultListener(Audio237725 _owner, AudioItem _item)
   {
      owner = _owner;
      item = _item;
   }

   @Override
   public final void onResult(TrackInfo2 result)
   {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int reason)
   {
      // Only reasons -3 and -1 keep the html, overwriting any earlier one; every other reason is
      // ignored.
      switch (reason)
      {
         case -3:
         case -1:
            // only the most recent bad html document is kept
            owner.lastBadHtml = html;
         break;
         default:
      }
      owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
   }
}
