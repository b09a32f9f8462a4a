/*
 * Robolectric tests that drive the playback service through onStartCommand with action intents,
 * the way the screens start it. The player helper builds a service of the given class, gives it a
 * playlist read from resources with the chosen shuffle and repeat modes, and returns it unstarted.
 * The act helper sends one action, or ends the current track, idles the main looper so the
 * asynchronous prepare finishes, and returns the playlist's current index for the asserts. The
 * tests cover the soundboard's actions, next and previous order across the repeat and shuffle
 * modes, and the audio focus rules.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** SoundboardService takes its actions, and the rules of the playback service. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String SOUNDBOARD = "com.talvalia.anna.All.fayrouz2018.soundboard.action.";
    /**
     * The media info provider in player answers for any data source, so this URL is never fetched
     * from a server.
     */
    private static final String REMOTE = "http://127.0.0.1:8642/track1.mp3";
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void soundboardServiceTakesItsActions() {
        AudioService board = player(SoundboardService.class, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        act(board, SOUNDBOARD + "PLAY", 0);
        Notification notification = shadowOf(board).getLastForegroundNotification();
        assertEquals("Placeholder (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the first pause has taken effect, PAUSE_IF_PLAYING finds nothing playing and leaves
        // the state as it is.
        act(board, SOUNDBOARD + "PAUSE", 0);
        act(board, SOUNDBOARD + "PAUSE_IF_PLAYING", 0);
        assertTrue(board.isPaused());
        act(board, SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        assertTrue(board.isPlaying());

        act(board, SOUNDBOARD + "SKIP", 0);
        assertEquals("Remote Track", board.getCurrentItem().title);
        act(board, SOUNDBOARD + "REWIND", 0);
        assertEquals("Placeholder", board.getCurrentItem().title);
        // Play while playing starts the sound again.
        board.seekTo(5000);
        act(board, SOUNDBOARD + "PLAY", 0);
        assertTrue(board.getPosition() < 5000);

        // The URL action carries the address as the intent's data, not as an extra.
        board.onStartCommand(new Intent(SOUNDBOARD + "URL", Uri.parse(REMOTE)), 0, 1);
        assertEquals(REMOTE, board.getCurrentItem().uri);
        act(board, SOUNDBOARD + "STOP", 0);
        assertTrue(board.isStopped());
    }

    private AudioService player(Class<? extends AudioService> type, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        // Every source gets the same duration and a preparation delay of 0, so the prepared
        // listener runs as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.DECODED_DURATION_MS, 0));
        AudioService player = Robolectric.buildService(type).create().get();
        Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio237178_track_files,
                R.array.Audio237178_track_titles, R.array.Audio237178_track_descriptions,
                R.array.Audio237178_track_types).build();
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        playlist.shuffle();
        player.setPlaylist(playlist);
        return player;
    }

    private AudioService playing(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int index) {
        AudioService player = player(AudioService.class, shuffle, repeat);
        act(player, player.getPlayAction(), index);
        return player;
    }

    /** Starts the service with the action, and the index where it plays one; -1 for the track that ends. */
    private static int act(AudioService player, String action, int index) {
        if (action == null) {
            // A null action stands for a track that ends: the completion listener then advances
            // the playlist automatically or stops the service.
            shadowOf(player.mediaController.player).invokeCompletionListener();
        } else {
            player.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        }
        // Without this idle the service would still be Preparing when the asserts run.
        ShadowLooper.idleMainLooper();
        return player.getPlaylist().getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeatToTheEndOfTheList() {
        // Repeat off: next and previous stop at the ends, and the list stops after its last track.
        AudioService player = playing(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 3);
        // With repeat off, skipping from the last track, 3, finds no next track, so the index
        // stays 3 and the track plays on.
        assertEquals(3, act(player, player.getSkipAction(), 0));
        act(player, null, 0);
        assertTrue(player.isStopped());
        player = playing(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 0);
        assertEquals(0, act(player, player.getRewindAction(), 0));
        // From track 0 an ended track moves on to 1 and keeps playing, while rewind from 0 stays
        // at 0.
        assertEquals(1, act(player, null, 0));
        assertTrue(player.isPlaying());

        // Repeat all wraps around both ends; repeat one plays an ended track again, next moves on.
        player = playing(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 3);
        // Repeat all wraps forward from 3 to 0 when the track ends, and rewind from 0 wraps back
        // to 3.
        assertEquals(0, act(player, null, 0));
        assertEquals(3, act(player, player.getRewindAction(), 0));
        player = playing(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, 1);
        // An automatic advance under repeat one stays on track 1; a manual skip still moves to 2.
        assertEquals(1, act(player, null, 0));
        assertEquals(2, act(player, player.getSkipAction(), 0));

        // Shuffle: each track once, and previous goes back the same way.
        player = playing(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, 0);
        // A bit mask of the indices visited, starting with bit 0 for the first track; three skips
        // must set bits 1 to 3 as well, giving 15 (binary 1111), so no track comes twice.
        int seen = 1;
        for (int i = 0; i < 3; i++) {
            seen |= 1 << act(player, player.getSkipAction(), 0);
        }
        assertEquals(15, seen);
        int last = player.getPlaylist().getCurrentIndex();
        act(player, player.getRewindAction(), 0);
        // Rewinding and skipping again lands on the same track, so previous retraces the shuffled
        // order.
        assertEquals(last, act(player, player.getSkipAction(), 0));
    }

    @Test
    public void audioFocusLossPausesDuckingLowersTheVolumeAndStopGivesTheFocusBack() {
        AudioService player = playing(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener that the service's focus request registered, called here as the system
        // would call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer media = shadowOf(player.mediaController.player);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.isPlaying());
        assertEquals(AudioService.DUCK_VOLUME, media.getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, media.getLeftVolume(), 0);

        // A loss pauses until the focus comes back; the user's own pause stays.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(player.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        // A pause by the user clears autoPlay, so the focus gained next does not resume playback.
        act(player, player.getPauseAction(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPaused());

        // Stopping gives the focus back, and the next play takes it again.
        act(player, player.getStopAction(), 0);
        // Stopping gives back the same listener that took the focus.
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        act(player, player.getPlayAction(), 0);
        // Play after stop reaches the prepared listener, which requests the focus again.
        assertEquals(AudioService.AudioFocus.Focused, player.audioFocus);
    }
}
