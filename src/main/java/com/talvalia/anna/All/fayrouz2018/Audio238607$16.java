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
	public final void onResult(LoadResult lr) {

		owner.showTrackInfo(item, lr);

	}//onResult(LoadResult)


	@Override
	public final void onError(String html, int errorCode) {

		switch (errorCode) {
		// Only for codes -1 and -3 is the returned html kept on the owner. Other codes are
		// ignored.
		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}//switch(errorCode)

	}//onError(String, int)

}//Audio238607$16 class
