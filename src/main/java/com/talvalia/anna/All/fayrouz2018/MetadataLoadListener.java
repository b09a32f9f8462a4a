package com.talvalia.anna.All.fayrouz2018;

final class MetadataLoadListener implements
		MetadataFetchTask.ResultListener {
	final Audio238604 activity;
	final AudioItem item;

	MetadataLoadListener(Audio238604 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only status codes -3 and -1 keep the url on the activity. Every failure ends
		// with the failure toast.
		switch (errorCode) {
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			activity.lastBadHtml = url;
			break;

		default:
			break;

		}
		activity.runOnUiThread(new TrackInfoUnavailableToast(activity));
	}
}
