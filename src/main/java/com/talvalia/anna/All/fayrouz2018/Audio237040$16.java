package com.talvalia.anna.All.fayrouz2018;

final class Audio237040$16 implements MetadataFetchTask.ResultListener {

	final AudioItem item;
	final Audio237040 owner;

	Audio237040$16(Audio237040 p_OWNER, AudioItem p_item) {

		this.owner = p_OWNER;
		this.item = p_item;
	}

	@Override
	public final void onResult(TrackInfo2 p_trackInfo2) {

		this.owner.showTrackInfo(this.item, p_trackInfo2);
	}

	@Override
	public final void onError(String url, int errorCode) {

		// Only error codes -3 and -1 keep the url on the owner; any other code is
		// ignored.
		switch (errorCode) {
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			this.owner.lastBadHtml = url;
			break;
		default:
			break;
		}
		this.owner.runOnUiThread(new Audio237040$19(this.owner));
	}
}
