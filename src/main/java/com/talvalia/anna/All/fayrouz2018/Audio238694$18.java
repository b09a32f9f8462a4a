package com.talvalia.anna.All.fayrouz2018;

final class Audio238694$18
        implements Runnable
{
    final Audio238694 this$0;
    final AudioItem val$item;

   Audio238694$18(Audio238694 paramAudio238694, AudioItem paramAudioItem)
    {
        this$0 = paramAudio238694;
        val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Runs instead of the listener path: only title and description come from the item, and
        // the other fields are blanked.
        this$0.removeDialog(3);
        Audio238694.clearTrackInfoFields(this$0);
        // Unlike the listener path, updateTrackInfoView runs here before the fields are filled.
        Audio238694.updateTrackInfoView(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio238694.prepareTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
