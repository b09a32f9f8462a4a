/*
 * Bridges a MetadataFetchTask for one AudioItem to Audio239055. Results go to showTrackInfo with
 * the item. Errors may keep the url, then post Audio239055_TrackInfoErrorRunnable through
 * runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239055_MetadataLoadListener implements MetadataFetchTask.ResultListener {
	final Audio239055 owner;
	final AudioItem item;

	Audio239055_MetadataLoadListener(Audio239055 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 loadResult) {
		owner.showTrackInfo(item, loadResult);

	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the url in owner.lastBadHtml. Every code shows the failure toast.
		switch (errorCode) {
		case MetadataFetchTask.BAD_VALUES: 
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;
		}
		// Posted after the switch, so codes that keep no url still reach the error runnable.
		owner.runOnUiThread(new Audio239055_TrackInfoErrorRunnable(owner));
	}

}
