/*
 * Runnable that opens dialog 2 for an AudioItem with no fetched track info, after closing dialog
 * 3; only the item's title and description are filled in.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237723$18 implements Runnable {
    final Audio237723 activity;
    final AudioItem item;

    Audio237723$18(Audio237723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio237723.clearTrackInfoFields(activity);
        // The view is updated here, before the fields below are set; prepareTrackInfoView then
        // runs after them.
        Audio237723.updateTrackInfoView(activity);
        // No track info returned, but at least we can show the description
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio237723.prepareTrackInfoView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
