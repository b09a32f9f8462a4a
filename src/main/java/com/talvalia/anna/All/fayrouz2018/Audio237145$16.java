/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem and passes it to the owning
 * Audio237145. A result goes to showTrackInfo. An error first records the url for two codes, then
 * runs Audio237145$19 on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237145$16 implements MetadataFetchTask.ResultListener
{
	final Audio237145 audio;
	final AudioItem item;

	Audio237145$16(Audio237145 paramAudio, AudioItem paramItem)
	{
		this.audio = paramAudio;
		this.item = paramItem;
	}

	@Override
	public final void onResult(TrackInfo2 paramLoadResult)
	{
		this.audio.showTrackInfo(this.item, paramLoadResult);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only failure codes -3 and -1 store the url in lastBadHtml. Other codes are
		// ignored.
		switch (errorCode)
		{
			case MetadataFetchTask.BAD_VALUES:
			case MetadataFetchTask.NOT_A_STATUS_PAGE:
				this.audio.lastBadHtml = url;
		}
		this.audio.runOnUiThread(new Audio237145$19(this.audio));
	}
}
