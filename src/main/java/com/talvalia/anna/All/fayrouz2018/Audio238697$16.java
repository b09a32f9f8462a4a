/*
 * Forwards the outcome of a MetadataFetchTask for one AudioItem to its owning activity: a result
 * goes straight to showTrackInfo, and an error closes dialog 3 and shows a toast on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238697$16 implements MetadataFetchTask.ResultListener {
    final Audio238697 owner;
    final AudioItem item;

    Audio238697$16(Audio238697 audio238697, AudioItem audioItem) {
        this.owner = audio238697;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 _ai) {
        this.owner.showTrackInfo(this.item, _ai);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // This is posted before the switch, so the dialog is closed and the toast shown for every
        // error code, including those the switch ignores.
        this.owner.runOnUiThread(new Audio238697$19(this.owner));
        // Only codes -3 and -1 keep the url on the owner; every other code is ignored.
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
