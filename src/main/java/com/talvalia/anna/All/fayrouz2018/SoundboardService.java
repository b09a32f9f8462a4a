/*
 * Soundboard playback service that adds intent-driven commands and notification updates on top of
 * AudioService. Intents reach onStartCommand, and each action string selects one of the inherited
 * playback operations. The getXAction methods return those same strings, so other components can
 * build matching intents. When the player finishes preparing, the state becomes Playing and the
 * notification is rewritten with the now-playing text plus a playing label. The inherited hooks
 * for messages, progress, completion, stop, release and reset are left empty here.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

// Audio service used by the soundboard
public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // For example, if the now-playing text is "Song", the notification reads "Song (" followed
        // by the playing label and ")".
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY tells the system not
        // to recreate the service after killing it unless more start intents are pending.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.talvalia.anna.All.fayrouz2018.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    protected final void onMessage(String s) {

    }

    @Override
    protected final void onProgress(String s, long l) {

    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when play is requested while already playing.
        if (state == PlaybackState.Playing && mediaController != null && mediaController.supportsAction(MediaControl.Action.SEEK_TO)) {
            mediaController.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final void resumeIfNeeded() {
        // Focus is requested only when it is not already held. If the request is refused,
        // audioFocus keeps its previous value and nothing else is resumed here.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(3)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    protected final void onCompletionHook() {

    }

    @Override
    protected final void onStopHook() {

    }

    @Override
    protected final void onReleaseHook() {

    }

    @Override
    protected final void onResetHook() {

    }

    @Override
    public final String getPlayAction() {
        return "com.talvalia.anna.All.fayrouz2018.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.talvalia.anna.All.fayrouz2018.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.talvalia.anna.All.fayrouz2018.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.talvalia.anna.All.fayrouz2018.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.talvalia.anna.All.fayrouz2018.soundboard.action.REWIND";
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getPauseType() {
        return 2;
    }
}
