/*
 * Receives the result of a metadata fetch for one AudioItem. A result is passed with the item to
 * the owner's showTrackInfo, and any error posts Audio237147$19 to the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237147$16 implements MetadataFetchTask.ResultListener {

    final Audio237147 owner; final AudioItem item;


    Audio237147$16(Audio237147 owner, AudioItem item) { super(); this.owner = owner;
        this.item = item; }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.owner.showTrackInfo(this.item, result);

    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -3 and -1 keep the url on the owner. Every other code is ignored.
        switch(errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                owner.lastBadHtml = url;
            default:
        }
        // This runs for every error code once the switch is done.
        owner.runOnUiThread(new Audio237147$19(owner));

    }
}
