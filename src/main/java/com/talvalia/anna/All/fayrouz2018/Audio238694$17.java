package com.talvalia.anna.All.fayrouz2018;

final class Audio238694$17
        implements TrackInfoListener
{
    final Audio238694 this$0;
    final AudioItem val$item;

    Audio238694$17(Audio238694 paramAudio238694, AudioItem paramAudioItem)
    {
        this$0 = paramAudio238694;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audio238694.clearTrackInfoFields(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year are set to empty strings rather than keeping
        // the previous values.
        if (paramTrackInfo != null)
        {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here; title and description come from the item, not from the track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio238694.prepareTrackInfoView(this$0);
        // Set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Audio238694.updateTrackInfoView(this$0);
        this$0.showDialog(2);
    }
}
