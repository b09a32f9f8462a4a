/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem and forwards it to the Audio237178
 * activity. A result goes to showTrackInfo, and any error posts Audio237178$19 to the UI thread,
 * which removes dialog 3 and shows a toast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237178$16 implements MetadataFetchTask.ResultListener {
	final Audio237178 activity;
	final AudioItem item;
	
	Audio237178$16(Audio237178 p_activity, AudioItem p_item) {
		activity = p_activity;
		item = p_item;
	}
	
	@Override
	public final void onResult(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only these two error codes keep the url. Other errors leave lastTrackInfoHtml
		// unchanged.
		if (errorCode == MetadataFetchTask.BAD_VALUES || errorCode == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			activity.lastTrackInfoHtml = url;
		}
		// Posted for every error code, whether or not the url was kept.
		activity.runOnUiThread(new Audio237178$19(activity));
	}
}
