/*
 * Handles a finished lookup for one item on the owner. Dialog 3 is removed, and the fields are
 * cleared and then filled from the item and the result. The view is then prepared and updated, and
 * dialog 2 is shown.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238632_TrackInfoLoadedListener implements TrackInfoListener
{

    Audio238632_TrackInfoLoadedListener(Audio238632 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        owner.removeDialog(3);
        Audio238632.clearTrackInfoFields(owner);
        // The title comes from the item, whatever result holds.
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is always cleared.
        if(result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238632.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio238632.updateTrackInfoView(owner);
        // All track info fields are set before showDialog(2) is called.
        owner.showDialog(2);
    }

    /**
     * Both fields are final and set once in the constructor, before any callback can read them.
     */
    final Audio238632 owner;
    final AudioItem item;
}
