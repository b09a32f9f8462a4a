/*
 * Connects a metadata fetch for one item to the owner. Results go to showTrackInfo with that item.
 * An error may record the failing url, and then the failure runnable is posted to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238600_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio238600 owner;
    final AudioItem item;

    Audio238600_TrackInfoResultListener(Audio238600 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only the codes -3 and -1 store the url in owner.lastBadHtml. Every error ends with
        // the failure toast.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                owner.lastBadHtml = url;
                break;
        }
        // Posted rather than run directly, because the runnable changes a dialog and shows a
        // toast.
        owner.runOnUiThread(new Audio238600_TrackInfoErrorRunnable(owner));
    }
}
