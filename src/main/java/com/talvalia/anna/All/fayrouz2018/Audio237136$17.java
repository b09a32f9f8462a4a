/*
 * Fills the owning screen's track info fields from a TrackInfo callback and opens dialog 2: dialog
 * 3 is removed, the fields are cleared, the item supplies the title and description, and the
 * callback supplies artist, album and year.
 */
package com.talvalia.anna.All.fayrouz2018;

    final class Audio237136$17 implements TrackInfoListener {

        final Audio237136 outer;
        final AudioItem item;

        Audio237136$17(Audio237136 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(3);
            Audio237136.clearTrackInfoFields(outer);
            outer.trackInfoTitle = item.title;
            if (trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio237136.prepareTrackInfoView(outer);
            outer.showingTrackInfo = true;
            Audio237136.updateTrackInfoView(outer);
            outer.showDialog(2);
        }
    }
