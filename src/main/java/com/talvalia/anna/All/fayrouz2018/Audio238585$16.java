/*
 * Handles the result of a metadata fetch for one track: success passes the TrackInfo2 to
 * owner.showTrackInfo together with the track, and every error ends on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238585$16 implements MetadataFetchTask.ResultListener {

	    private final Audio238585 owner;
		private final AudioItem track;

		Audio238585$16(Audio238585 owner, AudioItem item) {
	        this.owner = owner;
			this.track = item;
	    }

	    @Override
	    public final void onResult(TrackInfo2 result) {
	    	this.owner.showTrackInfo(this.track, result);
	    }

	    /**
	     * For codes -3 and -1 the url is kept in owner.lastBadHtml; other codes are
	     * dropped without notice.
	     */
	    @Override
	    public final void onError(String url, int errorCode) {
	    	switch (errorCode) {
	    	case MetadataFetchTask.BAD_VALUES:
	    	case MetadataFetchTask.NOT_A_STATUS_PAGE:
				this.owner.lastBadHtml = url;
				break;
	    	default:
	    		break;
	    	}
	    	// Runs for every error code, so each failure closes dialog 3 and shows a toast through
	    	// Audio238585$19.
	    	this.owner.runOnUiThread(new Audio238585$19(this.owner));
	    }

}
