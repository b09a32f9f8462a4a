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
    public final void onTrackInfo(TrackInfo truckInfo)
    {
        owner.removeDialog(3); // loading progress dialog
        owner.removeTrackInfoRunnable();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (truckInfo != null)
        {
            owner.infoArtist = truckInfo.artist;
            owner.infoAlbum = truckInfo.album;
            owner.infoYear = truckInfo.year;
        }
        else 
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        } // end if truck info is null

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        // Every field the dialog reads is set before showDialog(2).
        owner.postTrackInfoDelayed();

        owner.showingTrackInfo = true;
        owner.stopTrackInfoLoader();
        owner.showDialog(2); // track info dialog
    }
}
