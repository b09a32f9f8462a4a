/*
 * Fills the owner's track-info fields from the item's title and description plus the artist, album
 * and year of the fetched info, using empty strings when the info is null. It then swaps dialog 3
 * for dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239034$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio239034.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio239034.prepareTrackInfoView(owner);
        // The flag is set before updateTrackInfoView, so the view refresh sees that track info is
        // being shown.
        owner.showingTrackInfo = true;
        Audio239034.updateTrackInfoView(owner);
        owner.showDialog(2);
    }

    Audio239034$17(Audio239034 audio239034, AudioItem audioitem)
    {
        owner = audio239034;
        item = audioitem;
    }

    final Audio239034 owner;
    final AudioItem item;
}
