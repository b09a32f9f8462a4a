/*
 * Listener that, when track info arrives, removes dialog 3, then fills the owner's track-info
 * fields from the audio item and the result and shows dialog 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237153$17 implements TrackInfoListener
{

	Audio237153$17(Audio237153 owner, AudioItem audioitem)
	{
		super();
		this.owner = owner;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfoObj)
	{
		owner.removeDialog(3);
		Audio237153.clearTrackInfoFields(owner);
		owner.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still shows
		// the item's title and description.
		if (trackinfoObj != null)
		{
			owner.trackInfoArtist = trackinfoObj.artist;
			owner.trackInfoAlbum = trackinfoObj.album;
			owner.trackInfoYear = trackinfoObj.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Audio237153.prepareTrackInfoView(owner);
		owner.showingTrackInfo = true;
		Audio237153.updateTrackInfoView(owner);
		owner.showDialog(2);
	}

	final Audio237153 owner;
	final AudioItem audioItem;
}
