/*
 * Track-info callback that closes dialog 3, fills the owner's track-info fields from the item and
 * the returned info, then refreshes the view and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238701$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio238701.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the
        // shoutcast field is cleared in both cases.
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
        Audio238701.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio238701.updateTrackInfoView(owner);
        owner.showDialog(2);
    }

    Audio238701$17(Audio238701 audio238701, AudioItem audioitem)
    {
        owner = audio238701;
        item = audioitem;
    }

    final Audio238701 owner;
    final AudioItem item;
}
