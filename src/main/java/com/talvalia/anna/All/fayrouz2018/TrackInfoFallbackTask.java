package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoFallbackTask
    implements Runnable
{

    TrackInfoFallbackTask(Audio238632 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio238632.access$5100(owner);
        Audio238632.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238632.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio238632 owner;
    final AudioItem item;
}
