package com.talvalia.anna.All.fayrouz2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. Screens bind to it to hand it their playlist and read its state, and start
 * it with its actions: play (the track at TRACK_INDEX), pause, stop, skip to the next track and
 * rewind to the previous one. It plays the playlist's tracks (assets, files and URLs) with one
 * MediaPlayer, goes on in the playlist's shuffle and repeat order when a track ends, and tells the
 * screens what it does by broadcasts. SoundboardService extends it through the hooks below.
 */
public class AudioService extends Service implements AudioFocusCallback {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The audio focus held: none, none but allowed to play on quietly, or the focus itself.
     */
    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    static final String EXTRA_TRACK_INDEX = "com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.talvalia.anna.All.fayrouz2018.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = "com.talvalia.anna.All.fayrouz2018.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE";
    static final String STATE_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR";

    /**
     * The volume while another app may be heard over this one.
     */
    static final float DUCK_VOLUME = 0.1f;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    PlaybackState state = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    // The current track's player; null while stopped.
    MediaControl mediaController;

    /**
     * Where the next track starts, in milliseconds. The screens set it back to 0 whenever they hand
     * over a playlist.
     */
    public int startIndex;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Set when a focus loss paused the player, so the focus coming back resumes it.
     */
    private boolean autoPlay;
    private String nowPlayingText = "";
    private String notificationText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getStopAction().equals(action)) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    //=========================================================================
    // Actions
    //=========================================================================

    /**
     * Plays the track at TRACK_INDEX, or the current one without it. The track already loaded goes
     * on where it is.
     */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());

        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            playlist.setCurrentIndex(index);

            if (state == PlaybackState.Stopped || !AudioItem.areSame(item, currentItem)) {
                playItem(item);
            } else if (state == PlaybackState.Paused) {
                resume();
            }
        }
    }

    /**
     * byUser is false for a pause that the audio focus going away made: it comes back with the
     * focus.
     */
    void pause(boolean byUser) {
        if (state == PlaybackState.Playing) {
            player.pause();
            autoPlay = !byUser;
            setPlaybackState(PlaybackState.Paused);
            stopForeground(getPauseType());
        }
    }

    /**
     * The next track in the playlist's order; nothing at the end of a list that doesn't repeat.
     */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * The previous track in the playlist's order; nothing at the start of a list that doesn't
     * repeat.
     */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    void stop() {
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            onStopHook();
            setPlaybackState(PlaybackState.Stopped);
        }
        abandonFocus();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Plays the URL that the intent carries as its data.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();

        if (url != null) {
            playItem(new AudioItem(url, "", url, AudioItem.Type.REMOTE));
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    public void seekTo(int millis) {
        if (hasTrack() && mediaController.supportsAction(MediaControl.Action.SEEK_TO)) {
            mediaController.seekTo(millis);
            onProgress(currentItem.uri, millis);
        }
    }

    //=========================================================================
    // The player
    //=========================================================================

    private void playItem(AudioItem item) {
        currentItem = item;
        autoPlay = false;

        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (startIndex > 0 && mediaController.supportsAction(MediaControl.Action.SEEK_TO)) {
                        mediaPlayer.seekTo(startIndex);
                    }
                    startIndex = 0;
                    resumeIfNeeded();
                    applyVolume();
                    mediaPlayer.start();
                    AudioService.this.onPrepared(mediaPlayer);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onCompletionHook();

                    if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                        playItem(playlist.getCurrentItem());
                    } else {
                        stop();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    failed();
                    return true;
                }
            });
        } else {
            player.reset();
            onResetHook();
        }

        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        sendBroadcast(broadcast(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));

        try {
            streaming = false;

            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A file path, or a URL that plays from the network unless the podcast player has it downloaded.
                File cached = new File(new AudioCacheMap().getName(item.uri));
                boolean fromCache = PodcastPreferences.getPlayerType(this) == PlayerType.PODCAST && cached.exists();
                streaming = item.isRemote() && !fromCache;
                player.setDataSource(fromCache ? cached.getPath() : item.uri);
            }
        } catch (IOException e) {
            failed();
            return;
        }

        mediaController = new MediaControl(player, item.type.isLiveStream());
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void resume() {
        autoPlay = false;
        resumeIfNeeded();
        applyVolume();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
    }

    private void failed() {
        String uri = currentItem != null ? currentItem.uri : "";
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        onMessage(getString(R.string.audio_error_playing, uri));
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaController = null;
            streaming = false;
            onReleaseHook();
        }
    }

    private void applyVolume() {
        if (player != null) {
            float volume = audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
            player.setVolume(volume, volume);
        }
    }

    /**
     * Takes the audio focus before playing, unless it is held already.
     */
    void resumeIfNeeded() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Gives the audio focus back once playback ends, so the next play takes it again.
     */
    void abandonFocus() {
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocusNoDuck;
    }

    @Override
    public void onFocusGained() {
        audioFocus = AudioFocus.Focused;
        applyVolume();

        if (autoPlay && state == PlaybackState.Paused) {
            resume();
        }
    }

    @Override
    public void setDucked(boolean canDuck) {
        if (canDuck) {
            audioFocus = AudioFocus.NoFocusCanDuck;
            applyVolume();
        } else {
            audioFocus = AudioFocus.NoFocusNoDuck;
            pause(false);
        }
    }

    //=========================================================================
    // Hooks
    //=========================================================================

    /**
     * The player is prepared and has started.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText());
        updateNotification();
    }

    /**
     * A message for the screens: why a track doesn't play.
     */
    protected void onMessage(String s) {
        sendBroadcast(broadcast(ERROR).putExtra(EXTRA_ERROR_MESSAGE, s));
    }

    /**
     * The track at the uri is now at the position (ms).
     */
    protected void onProgress(String s, long l) {
        sendBroadcast(broadcast(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) l));
    }

    protected void onCompletionHook() {
    }

    protected void onStopHook() {
    }

    protected void onReleaseHook() {
    }

    protected void onResetHook() {
    }

    public String getPlayAction() {
        return "com.talvalia.anna.All.fayrouz2018.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.talvalia.anna.All.fayrouz2018.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.talvalia.anna.All.fayrouz2018.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.talvalia.anna.All.fayrouz2018.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.talvalia.anna.All.fayrouz2018.audio.action.REWIND";
    }

    /**
     * The player type that the STATE_CHANGED broadcasts carry: 0 for the screens' player.
     */
    int getSourceType() {
        return 0;
    }

    /**
     * How a pause leaves the notification (the flags of stopForeground): 0 keeps it.
     */
    int getPauseType() {
        return 0;
    }

    //=========================================================================
    // State
    //=========================================================================

    void setPlaybackState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            playlist.playbackState = newState;
        }

        sendBroadcast(broadcast(STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, getSourceType())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        sendBroadcast(broadcast(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is loaded: playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The current track plays from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in the current track (ms), or -1 without one.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track (ms), or -1 without one.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
