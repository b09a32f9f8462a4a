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

					this$0.hideRefreshItem();
					this$0.infoTitle = val$item.title;
					// With no track, the fields are blanked so values from an earlier track do not
					// linger.
					if (track != null) {
						this$0.infoArtist = track.artist;
						this$0.infoAlbum = track.album;
						this$0.infoGenre = track.genre;
					}
					else {
						this$0.infoArtist = "";
						this$0.infoAlbum = "";
						this$0.infoGenre = "";
					}
					// The comment is always cleared, whether or not a track was found.
					this$0.infoComment = "";
					this$0.infoDescription = val$item.description;
					// The text is rebuilt before the dialog opens so the dialog shows the new
					// values.
					this$0.updateTrackInfoText();
					this$0.showingTrackInfo = true;
					this$0.refreshTrackInfoDisplay();
					this$0.showDialog(2);
				}
			};
