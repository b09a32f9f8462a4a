/*
 * Runnable that opens dialog 2 showing only the item's title and description, with artist, album,
 * year and shoutcast blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238701$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio238701.clearTrackInfoFields(owner);
        // The view is refreshed right after clearing and before the fields are set, and it is not
        // refreshed again afterwards.
        Audio238701.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238701.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio238701$18(Audio238701 audio238701, AudioItem audioitem)
    {
        owner = audio238701;
        item = audioitem;
    }

    final Audio238701 owner;
    final AudioItem item;
}
