/*
 * Runnable that, when run, swaps dialog 3 on its owner for dialog 2 showing track info built from
 * the item alone. Title and description come from the item, and the artist, album, year and
 * shoutcast fields are set empty. prepareTrackInfoView runs after these assignments, so it sees
 * the fallback values before showingTrackInfo is raised.
 */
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
        Audio238632.clearTrackInfoFields(owner);
        Audio238632.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238632.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio238632 owner;
    final AudioItem item;
}
