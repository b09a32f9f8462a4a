/*
 * Runnable that opens dialog 2 on Audio239084 for an item shown by title and description only.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239084_ShowTrackInfoTask implements Runnable
{
    final Audio239084 owner;
    final AudioItem item;
    Audio239084_ShowTrackInfoTask(Audio239084 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void run()
    {
        // Shows the dialog with title and description only. The other fields are blanked so none
        // are left from an earlier track.
        owner.removeDialog(3); // loading progress dialog
        // removeTrackInfoRunnable and stopTrackInfoLoader both run before any info field is
        // written.
        owner.removeTrackInfoRunnable();
        owner.stopTrackInfoLoader();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // postTrackInfoDelayed is called once the six info fields are set and before
        // showingTrackInfo is raised.
        owner.postTrackInfoDelayed();

        owner.showingTrackInfo = true;
        owner.showDialog(2); // track info dialog
    }
}
