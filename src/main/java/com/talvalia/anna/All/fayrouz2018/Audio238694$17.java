/*
 * Fills the owner's track info fields from a TrackInfo callback and then shows dialog 2, after
 * first removing dialog 3.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238694$17
        implements TrackInfoListener
{
    final Audio238694 owner;
    final AudioItem item;

    Audio238694$17(Audio238694 paramAudio238694, AudioItem paramAudioItem)
    {
        owner = paramAudio238694;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        owner.removeDialog(3);
        Audio238694.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, album and year, while the
        // title and description still come from the item.
        if (paramTrackInfo != null)
        {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are filled and showingTrackInfo is set before showDialog, so the dialog opens
        // with the current values.
        Audio238694.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio238694.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
