/*
 * Requests and gives up audio focus for the music stream and turns focus changes into calls on an
 * AudioFocusCallback. Which of the callback's two methods is called depends on the kind of change
 * received.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHelper(Context ctx, AudioFocusCallback listener) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED; any other result from requestAudioFocus
     * gives false.
     */
    public final boolean requestFocus(int focusAction) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        focusAction);
    }

    /**
     * Gives the focus back, so this listener hears of no more changes.
     */
    public final void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public final void onAudioFocusChange(int focuschange) {
        // Permanent and transient loss both call setDucked(false), while a loss that allows
        // ducking calls setDucked(true); any other value is ignored.
        switch (focuschange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A null listener makes each case a no-op.
                if (listener != null) listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (listener != null) listener.setDucked(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (listener != null) listener.setDucked(true);
                break;
        }
    }
}
