/*
 * Runs on the owner to replace dialog 3, and any wait or bad-HTML dialog, with dialog 2 for a
 * single item.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Shows track info without a lookup: only the title and description come from the item, and every
 * other field is blank.
 */
final class Audio238602_ShowTrackInfoRunnable implements Runnable
{
	final Audio238602 owner;
	final AudioItem item;

	Audio238602_ShowTrackInfoRunnable(Audio238602 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// All three dialog dismissals come first, so no earlier dialog stays over dialog 2.
		owner.dismissWaitDialog();
		owner.dismissBadHTMLDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoFormDefaults();
		owner.showingTrackInfo = true;

		// The fields are set first, so dialog 2 opens with them.
		owner.showDialog(2);
	}
}
