/*
 * Receives a lookup outcome for one AudioItem on Audio239085. onResult hands the item and result
 * to onGotTrackInfo, and onError records the url for two codes and does nothing else.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239085_TrackInfoResultListener implements ResultListener {
	final Audio239085 owner;
	final AudioItem item;

	Audio239085_TrackInfoResultListener(Audio239085 parent, AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.onGotTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url, as lastBadHtml. Every other error code is
		// ignored.
		switch (errorCode) {
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE: {
			owner.lastBadHtml = url;
			break;
		}
		}
	}
}
