package com.talvalia.anna.All.fayrouz2018;

/*
 * Passes the metadata loaded for the item on to the owner, and keeps the
 * url of some errors
 */
final class Audio237721$16 implements com.talvalia.anna.All.fayrouz2018.MetadataFetchTask.ResultListener {
	final Audio237721 owner;
	final com.talvalia.anna.All.fayrouz2018.AudioItem item;
	Audio237721$16(Audio237721 _owner, com.talvalia.anna.All.fayrouz2018.AudioItem _item) {
		owner = _owner; item = _item;
	}
	@Override
	public final void onResult(TrackInfo2 loadResult) {
		owner.showTrackInfoOnUi(item, loadResult);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
			case MetadataFetchTask.BAD_VALUES:
			case MetadataFetchTask.NOT_A_STATUS_PAGE:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
		owner.runOnUiThread(new Audio237721$19(owner));
	}
}
