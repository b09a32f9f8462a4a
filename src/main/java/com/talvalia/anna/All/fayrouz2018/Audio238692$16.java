/*
 * Receives the metadata fetch result for one audio item. On success it hands the item and the info
 * to the owner's showTrackInfo; on failure it queues the failure toast on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238692$16 implements MetadataFetchTask.ResultListener {
    final Audio238692 owner;
    final AudioItem item;

    /**
     * The item is kept so the result is shown against the item that started the fetch.
     */
    Audio238692$16(Audio238692 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Every error ends with the
        // failure toast.
        this.owner.runOnUiThread(new Audio238692$19(this.owner));
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                this.owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
