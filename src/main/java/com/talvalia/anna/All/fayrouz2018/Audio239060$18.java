package com.talvalia.anna.All.fayrouz2018;

/**
 * Displays current item info as a fallback when fetching track info fails.
 */
final class Audio239060$18 implements Runnable {

    final Audio239060           owner;
    final AudioItem             item;

    Audio239060$18(Audio239060 p1, AudioItem p2)
    {
        owner = p1;
        item = p2;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Audio239060.clearTrackInfoFields(owner);

		// Sets the same fields as the null-info case in $17, but updateTrackInfoView runs before the
		// fields are assigned instead of after.
		Audio239060.updateTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio239060.prepareTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }

}
