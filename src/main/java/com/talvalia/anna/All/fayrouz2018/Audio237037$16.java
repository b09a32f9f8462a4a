/*
 * Relays a metadata fetch for one audio item back to its owning activity. A result goes to
 * showTrackInfo with the item. An error may record the url in lastErrorHtml, then posts a
 * UI-thread Runnable that removes dialog 3 and shows a toast.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237037$16 implements MetadataFetchTask.ResultListener {

	final AudioItem item;
	final Audio237037 owner;

	Audio237037$16(Audio237037 p_OWNER, AudioItem p_item) {

		this.owner = p_OWNER;
		this.item = p_item;
	}

	@Override
	public final void onResult(TrackInfo2 p_trackInfo2) {

		this.owner.showTrackInfo(this.item, p_trackInfo2);
	}

	@Override
	public final void onError(String url, int errorCode) {

		// Only error codes -3 and -1 keep the url on the owner; other codes are ignored.
		switch (errorCode) {
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			this.owner.lastErrorHtml = url;
			break;
		default:
			break;
		}
		this.owner.runOnUiThread(new Audio237037$19(this.owner));
	}
}
