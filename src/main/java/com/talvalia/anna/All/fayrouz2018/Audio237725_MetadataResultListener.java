/*
 * Binds one audio item to a metadata fetch. A result goes to owner.showTrackInfo with that item,
 * and every error posts TrackInfoErrorRunnable to the owner's UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes metadata fetch results and selected errors back to the owning activity.
 */
final class Audio237725_MetadataResultListener implements MetadataFetchTask.ResultListener
{
   /**
    * Kept so that each callback can reach the activity's fields and its UI thread.
    */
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
   public final void onError(String url, int errorCode)
   {
      // Only codes -3 and -1 keep the url, overwriting any earlier one; every other code is
      // ignored.
      switch (errorCode)
      {
         case MetadataFetchTask.BAD_VALUES:
         case MetadataFetchTask.NOT_A_STATUS_PAGE:
            // only the most recent url is kept
            owner.lastBadHtml = url;
         break;
         default:
      }
      // Posted through runOnUiThread because the runnable changes dialogs; it runs after the
      // switch for every error code.
      owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
   }
}
