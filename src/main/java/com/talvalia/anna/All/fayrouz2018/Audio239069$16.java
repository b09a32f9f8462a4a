/*
 * Receives a metadata fetch result for one audio item: success hands it to showTrackInfo, and an
 * error removes dialog 3 and shows a toast via runOnUiThread.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio239069$16 implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio239069 audio;
    
    Audio239069$16(final Audio239069 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        final Audio239069 audio = this.audio;
        audio.runOnUiThread(new Audio239069$19(audio));
        // BAD_VALUES and NOT_A_STATUS_PAGE both record the failing URL in lastBadHtml and fall
        // through to the return; other codes record nothing.
        switch (errorCode) {
            case MetadataFetchTask.BAD_VALUES:
            case MetadataFetchTask.NOT_A_STATUS_PAGE: {
                audio.lastBadHtml = url;
            }
            default: {
                return;
            }
        }
    }
}
