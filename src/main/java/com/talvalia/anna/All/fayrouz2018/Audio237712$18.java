package com.talvalia.anna.All.fayrouz2018;

final class Audio237712$18 implements Runnable {
	final Audio237712 this$0;
	final AudioItem val$item;

			Audio237712$18(
					Audio237712 this$0,
					AudioItem item) {
				this.this$0 = this$0;
				this.val$item = item;
			}

			@Override
			public final void run() {
				this$0.removeDialog(3);

				Audio237712.clearTrackInfoFields(this$0);
				Audio237712.updateTrackInfoView(this$0);
				this$0.trackInfoTitle = val$item.title;
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
				this$0.trackInfoShoutcast = "";
				this$0.trackInfoDescription = val$item.description;
				Audio237712.prepareTrackInfoView(this$0);
				this$0.showingTrackInfo = true;
				this$0.showDialog(2);
			}
		};
