/*
 * Handles a metadata fetch for one AudioItem: a result goes to the owner's track display; on
 * error, BAD_VALUES or NOT_A_STATUS_PAGE records the URL, then an error toast is posted to the UI
 * thread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237712$16 implements MetadataFetchTask.ResultListener {
	final Audio237712 owner;
	final AudioItem item;

			Audio237712$16(
					Audio237712 owner,
					AudioItem item) {
				this.owner = owner;
				this.item = item;
			}

			@Override
			public final void onResult(TrackInfo2 track) {
				owner.showTrackInfo(item, track);
			}

			@Override
			public final void onError(String url, int errorCode) {
				switch (errorCode) {
					case MetadataFetchTask.BAD_VALUES:
					case MetadataFetchTask.NOT_A_STATUS_PAGE:
						owner.lastBadHtml = url;
						break;
					default:
						break;
				}
				owner.runOnUiThread(new Audio237712$19(owner));
			}
		}
