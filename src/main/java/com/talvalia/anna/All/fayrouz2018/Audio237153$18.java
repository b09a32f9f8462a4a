/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the audio item's title and
 * description while artist, album, year and shoutcast stay blank.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237153$18 implements Runnable
{

	Audio237153$18(Audio237153 owner, AudioItem audioitem)
	{
		super();
		this.owner = owner;
		this.audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio237153.clearTrackInfoFields(owner);
		// The view is refreshed right after clearing, before the new title and description are
		// assigned.
		Audio237153.updateTrackInfoView(owner);
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Audio237153.prepareTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio237153 owner;
	final AudioItem audioItem;
}
