/*
 * Fills the activity's track-info fields when track info arrives, then shows dialog 2. Title and
 * description always come from the AudioItem, while artist, album and year come from the
 * TrackInfo, or are blanked when it is null. The fields are set before prepareTrackInfoView and
 * updateTrackInfoView, so the view shows the new values.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238633$17 implements TrackInfoListener {
    final Audio238633 outer;
    final AudioItem item;
    Audio238633$17(Audio238633 audio238633, AudioItem audioItem) {
        outer = audio238633;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.talvalia.anna.All.fayrouz2018.TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio238633.clearTrackInfoFields(outer);
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio238633.prepareTrackInfoView(outer);
        outer.showingTrackInfo = true;
        Audio238633.updateTrackInfoView(outer);
        outer.showDialog(2);
    }
}
