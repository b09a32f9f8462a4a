/*
 * Shows the track info dialog for one item with only its title and description, every other field
 * set to empty.
 */
package com.talvalia.anna.All.fayrouz2018;

    final class Audio237136$18 implements Runnable {

        final Audio237136 outer;
        final AudioItem item;

        Audio237136$18(Audio237136 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audio237136.clearTrackInfoFields(outer);
            // Unlike Audio237136$17, this updates the view before the fields are set and before
            // showingTrackInfo becomes true.
            Audio237136.updateTrackInfoView(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio237136.prepareTrackInfoView(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
