/*
 * Receives a metadata fetch result for one audio item. A result is passed to the activity to
 * display; an error dismisses dialog 3 and shows a toast on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239080$16 implements MetadataFetchTask.ResultListener {

	final Audio239080 audio;
	final AudioItem item;

	Audio239080$16(Audio239080 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -1 and -3 record the url in lastBadHtml.
		switch (errorCode) {
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
		case MetadataFetchTask.BAD_VALUES:
			audio.lastBadHtml = url;
			break;
		}
		// Posted to the UI thread for every error code, not only the two that record the url.
		audio.runOnUiThread(new Audio239080$19(audio));
	}

}
