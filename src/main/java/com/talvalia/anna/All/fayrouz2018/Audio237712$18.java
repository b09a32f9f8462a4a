/*
 * Shows the track-info dialog (2) with no fetched metadata: removes the progress dialog (3),
 * resets the fields, fills title and description from the item and blanks artist, album, year and
 * stream status.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237712$18 implements Runnable {
	final Audio237712 owner;
	final AudioItem item;

			Audio237712$18(
					Audio237712 owner,
					AudioItem item) {
				this.owner = owner;
				this.item = item;
			}

			@Override
			public final void run() {
				owner.removeDialog(3);

				Audio237712.clearTrackInfoFields(owner);
				Audio237712.updateTrackInfoView(owner);
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				Audio237712.prepareTrackInfoView(owner);
				owner.showingTrackInfo = true;
				owner.showDialog(2);
			}
		};
