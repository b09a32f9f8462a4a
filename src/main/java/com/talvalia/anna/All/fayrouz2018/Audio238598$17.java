/*
 * Fills the owner's track-info fields from a TrackInfo for one AudioItem, using empty strings for
 * artist, album and year when the info is null, then swaps dialog 3 for dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio238598$17
 implements TrackInfoListener
{

	final AudioItem item;

	Audio238598$17(Audio238598 paramAudio238598, AudioItem paramAudioItem)
	{
		owner = paramAudio238598;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		// Fields are cleared first, so nothing from an earlier item remains among the values not
		// set below.
		Audio238598.clearTrackInfoFields(owner);
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The view is prepared before showingTrackInfo is set and updated after it, so
		// updateTrackInfoView sees the flag as true.
		Audio238598.prepareTrackInfoView(owner);
		owner.showingTrackInfo = true;
		Audio238598.updateTrackInfoView(owner);
		owner.showDialog(2);
	}

	final Audio238598 owner;
}
