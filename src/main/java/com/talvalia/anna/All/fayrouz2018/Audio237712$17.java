package com.talvalia.anna.All.fayrouz2018;

final class Audio237712$17 implements TrackInfoListener {
	final Audio237712 this$0;
	final AudioItem val$item;

				Audio237712$17(
					Audio237712 this$0,
					AudioItem item) {
					this.this$0 = this$0;
					this.val$item = item;
				}

				@Override
				public final void onTrackInfo(TrackInfo track) {
					// dialog 3 is the progress dialog, dialog 2 shows the track info
					this$0.removeDialog(3);

					Audio237712.clearTrackInfoFields(this$0);
					this$0.trackInfoTitle = val$item.title;
					// With no track, the fields are blanked so values from an earlier track do not
					// linger.
					if (track != null) {
						this$0.trackInfoArtist = track.artist;
						this$0.trackInfoAlbum = track.album;
						this$0.trackInfoYear = track.year;
					}
					else {
						this$0.trackInfoArtist = "";
						this$0.trackInfoAlbum = "";
						this$0.trackInfoYear = "";
					}
					// The live stream status is always cleared, whether or not a track was found.
					this$0.trackInfoShoutcast = "";
					this$0.trackInfoDescription = val$item.description;
					// The text is rebuilt before the dialog opens so the dialog shows the new
					// values.
					Audio237712.prepareTrackInfoView(this$0);
					this$0.showingTrackInfo = true;
					Audio237712.updateTrackInfoView(this$0);
					this$0.showDialog(2);
				}
			};
