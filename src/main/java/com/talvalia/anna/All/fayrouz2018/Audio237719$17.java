/*
 * Fills the owner's track fields from an item and its fetched TrackInfo, then rebuilds the track
 * info view and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237719$17 implements TrackInfoListener {

    final Audio237719 owner;


    Audio237719$17(Audio237719 audio237719, AudioItem audioitem) {
        owner = audio237719;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio237719.clearTrackInfoFields(owner);
        owner.trackTitle = item.title;
        // A null trackinfo still opens the view, with artist, album and year set to empty strings
        // instead.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is always blank here, and title and description come only from the item, never
        // from the fetched info.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio237719.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio237719.updateTrackInfoView(owner);
        owner.showDialog(2);
    }


    final AudioItem item;
}
