/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank, after removing dialog 3.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238694$18
        implements Runnable
{
    final Audio238694 owner;
    final AudioItem item;

   Audio238694$18(Audio238694 paramAudio238694, AudioItem paramAudioItem)
    {
        owner = paramAudio238694;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio238694.clearTrackInfoFields(owner);
        // Unlike the listener path, updateTrackInfoView runs here before the fields are filled.
        Audio238694.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238694.prepareTrackInfoView(owner);
        // showingTrackInfo is set just before showDialog, the same way as in the listener path.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
