/*
 * Binds one fetch to one item on the owner. The result goes to showTrackInfo with that item, and
 * every error ends by posting TrackInfoErrorToast to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes MetadataFetchTask results on to the owner for the given item.
 */
final class Audio238615_TrackInfoLoadListener implements MetadataFetchTask.ResultListener {
	final Audio238615 owner;
	final AudioItem item;
	
	Audio238615_TrackInfoLoadListener(Audio238615 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	/**
	 * Only codes -3 and -1 keep the url in owner.lastBadHtml. Other codes leave it unchanged.
	 */
	@Override
	public final void onError(String url, int errorCode) {
		//keep the url of the page that could not be parsed
		switch (errorCode) {
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
		// Posted for every error code, after any url is stored, so the toast comes after the
		// update.
		owner.runOnUiThread(new TrackInfoErrorToast(owner));
	}
}
