/*
 * Forwards a metadata fetch's outcome to the activity, pairing it with the item captured at
 * construction.
 */
package com.talvalia.anna.All.fayrouz2018;

// Receives fetched track metadata for an item. 
final class Audio239027$16 implements MetadataFetchTask.ResultListener {
	final Audio239027 activity;
	final AudioItem item;
	
	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only these error codes keep their url. 
		switch (errorCode) {
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			activity.lastErrorHtml = url;
			break;
		default:
			break;
		}
		// Every error code ends here, including those that also record the url, so dialog 3 is
		// removed and a toast is shown through Audio239027$19, posted with runOnUiThread.
		activity.runOnUiThread(new Audio239027$19(activity));
	}
	
	Audio239027$16(final Audio239027 audio, final AudioItem anitem) {
		this.activity = audio;
		this.item = anitem;
	}
}
