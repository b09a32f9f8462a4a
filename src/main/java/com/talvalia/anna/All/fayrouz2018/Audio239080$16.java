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
	public final void onError(String error, int response)
	{
		// Only responses -1 and -3 record the error text in lastBadHtml.
		switch (response) {
		case -1:
		case -3:
			audio.lastBadHtml = error;
			break;
		}
		audio.runOnUiThread(new Audio239080$19(audio));
	}

}
