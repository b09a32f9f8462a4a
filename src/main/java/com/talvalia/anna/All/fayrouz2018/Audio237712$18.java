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

				this$0.hideRefreshItem();
				this$0.refreshTrackInfoDisplay();
				this$0.infoTitle = val$item.title;
				this$0.infoArtist = "";
				this$0.infoAlbum = "";
				this$0.infoGenre = "";
				this$0.infoComment = "";
				this$0.infoDescription = val$item.description;
				this$0.updateTrackInfoText();
				this$0.showingTrackInfo = true;
				this$0.showDialog(2);
			}
		};
