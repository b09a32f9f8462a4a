/*
 * Passes the result of a metadata fetch for one audio item back to its owner. A result is shown
 * for that item; an error records the url for two codes, then the failure runnable runs on the UI
 * thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239058$16 implements MetadataFetchTask.ResultListener {

	final Audio239058 owner;
	final AudioItem item;

	Audio239058$16(Audio239058 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {

		// Keep the url for the error codes that carry it
		switch (errorCode) {
			case MetadataFetchTask.BAD_VALUES:
			case MetadataFetchTask.NOT_A_STATUS_PAGE:
				owner.lastBadHtml = url;
			break;
		}
		// Every error code ends in the same failure message.
		owner.runOnUiThread(new Audio239058$19(owner));
	}
}
