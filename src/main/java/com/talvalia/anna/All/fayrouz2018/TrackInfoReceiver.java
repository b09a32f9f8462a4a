/*
 * When a track-info lookup finishes, copies the item's title and description and the result's
 * artist, album and year into the owner, then closes the wait dialog and dialog 3 and shows dialog
 * 2.
 */
package com.talvalia.anna.All.fayrouz2018;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Audio238602 owner;
	final AudioItem item;

	TrackInfoReceiver(Audio238602 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(3);
		owner.dismissWaitDialog();
		owner.trackInfoTitle = item.title;

		if (ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoFormDefaults();
		owner.showingTrackInfo = true;
		owner.dismissBadHTMLDialog();

		owner.showDialog(2);
	}
}
