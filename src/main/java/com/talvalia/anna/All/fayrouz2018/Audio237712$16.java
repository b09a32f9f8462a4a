package com.talvalia.anna.All.fayrouz2018;

final class Audio237712$16 implements MetadataFetchTask.ResultListener {
	final Audio237712 this$0;
	final AudioItem val$item;

			Audio237712$16(
					Audio237712 this$0,
					AudioItem item) {
				this.this$0 = this$0;
				this.val$item = item;
			}

			@Override
			public final void onResult(TrackInfo2 track) {
				this$0.showTrackInfo(val$item, track);
			}

			@Override
			public final void onError(String url, int errorCode) {
				switch (errorCode) {
					case MetadataFetchTask.BAD_VALUES:
					case MetadataFetchTask.NOT_A_STATUS_PAGE:
						this$0.lastBadHtml = url;
						break;
					default:
						break;
				}
				this$0.runOnUiThread(new Audio237712$19(this$0));
			}
		}
