package com.talvalia.anna.All.fayrouz2018;

final class MetadataLoadListener implements
		MetadataLoader.Listener {
	final Audio238604 activity;
	final AudioItem item;

	MetadataLoadListener(Audio238604 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadFailed(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the activity; other failures are
		// ignored.
		switch (statusCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;

		default:
			break;

		}
	}
}
