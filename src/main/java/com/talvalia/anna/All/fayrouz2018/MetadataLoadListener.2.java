package com.talvalia.anna.All.fayrouz2018;

final class MetadataLoadListener implements com.talvalia.anna.All.fayrouz2018.MetadataLoader.LoadListener {
	final Audio239055 owner;
	final AudioItem item;

	MetadataLoadListener(Audio239055 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata loadResult) {
		owner.onMetadataLoaded(item, loadResult);

	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 store the string in owner.lastBadHtml. All other codes are ignored.
		switch (i) {
		case -3: 
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}

}
