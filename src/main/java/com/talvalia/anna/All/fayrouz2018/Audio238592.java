package com.talvalia.anna.All.fayrouz2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player controls and as the item-click and context-menu
 * listener of the playlist adapter; refreshAdapter passes this activity to the adapter constructor
 * three times, and the adapter's callbacks land in onItemClick and onCreateContextMenu.
 */
public class Audio238592 extends AndromoActivity implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /** This helps us navigate to parent activities */
    private static AndromoActivity.NavigationHelper parentChecker =
        new AndromoActivity.NavigationHelper();

    /** The color from the toolbar image, used for the inner controls */
    private int toolbarColor;

    /** Status text associated with audio playback */
    private String statusText;

    /** Playlist-related broadcast receiver to handle playlist notifications */
    private PlaylistManagerReceiver playlistReceiver;

    /** Ringtone-related broadcast receiver to handle ringtone announcements */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The AsyncTask that verifies the cache */
    private CacheSyncTask metadataTask;

    /**
     * Class to handle messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart only for the podcast player type. LOADED starts a cache check and
         * ERROR shows the message. Any other registered action plays the track named by FROM_URI
         * when the intent carries AUTOPLAY true and a list exists. Whatever the action, the
         * adapter then receives the cache service again, so the rows redraw from the latest cache
         * state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                metadataTask = new CacheSyncTask();
                // The field holds only the newest task; onStop cancels whichever task it holds at
                // that point.
                metadataTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter is null until refreshAdapter has run, for example while the playlist
            // manager is still loading the list.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /** Handles announcements from the SetRingtoneService; they are not acted on. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles notifications about the saved playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handle broadcasts from the playlist manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the list the manager left in its
            // static slot. A load that finds no usable list falls back to expanding from resources
            // on PLAYLIST_NOT_LOADED. The expand branch and an ERROR_EXPANDING error both stop the
            // refresh animation.
            if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, so isSameAs compares
                // the service's list with the old list. It is true when the service has no list or
                // still holds the one this screen showed, and in that case the new list is handed
                // over below. It stays false while no service is bound, which keeps the later
                // audioService calls from running on null.
                boolean resetAudioService = false;
                if (audioService != null) {
                    resetAudioService = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                // The user's current modes, read from preferences first, are pushed onto the
                // loaded list, replacing whatever modes came with it.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager hands the list over through a static field rather than through the
                // intent; a null result leaves the current list and adapter untouched.
                Playlist newPlaylist = Audio238592_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The new list gets the service's current index and playback state before the
                    // adapter is given it, so the first redraw already reflects what the service
                    // is doing.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back through the manager's SAVE action,
                    // with the modes applied above.
                    savePlaylist();

                    // Reached only with a bound service, since resetAudioService is set only when
                    // audioService is non-null; start index 0 goes over with the list.
                    if (resetAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is rebound after the swap because isPlayingThisPlaylist now
                    // compares against the new list, which can enable or disable the bar.
                    bindSeekBar();

                    // A paused service gets the blinking time restarted, matching what the Paused
                    // state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is built from the resource arrays
                // instead; the outcome is handled by the PLAYLIST_EXPANDED and ERROR branches
                // below.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding, and without
                // rebinding the seek bar or restarting the blinker.
                boolean resetAudioService = false;
                if (audioService != null) {
                    resetAudioService = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio238592_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resetAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no list came back, so the animation that expandPlaylist started
                // does not keep going.
                stopRefreshAnimation();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything here, by
                    // ending the refresh animation; other statuses, and a missing status extra,
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcast messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the audio service's state, position, now-playing text and error broadcasts, but
         * only while the service holds this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while the service plays some other list, so playback of that
            // list leaves this screen's seek bar, buttons and title alone.
            if (isPlayingThisPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold a PlaybackState name; a missing extra
                    // makes it throw NullPointerException and an unknown name
                    // IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Playing:
                            // bindSeekBar reads the new duration and position from the service and
                            // restarts the once-per-second progress updates.
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            // The blinker may have left the time view invisible mid-blink, so it
                            // is stopped and the view forced visible; the same pair appears in the
                            // Preparing and Stopped cases.
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // A new track is loading: the title comes from the service straight away,
                        // and the position resets to 0 and 0:00 before any position broadcast
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Paused shows the play button and starts the blinker, which toggles the
                        // current-time view on each tick until a later Playing, Preparing or
                        // Stopped state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        case Stopped:
                            // onStop clears the seekBar field, so it is looked up again here
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the title unless it already shows the "no track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so the list reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position uses the same units as the seek bar maximum, which bindSeekBar
                    // takes from getDuration; TimeFormatter turns it into the time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String npText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is blanked when the service is stopped and the title is not
                    // already the no-track text; for example, a stopped service sending a track
                    // name while the title still shows that name gives an empty title. Null or
                    // empty text becomes the no-track string.
                    if (npText != null && npText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            npText = "";
                        }
                    }
                    else {
                        // Set missing text to "no track"
                        npText = getString(R.string.no_track);
                    }
                    setTrackTitle(npText);
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    // A null message leaves the current title in place.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runnable to update the UI when playing is proceeding.
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once per second while it plays and mirrors the position into the seek
        // bar and time text; a position of -1 is shown as 0:00. Each run posts the next one only
        // while isPlaying is true, so the loop ends by itself when playback stops or pauses, and
        // bindSeekBar starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedule while the service is still playing.
                    if (audioService.isPlaying()) {
                        // If onStop has cleared the seekBar field before the next run, that run
                        // skips the update and does not post again, which ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The default placeholder text name. Set in onCreate() and
     * kept here so we can re-use it in various places in the code.
     */
    int defaultPlaceholder = -1;

    /**
     * Set if there is a pending action to be carried out once
     * the needed permission has been granted.
     */
    private int pendingAction = -1;

    /**
     * Set if there is a track number for which an action is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Whether to stream podcasts or download them and play
     * the local copy. Set by PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Maintain a single toast so we don't queue up toasts.
     */
    private Toast toast = null;

    /** The bright color used by the toolbar controls etc. */
    private int primaryColor = -536870913;

    /** The normal color used by the toolbar controls etc. */
    private int secondaryColor = -536870913;

    /** Make sure we don't receive the bind callback twice. */
    private boolean serviceBound = false;
    /**
     * Set when the cache service connection comes up and cleared on disconnect or in onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;

    /** Whether a bind request is pending. */
    private boolean bindRequested = false;

    /** Whether we allow setting the ringtone to play */
    private boolean ringtoneAllowed = true;

    /** Whether we allow setting a notification sound */
    private boolean notificationAllowed = true;

    /** Whether we allow setting an alarm sound */
    private boolean alarmAllowed = true;

    /** Whether we allow the user to share an item */
    private boolean shareAllowed = true;

    /** Whether to include a Share action in the menu */
    private boolean showShareAction = true;

    /** Whether the current time view is shown on the next blink */
    private boolean titleVisible = false;

    /** Handler used to run work on the UI thread */
    private final Handler uiHandler = new Handler();

    /** The rotation of the display when the activity was created */
    private int displayRotation = -1;

    /** Cleared when the cache service disconnects */
    private Cache trackInfoLoader;

    /** The last current track item for which we asked for info */
    AudioItem pendingTrackItem;

    /** The task handling the pending track info request */
    Loadable pendingTask;

    /**
     * Track info is not requested again for this URL.
     */
    volatile String lastBadHtml;

    /**
     * Whether this playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Whether to play the first track once the playlist and service are ready.
     */
    private boolean needsRefresh;

    /**
     * The view that displays the song's title.
     */
    private TextView trackTitleView;

    /**
     * The view that displays the current seek time.
     */
    private TextView currentTimeView;

    /**
     * The view that displays the song's total time.
     */
    private TextView totalTimeView;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * The play button in the controls area.
     */
    private ImageButton playButton;

    /**
     * The pause button in the controls area.
     */
    private ImageButton pauseButton;

    /**
     * The recycler view that displays the audio list.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /** The list of audio items. */
    private Playlist playlist;

    /** The audio service */
    private AudioService audioService;

    /** The audio cache service */
    private AudioCacheService audioCacheService;

    /** The audio service broadcast receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The audio cache service broadcast receiver. */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Whether to start the refresh animation once the refresh
     * menu item becomes available. Saved when instance state is saved.
     */
    private boolean progressWhenReady;

    /**
     * Whether the refresh menu item is shown.
     */
    private boolean needRefreshAction;

    /**
     * Lets us stop and start the refresh animation on the
     * menu items.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether we are retaining an instance of this class
     * for a configuration change.
     */
    private boolean retainingInstance;

    /** Whether we're currently showing the track info popup */
    boolean showingTrackInfo;

    /** The view in the track info dialog */
    private View trackInfoView;

    /** The scroll position of the track info dialog */
    int trackInfoScrollY;

    /** The title of the item for which we're showing track info. */
    String trackInfoTitle;

    /** The album of the item for which we're showing track info. */
    String trackInfoAlbum;

    /** The description of the item for which we're showing track info. */
    String trackInfoDescription;

    /** The artist of the item for which we're showing track info. */
    String trackInfoArtist;

    /** The year of the item for which we're showing track info. */
    String trackInfoYear;

    /** The stream server details of the item for which we're showing track info. */
    String trackInfoShoutcast;

    /**
     * Returns an event name for use in analytics.
     *
     * @return a String containing the analytics event name
     */
    private static String analyticsEventName() {
        // Lower-cases the fixed type word and appends the suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callback to handle service binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder carries a reference to the service object, read once here. The seek bar and
        // blinker are brought in line with the service's state before the two playlists are
        // compared.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            bindSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: a service with no list or an empty list gets this one; a service
                // holding the same list has its instance adopted; a service on a different list
                // keeps it, and isPlayingThisPlaylist then stays false, so this screen's receivers
                // ignore its broadcasts.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no usable playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // needsRefresh defers starting the first track until both a list and a service
                // exist; it is cleared so the first track starts only once.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // The icons come from the stored preferences, so they are right whichever list the
            // service ended up with.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService field keeps its reference until
        // onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Callback to handle cache service binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Asks the cache service to load its saved state from the named file; the LOADED
        // broadcast, handled by AudioCacheServiceReceiver, starts CacheSyncTask.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio238592_cache.dat");
        }

        // Clearing the bound flag lets the next onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Blinks the position time while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view according to titleVisible and then flips
        // it, so two ticks make one blink. With no view yet the tick does nothing and the flag is
        // not flipped.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Set a specific track as ringtone, notification or alarm sound,
     * asking for storage permission first when needed.
     *
     * @param action 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param index the index of the track to use.
     */
    private void setTrackAsSound(int action, final int index) {
        // The action and index are stored before any permission check because the answer arrives
        // later, in onRequestPermissionsResult or a dialog listener, which read them back from
        // these fields. The action number doubles as the permission request code, so codes 1, 2
        // and 3 map back to ringtone, notification and alarm.
        pendingAction = action;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Write-settings access has already been checked by both callers, onContextItemSelected
        // and onActivityResult; this step handles storage access.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // If the user denied it before, explain why we need it. Otherwise just ask.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Abandon the pending action
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;

                            // Positive asks the system, passing pendingAction as the request code;
                            // the fields stay set for onRequestPermissionsResult to use.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio238592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;

                            default:
                                // Abandon the pending action
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Abandon the pending action
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // No explanation is needed, so the system prompt is shown directly, with the
                // action as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else {
            // We already have the permission.
            switch (action) {
                // Permission is already held: 1, 2 and 3 map to the ringtone, notification and
                // alarm types, so setTrackAsSound(2, 5) calls setAsRingtone(5, TYPE_NOTIFICATION).
                // Any other action does nothing.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished either way, so the pending fields go back to -1.
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request that the playlist manager load the playlist file.
     *
     * @param maxAge the maximum acceptable age of the cached file, in milliseconds.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Sends the manager a LOAD request naming the playlist file and the oldest saved copy it
        // may accept. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.LOAD", null, this, Audio238592_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238592_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog.
     *
     * @param item the track item whose info we want to show.
     * @param info the track metadata read from the server before calling this method.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // The request is finished, so the pending task and item are cleared first. The rest is
        // posted to uiHandler, created with the activity on the UI thread, so this method can be
        // called from whichever thread delivers the result.
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog 3 is removed, not just dismissed, so the next track-info
                    // request builds a fresh one and its onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    // The result is compared by identity with the shared empty result; that or
                    // null gives a title-only dialog with no stream details.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Append the stream title, if any, to the item title
                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song title goes below the item title after a
                            // blank line: item Morning and song Tune give Morning, an empty line,
                            // then Tune.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String prefix;
                        // A non-zero status counts as online.
                        if (info.status != 0) {
                            prefix = getString(R.string.metadata_status_online);
                        }
                        else {
                            prefix = getString(R.string.metadata_status_offline);
                        }
                        String mlCurrent = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String mlPeak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String mlMax = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String brRate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines in all, status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        prefix = prefix + lineSeparator + mlCurrent + lineSeparator + mlPeak + lineSeparator + mlMax + lineSeparator + brRate;

                        trackInfoShoutcast = prefix;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    //Set empty album, artist and year
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The fields are filled before showDialog(2) because onPrepareDialog copies
                    // them into the views; the scroll position restarts at the top for a new item.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // While this flag is set, onSaveInstanceState keeps the scroll position, and
                    // onCreate passes a max age of 0 instead of a day when it loads the playlist
                    // after a restore.
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the corresponding playlist preference and update the
     * shuffle mode icon.
     *
     * @param mode the desired shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Turning shuffle on reorders this list; turning it off only records the mode on the list
        // and leaves the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the same mode. It is shuffled only when hasSameOrder says its
        // order differs from ours, so a service list that already matches ours after the shuffle
        // above keeps that order.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsOurs = false;
                if (playlist != null) {
                    sameAsOurs = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameAsOurs) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The mode is stored under PLAYLIST_MODE by enum name with a synchronous commit, and
        // getShuffleMode reads it from the same file; because the name is stored, renaming a
        // ShuffleMode constant makes the stored value fail in valueOf.
        SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Get and return the corresponding shuffle mode preference.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences win: with SEQUENTIAL as the default a missing key still yields a mode, so
        // the playlist and service fallbacks below are reached only when getSharedPreferences
        // returns null. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleModePreference = null;
        SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleModePreference = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleModePreference == null) {
            if (playlist != null) {
                shuffleModePreference = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleModePreference = audioService.getShuffleMode();
            }
            else {
                shuffleModePreference = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModePreference;
    }

    /**
     * Update the shuffle indicator to represent the passed shuffle mode.
     *
     * @param mode the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps whatever drawable the button has and tints it with the bright color;
        // SEQUENTIAL and any other mode reset the shuffle drawable and tint it with the normal
        // color.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the corresponding playlist preference and update the
     * repeat mode icon.
     *
     * @param mode the desired repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Unlike shuffle, the service is told through setRepeatMode rather than by editing its
        // list, and nothing is reordered.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Stored under REPEAT_MODE by enum name with a synchronous commit; getRepeatMode and
        // onPrepareOptionsMenu read it back.
        SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Get and return the corresponding repeat mode preference.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode: preferences first with OFF as default, then the list,
        // then the service, then OFF.
        Playlist.RepeatMode repeatModePreference = null;
        SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatModePreference = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatModePreference == null) {
            if (playlist != null) {
                repeatModePreference = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatModePreference = audioService.getRepeatMode();
            }
            else {
                repeatModePreference = Playlist.RepeatMode.OFF;
            }
        }
        return repeatModePreference;
    }

    /**
     * Update the repeat indicator to represent the passed repeat mode.
     *
     * @param mode the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one drawable with the bright tint; ALL_TRACKS uses the
        // plain repeat drawable with the bright tint; OFF and any other mode use the plain
        // drawable with the normal tint.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
   }

    /**
     * Shows a dialog with the passed message, button listener and cancel listener.
     *
     * @param message the message to show
     * @param listener the listener for the dialog buttons
     * @param cancelListener the listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Callers' listeners treat BUTTON_POSITIVE as consent and any other button value, or a
        // cancel, as a refusal that clears the pending action.
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(listener)
            .b(listener)
            .a(cancelListener)
            .b().show();
    }

    /**
     * Updates the player control buttons (play and pause).
     *
     * @param playing true if playing, false if not playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this list;
        // playing true while the service plays another list still shows play. Both buttons are
        // looked up on first use and kept in their fields.
        boolean playOrPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playOrPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playOrPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user to grant the permission to write system settings.
     */
    private void requestWriteSettingsThenSave(int action, final int index) {
        // Stores the action and index as setTrackAsSound does, then asks the user before opening
        // the system screen that grants write-settings access to this package. That screen returns
        // to onActivityResult with request code 50, which checks canWriteSettings again and, if
        // granted, replays setTrackAsSound with the stored values, which may in turn ask for
        // storage access.
        String message;
        pendingAction = action;
        pendingTrackIndex = index;

        message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Abandon the pending action
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant write settings to the application
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Abandon the pending action
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Abandon the pending action
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Shows the passed string in the total time view.
     *
     * @param totalTimeString the string to display as the total time.
     */
    private void setTotalTimeText(String totalTimeString) {
        // The view is looked up once and cached; with no such view in the layout the text is
        // dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Set the text views etc. to the bright color and set some
     * other widgets to the normal color.
     *
     * @param paletteColor the color to use, or -1 to take it from the toolbar theme.
     */
    private void applyColorTheme(int paletteColor) {
        // -1 selects the toolbar theme's text color and any other value becomes the bright color
        // directly, so a palette color equal to -1, which as an ARGB int is opaque white, also
        // takes the theme path. With no toolbar theme set, the bright color keeps its previous
        // value.
        if (paletteColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = paletteColor;
        }
        // The normal color starts equal to the bright one and is replaced by the theme's secondary
        // text color, derived from the bright color, when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, the title and both time views get the bright color; the
        // shuffle and repeat indicators get the normal color, and later mode changes retint them
        // through updateShuffleIcon and updateRepeatIcon.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * Ask the SetRingtoneService to set the passed track as a ringtone,
     * notification sound or alarm sound.
     *
     * @param index the index of the track to use.
     * @param type the RingtoneManager type.
     */
    private void setAsRingtone(int index, final int type) {
        // The checks run in this order, each failing one showing its own toast: external storage
        // mounted, a playlist, a valid index with an item, not a live stream, and, for the
        // ringtone type only, a device with telephony. The work itself happens in
        // SetRingtoneService, which gets the item, the playlist folder and the RingtoneManager
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeLabel names the sound type in the message; it throws for any type
                        // other than the three RingtoneManager types used in this class.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the passed string in the current time view.
     *
     * @param currentTimeString the string to display as the current time.
     */
    private void setCurrentTimeText(String currentTimeString) {
        // The blinker and the state handlers work through this same field, so it is cached after
        // the first lookup; a missing view drops the text.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Hand our playlist to the audio service and start the
     * indicated track.
     *
     * @param index the index of the track to play.
     */
    private void playTrackAt(int index) {
        // The list's current index is set first, even when nothing else happens because the
        // adapter or service is missing. The item is checked through the adapter, so an index the
        // adapter cannot resolve starts nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            // The whole list goes to the service, and the track is chosen through the TRACK_INDEX
            // extra of the play intent; start index 0 and auto-play off are reset with it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes bindSeekBar set the title from the service's
            // now-playing text.
            trackTitleView = null;
            // Without a connection, the same intent is also used to bind, and bindRequested stops
            // onStart from binding a second time; once bound, the seek bar is rebound straight
            // away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * are the only accepted values; anything else throws IllegalArgumentException naming the
     * value.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * The text is kept in statusText even when the view is missing, so it survives in saved
     * instance state, and the Stopped and now-playing handlers can compare it with the no-track
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the "listening to" text for the passed item.
     */
    private String describeTrack(AudioItem item) {
        // With a title, whichever of artist, album and year are present are added in brackets,
        // separated by commas: title Song, artist Singer, no album and year 1970 give Song
        // (Singer, 1970). A remote item then gets a space and its URI. Without a title the URI
        // alone is used, or an empty string, so the URI appears at most once. A null item also
        // gives an empty description, and the result is wrapped in the listening_to format.
        String description;
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = description + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    description = text + ")";
                }
                // The description is non-empty here because the title was, so a space always
                // separates it from the URI.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /** Returns whether track info may be requested for the passed URL. */
    private boolean differsFromLastBadHtml(String url) {
        // A null URL is never eligible; any other URL is eligible unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Shows the passed text in the single shared toast. */
    private void showToast(String message) {
        // The same Toast gets each new text and is shown again; null and empty messages show
        // nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Saves the list position and the playback state of the playlist. */
    private void savePosition() {
        // Stores the first fully visible row under listIndex in this activity's private
        // preferences, or 0 when the layout manager reports -1, as it does with no fully visible
        // row; refreshAdapter scrolls back to it. With a playlist, its playback state name and
        // current index are stored too.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pageSettings = getPreferences(MODE_PRIVATE);
            if (pageSettings != null) {
                SharedPreferences.Editor editor = pageSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns whether the audio service is using this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a list exists and isSameAs matches the service's
        // list; the receivers, the previous and next buttons, seeking and the play/pause buttons
        // all depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Returns whether the app may write system settings. */
    private boolean canWriteSettings() {
        // Write-settings access is a separate grant from API 23; on older versions it is treated
        // as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /** Returns whether the device has a phone. */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony, so only a reported
        // PHONE_TYPE_NONE hides the ringtone option and blocks the ringtone type.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A bare list with the fixed id, automatic expand mode, the current modes and this class's
     * name is placed in the manager's static slot, and the EXPAND intent carries the resource ids
     * of the file, title, description and type arrays plus the save file name.
     * SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED branch does not save. The animation
     * started here is stopped by that branch or by an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238592_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio238592/playlist_719654_605300_238592";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio238592_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238592_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238592_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238592_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238592_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238592_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets the adapter on the recycler view.
     */
    private void refreshAdapter() {
        // The first call creates the adapter and hands it any cache service already bound; later
        // calls give the current list to the existing adapter. Both paths then scroll to the saved
        // listIndex, or 0 when none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238592));
                // A cache that loaded before the list was made shows in its rows too.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved position in the list
            SharedPreferences pageSettings = getPreferences(MODE_PRIVATE);
            if (pageSettings != null) {
                int index = pageSettings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // With a pending refresh and a bound service, the first track starts when the service
            // is stopped, or paused on another list; a service that is playing, or paused on this
            // list, is left alone. needsRefresh is cleared either way.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean thisIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisIsCurrent)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Hands the passed playlist to the audio service, keeping the
     * service's current track selected when it plays the same list.
     */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // Hands targetPlaylist to the service after carrying over the service's current track and
        // playback state. When the service's list neither matches the playlist field nor is the
        // same list as the target, the method returns without touching the service, so a service
        // playing another list keeps it.
        if (audioService != null && targetPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when it points at the item
                    // the service is really on; otherwise that item is searched for in the target,
                    // first by equality and then by URI. For example, a track at index 4 of the
                    // old list that sits at index 6 of the expanded list makes 6 current. A failed
                    // search leaves -1, and the target's index changes only if isValidIndex
                    // accepts the result.
                    int newTrack = currentPlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            newTrack = targetPlaylist.indexOf(currentAudioItem);
                            if (newTrack == -1) {
                                newTrack = targetPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            newTrack = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(newTrack)) {
                        targetPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The new list takes the service's playback state, which savePosition later stores
                // as playerState.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list at all receives the target directly, with no index carried
            // over.
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The intent carries only the file name; the list itself goes into the manager's static slot
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.SAVE", null, this, Audio238592_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238592_playlist.json");
        Audio238592_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Processes the playlist item clicked on by the user.
     *
     * @param position the index of the item clicked on.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row that could not be resolved, start nothing.
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Gets the title for analytics tracking.
     *
     * @return the title to use for analytics tracking
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238592_activity_title);
    }

    /**
     * Gets the type to use for the activity for analytics.
     *
     * @return a String containing the type for analytics tracking
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Whether toolbar color changes change the color of the window.
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the array of class names to use when looking for a parent activity.
     *
     * @return the array of parent names to use
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent classes come from a string array resource, read again on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Detail activities shouldn't show the rate choice dialog */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so one helper instance is shared by every instance of this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Turns on the toolbar.
     *
     * @return true since we want the toolbar to be enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Received after we asked for permission to write settings
     * for purposes of assigning the ringtone.
     *
     * @param requestCode the request code we passed to startActivityForResult()
     * @param resultCode the return status that we got, if any
     * @param data any optional data that was specified by the child
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsThenSave starts the system settings screen
        // with. The result code is not used; canWriteSettings is checked directly. Both pending
        // fields must still be set, since the dialog's negative and cancel paths reset them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingAction, pendingTrackIndex);
                }
            }
            else {
                // The request was denied and cannot be fulfilled
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An onClick event handler.
     *
     * @param view the view that was clicked on.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vid = view.getId();

            // Play hands this list to the service and starts it at the list's current index, or 0
            // without a list; the button swap waits for the state broadcast.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // The buttons are updated from the service's broadcast.
            }
            else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // The buttons are updated from the service's broadcast.
            }
            else if (vid == R.id.prev) {
                // When the service is on another list, previous and next only move this list's
                // current index and redraw the rows, without starting playback; a later play
                // starts from that index.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vid == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vid == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing its toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles an "item selected" from a context menu.
     *
     * @param item the item that was selected from the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // onCreateContextMenu stores the track index as the item id and the action as the group
        // id, so both come back here. An id of -1 and any unknown group go to the superclass;
        // every handled group returns true even when its own checks stop it.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings access; without it the user is sent to
                // the system screen, and the action resumes from onActivityResult.
                case 1:// Set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(1, index);
                        }
                        else {
                            requestWriteSettingsThenSave(1, index);
                        }
                    }
                    break;
                case 2:// Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, index);
                        }
                        else {
                            requestWriteSettingsThenSave(2, index);
                        }
                    }
                    break;
                case 3:// Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, index);
                        }
                        else {
                            requestWriteSettingsThenSave(3, index);
                        }
                    }
                    break;
                case 4:// Share
                    if (shareAllowed) {
                        // The share text is built by describeTrack, and the default placeholder
                        // name is used if that text comes back empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String title = describeTrack(item1);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ThemeColors.getName(this, defaultPlaceholder));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:// Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // The item is remembered before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to start the matching fetch.
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:// Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download and play goes to the bound cache service directly; when it
                            // is not bound, a DOWNLOAD intent with AUTOPLAY true is sent, and a
                            // cache broadcast carrying AUTOPLAY is what AudioCacheServiceReceiver
                            // plays from.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intentCache = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intentCache.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intentCache);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:// Download only
                    if (playlist != null) {
                        AudioItem audioItem1 = playlist.getItem(index);
                        if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                            // Same as download and play but with AUTOPLAY false, so the track is
                            // only cached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem1.uri, false, false);
                            }
                            else {
                                Intent intentCache = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem1.uri);
                                intentCache.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intentCache);
                            }
                        }
                    }
                    break;
                case 13:// Stop download
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Stores 0 for the track's URI through the cache service's putInt, and when
                    // the row is the service's current track, also seeks the service to 0. The
                    // rows are redrawn only when something was changed.
                    if (audioService != null && playlist != null) {
                        boolean doItemChange;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            doItemChange = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            doItemChange = true;
                        }
                        else {
                            doItemChange = false;
                        }
                        if (doItemChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:// Delete file
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(index);
                        if (audioItem2 != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem2.uri);
                            }
                            else {
                                Intent intentCache = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem2.uri);
                                startService(intentCache);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the context menu for a playlist item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index. Every item's id is the index so
        // onContextItemSelected can recover the track; groups 1, 2, 3, 4 and 6 are offered here,
        // and group 6 only when the item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only offer setting the ringtone on devices with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated before the control buttons are looked up and wired to this
        // listener. setInflatedId with NO_ID keeps the inflated layout's own id instead of giving
        // it the stub's id.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio238592_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: without it the next line throws NullPointerException.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The placeholder is resolved once and reused by both share fallbacks.
        if (defaultPlaceholder == -1) {
            defaultPlaceholder = ThemeColors.getDefault(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch in progress or a shown info dialog both count as restoring track
            // info.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // While the manager is already busy, its result arrives later through
        // PlaylistManagerReceiver, which onStart registers.
        needsRefresh = false;
        if (!Audio238592_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded through the manager; otherwise it is built
            // synchronously from the four resource arrays with the stored modes and bound to the
            // adapter at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238592_track_types, R.array.Audio238592_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead while track
                // info is showing or being restored.
                needRefreshAction = true;
                // Accept a day-old playlist unless track info is being shown
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio238592/playlist_719654_605300_238592";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio238592_track_files,
                        R.array.Audio238592_track_titles,
                        R.array.Audio238592_track_descriptions,
                        R.array.Audio238592_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Without saved state the expandable flags are recomputed; with saved state they were
            // restored above. An expansion already running restarts the refresh animation, which
            // is only recorded until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238592_track_types, R.array.Audio238592_track_files);
            }
            if (Audio238592_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady delivers a palette color.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before each showing to fill dialog 2 or start the fetch for dialog 3.
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing by the button or by cancel clears showingTrackInfo, so saved state no
                // longer records the dialog as open.
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                // Progress while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a fetch is pending, cancelling the progress dialog cancels it and removes
                // the dialog, so the next request recreates it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and shows or hides the share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is created after onCreate, so a refresh animation requested earlier was only
        // recorded in progressWhenReady and starts here once the refresh item is found. Without a
        // refresh action the item is removed and the field cleared, which makes
        // startRefreshAnimation just record later requests.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with its icon when showShareAction is set, and
        // removed otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Start the animation that was requested before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Closes up the activity's resources. */
    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and forgotten, the blinker stops, and the service
        // reference is dropped.
        super.onDestroy();

        // Cancel any pending track info request
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles an "item selected" from a regular option menu.
     *
     * @param item the item that was selected from the option menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                // The share text prefers the service's now-playing text, unless it is empty or the
                // no-track text, followed by the URI of a remote current item. Without a track in
                // the service, this list's current item is described instead, and the default
                // placeholder name is the last fallback.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentAudioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeColors.getName(this, defaultPlaceholder));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                result = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // The list position is saved first so refreshAdapter can scroll back to it after
            // expanding.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle items report false, so the final expression also passes them to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        // Handled items stop here; anything else goes to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position when the activity goes into the background.
     */
    @Override
    protected void onPause() {
        // Saves the list position and playback state for refreshAdapter, and resets
        // retainingInstance as the activity leaves the foreground.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Prepare a dialog just before it's about to be displayed.
     *
     * @param id the ID of the dialog that we're preparing.
     * @param dlog the dialog that we're preparing.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int id, Dialog dlog) {
        super.onPrepareDialog(id, dlog);

        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts a fetch, and since this
        // runs for every showDialog(3), every request starts a new one.
        switch (id) {
            case 2:
                // Each section, artist, album, year, stream details and description, shows its
                // heading, divider and text when its field is non-empty, and hides all three
                // otherwise. After showTrackInfoDialog the artist, album and year fields are
                // empty, so those sections stay hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            // An empty or missing title still shows the fixed no-title text.
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View line;

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY comes from saved state, or 0 for a new item.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Restore the scroll position once the layout is done
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The source depends on the item: a live stream goes to MetadataFetchTask unless
                // its URL equals lastBadHtml, in which case the empty result is shown at once; an
                // asset is opened from the app's assets; anything else goes to FileInfoTask with
                // its URI.
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackInfoResultListener(this, item));
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        this.pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path is folder/uri when the playlist has a non-empty
                                // folder, else the URI alone: folder tracks and URI a.mp3 give
                                // tracks/a.mp3.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                this.pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask urlTask = new FileInfoTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the menu items that match the current shuffle and repeat modes.
     *
     * @param menu the menu to prepare.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item matching the stored shuffle mode, then the one matching the
        // stored repeat mode, with repeat off as the default.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int id = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the user's response to a permission request.
     *
     * @param requestCode an integer that was passed to requestPermissions()
     * @param permissions an array with the permissions that were requested
     * @param grantResults an array that specifies whether the permission was granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the actions setTrackAsSound passed. An empty result array,
        // as for a cancelled request, or a denial does nothing. The pending fields are reset after
        // every outcome, including codes this class does not handle.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads or expands the playlist when the activity comes back.
     */
    @Override
    protected void onRestart() {
        // Only an expandable list is refreshed: a list the manager last expanded is expanded
        // again, and a saved one is reloaded if no older than a day; other statuses leave it
        // alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio238592_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Restores the saved state of the activity.
     *
     * @param state the saved state of the activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Notes that the instance is being retained for a configuration change. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the savedInstanceState of the activity.
     *
     * @param savedInstanceState the current state of the activity that we'll save.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match the ones onCreate reads. The pending item is written
        // only when set, so a restore without it reads null. The scroll offset is read from the
        // live dialog view only while the dialog is shown; otherwise the key is absent and
        // onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // The player type is read again on each start and decides whether the cache service is
        // used. Binding is skipped while a bind is pending or live. Receivers are created only
        // when their field is null, so they are not registered twice; onStop unregisters them and
        // clears the fields.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers for audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register broadcast receivers for ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (streamType == PlayerType.PODCAST) {
            // Only the podcast type binds the cache service and listens for its status, load,
            // download, already-cached and error broadcasts.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

            if (cacheReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Brings the seek bar in line with a service that may already be bound from an earlier
        // start.
        bindSeekBar();
    }

    /** Stop the activity. */
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving, then cancels the cache
        // check and releases the bindings and receivers that onStart created. The bind flags are
        // cleared together so onStart binds afresh. The title and seek bar fields are cleared so
        // the views are looked up again, and the refresh animation stops.
        super.onStop();

        if (playlistExpandable && !Audio238592_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called when the toolbar's color is available.
     *
     * @param toolbarColor the primary color on the toolbar's image, or -1
     * @param paletteColor the color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int paletteColor) {
        // A toolbarColor of -1 leaves the controls background alone; the palette color, or -1 for
        // the theme color, goes on to applyColorTheme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(paletteColor);
    }

    /** Intentionally does not call the superclass. */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the content view for the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache item states in line with the playlist and the player.
     */
    final class CacheSyncTask
                extends
                    AsyncTask {

        /**
         * Runs off the UI thread and walks the playlist, checking isCancelled before each item so
         * the cancel in onStop ends it early. The result reports whether any cache entry was
         * changed.
         */
        @Override
        protected final Object doInBackground(Object aobj[]) {
            boolean didLongWork;

            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean checkAudioService = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list there is no current item, and
                    // AudioItem.empty() is compared against each row instead.
                    AudioItem currentAudioItem = checkAudioService ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    didLongWork = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentPlayable = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.contains(url)) {
                                // A finished download stays marked downloaded only while caching
                                // is enabled and the file path the cache stores for the URL
                                // exists; with caching disabled, every downloaded item in the list
                                // is reset.
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // Mark finished items unfinished unless their file is present
                                if (cacheItem.downloaded && !(cacheEnabled && audioCacheService != null && url != null
                                        && url.length() > 0 && new File(audioCacheService.getString(url)).exists())) {
                                    audioCacheService.putBoolean(url, false);
                                    didLongWork = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded again when auto-download is on,
                                // but only if they are cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!checkAudioService || !isCurrentPlayable)) {
                                    // Entries the cache shows as playing or streaming become
                                    // STOPPED unless they are the service's current item on this
                                    // list.
                                    audioCacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                    didLongWork = true;
                                }
                            }

                            // The service's current item then gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves it as set above.
                            if (checkAudioService && isCurrentPlayable) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        didLongWork = true;
                                    }
                                    else {
                                        audioCacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        didLongWork = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    didLongWork = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the downloaded-file check runs.
                    int playlistSize = playlist.size();
                    didLongWork = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.contains(url) && audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && audioCacheService != null && url != null
                                    && url.length() > 0 && new File(audioCacheService.getString(url)).exists())) {
                                audioCacheService.putBoolean(url, false);
                                didLongWork = true;
                            }
                        }
                    }
                }
            }
            else {
                didLongWork = false;
            }
            return new Boolean(didLongWork);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if anything changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground has a single return statement that always builds a Boolean, so the
            // unboxing below cannot meet null.
            Boolean didLongWork = (Boolean) obj;
            if (!isCancelled() && didLongWork && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the refresh animation, or remembers to start it once
     * the refresh menu item exists.
     */
    private void startRefreshAnimation() {
        // Before the menu exists the request is only recorded; onCreateOptionsMenu starts it once
        // the refresh item appears.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a menu created later does not start an
        // animation that was already stopped.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call, since onStop clears the field. It is enabled only
     * while the service plays this list: its maximum is the track duration, the title comes from
     * the service when the cached title view was cleared, and a playing service restarts the
     * once-per-second updater. A position of -1 shows 0 and 0:00, and a duration of -1 shows 0:00
     * as total.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the service only when it plays this list, but the time
                        // text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The play and pause buttons follow the service's isPlaying value, subject to the
                // same-list check in updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    // The track info request has come back: nothing is pending any more.
    void clearTrackInfoRequest() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    // A new track info text starts at the top of the dialog.
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    // Stops a fetch that the progress dialog still waits on.
    void stopProgressUpdates() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }
}
