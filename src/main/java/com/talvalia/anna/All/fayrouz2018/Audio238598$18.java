/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238598$18
 implements Runnable
{

	final AudioItem item;

	Audio238598$18(Audio238598 paramAudio238598, AudioItem paramAudioItem)
	{
		owner = paramAudio238598;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio238598.clearTrackInfoFields(owner);
		// Here the view is updated right after clearing, before the new values and the showing
		// flag are set.
		Audio238598.updateTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio238598.prepareTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio238598 owner;
}
