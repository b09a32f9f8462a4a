/*
 * Routes the outcome of a metadata fetch for one audio item back to the owning screen: a result
 * goes to showTrackInfo, and an error schedules the failure notice on the UI thread.
 */
package com.talvalia.anna.All.fayrouz2018;

    final class Audio237136$16 implements MetadataFetchTask.ResultListener {

        final Audio237136                 outer;
        final AudioItem item;

        Audio237136$16(Audio237136 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackInfo2 trackinfo) {
            outer.showTrackInfo(item, trackinfo);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Scheduled before the switch, so the failure notice appears for every error code.
            outer.runOnUiThread(new Audio237136$19(outer));
            // Only codes -3 and -1 keep the url in lastBadHtml; any other code is
            // ignored.
            switch(errorCode) {
                case MetadataFetchTask.BAD_VALUES: 
                case MetadataFetchTask.NOT_A_STATUS_PAGE:
                outer.lastBadHtml = url;
                return;
            }

        }
    }
