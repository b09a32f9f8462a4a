package com.talvalia.anna.All.fayrouz2018;

final class Audio237712$17 implements TrackInfoListener {
	final Audio237712 owner;
	final AudioItem item;

				Audio237712$17(
					Audio237712 owner,
					AudioItem item) {
					this.owner = owner;
					this.item = item;
				}

				@Override
				public final void onTrackInfo(TrackInfo track) {
					// dialog 3 is the progress dialog, dialog 2 shows the track info
					owner.removeDialog(3);

					Audio237712.clearTrackInfoFields(owner);
					owner.trackInfoTitle = item.title;
					// With no track, the fields are blanked so values from an earlier track do not
					// linger.
					if (track != null) {
						owner.trackInfoArtist = track.artist;
						owner.trackInfoAlbum = track.album;
						owner.trackInfoYear = track.year;
					}
					else {
						owner.trackInfoArtist = "";
						owner.trackInfoAlbum = "";
						owner.trackInfoYear = "";
					}
					// The live stream status is always cleared, whether or not a track was found.
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					// The text is rebuilt before the dialog opens so the dialog shows the new
					// values.
					Audio237712.prepareTrackInfoView(owner);
					owner.showingTrackInfo = true;
					Audio237712.updateTrackInfoView(owner);
					owner.showDialog(2);
				}
			};
