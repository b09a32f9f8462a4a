package com.talvalia.anna.All.fayrouz2018;

final class Audio239034$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Gives the same display as the track-info listener with null info, except that
        // updateTrackInfoView runs before the fields are set, not after.
        owner.removeDialog(3);
        Audio239034.clearTrackInfoFields(owner);
        Audio239034.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio239034.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio239034$18(Audio239034 audio239034, AudioItem audioitem)
    {
        owner = audio239034;
        item = audioitem;
    }

    final Audio239034 owner;
    final AudioItem item;
}
