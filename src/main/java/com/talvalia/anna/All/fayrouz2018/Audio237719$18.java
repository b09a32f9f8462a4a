/*
 * Shows track info for an item that has no fetched metadata: title and description come from the
 * item, and all other fields are blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237719$18 implements Runnable
{

    final Audio237719 owner;


    Audio237719$18(Audio237719 audio237719, AudioItem audioitem)
    {
        owner = audio237719;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio237719.clearTrackInfoFields(owner);
        // The view is refreshed right after clearing, before the new fields are set, and is not
        // refreshed again after them.
        Audio237719.updateTrackInfoView(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio237719.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
}
