package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	
	final Audio238592 owner;
	final AudioItem item;

    TrackInfoResultListener(Audio238592 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfoDialog(item, result);
	}

	/**
	 * Only codes -3 and -1 keep the url in owner.lastBadHtml. Every error ends with the
	 * failure toast.
	 */
	@Override
	public final void onError(String url, int errorCode) {
		switch(errorCode) {
		case MetadataFetchTask.BAD_VALUES:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;
		}
		owner.runOnUiThread(new Audio238592_TrackInfoFailedRunnable(owner));
	}
}
