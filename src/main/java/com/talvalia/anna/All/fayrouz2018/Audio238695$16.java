/*
 * Passes a fetched TrackInfo2 for one item to owner.onTrackInfoReady. On error it may record the
 * url in owner.lastBadHtml, then hands control to Audio238695$19.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238695$16 implements MetadataFetchTask.ResultListener {
		
		final com.talvalia.anna.All.fayrouz2018.Audio238695 owner;
final com.talvalia.anna.All.fayrouz2018.AudioItem item;

Audio238695$16(Audio238695 owner,AudioItem item) {
    
	this.owner = owner;
   this.item = item;
	
}
		@Override
		public final void onResult(TrackInfo2 trackInfo) {
			owner.onTrackInfoReady(item,trackInfo);
		}
		@Override
		public final void onError(String url, int errorCode) {
			// Only codes -3 and -1 keep the url in owner.lastBadHtml. Other codes leave the
			// previous value.
			switch (errorCode) {
				case MetadataFetchTask.BAD_VALUES:					
				case MetadataFetchTask.NOT_A_STATUS_PAGE:
					owner.lastBadHtml = url;
					break;
				default:
					break;
			}
			// runOnUiThread makes $19 remove dialog 3 and show its toast on the UI thread.
			owner.runOnUiThread(new Audio238695$19(owner));
		}

	}
