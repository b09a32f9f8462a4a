package com.talvalia.anna.All.fayrouz2018;

/**
 * Passes a metadata fetch result for one item to the owner.
 */
final class Audio238607$16 implements MetadataFetchTask.ResultListener {
	final Audio238607 owner;

	final AudioItem item;

	Audio238607$16(Audio238607 owner, AudioItem item) {

		this.owner = owner;

		this.item = item;

	}//Audio238607$16(Audio238607, AudioItem)

	@Override
	public final void onResult(TrackInfo2 lr) {

		owner.showTrackInfo(item, lr);

	}//onResult(TrackInfo2)


	@Override
	public final void onError(String url, int errorCode) {

		switch (errorCode) {
		// Only for codes -1 and -3 is the url kept on the owner. Every error ends with
		// the failure toast.
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
		case MetadataFetchTask.BAD_VALUES:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}//switch(errorCode)
		owner.runOnUiThread(new Audio238607$19(owner));

	}//onError(String, int)

}//Audio238607$16 class
