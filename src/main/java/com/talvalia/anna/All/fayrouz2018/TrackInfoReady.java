/*
 * Handles the track-info callback: it removes the owner's dialog 3 and track-info runnable, fills
 * the owner's info fields from the item and the received info, blanks the Shoutcast field, then
 * sets showingTrackInfo, stops the loader and opens dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoReady implements TrackInfoListener
{
    final Audio239084 owner;
    final AudioItem item;

    TrackInfoReady(Audio239084 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3); // loading progress dialog
        owner.removeTrackInfoRunnable();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of
        // nulls.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else 
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        } // end if track info is null

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        owner.postTrackInfoDelayed();

        owner.showingTrackInfo = true;
        owner.stopTrackInfoLoader();
        owner.showDialog(2); // track info dialog
    }
}
