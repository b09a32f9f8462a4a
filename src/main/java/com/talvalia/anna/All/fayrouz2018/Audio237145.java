/*
 * Shows one audio playlist and drives playback in a bound AudioService through start-service
 * intents, mirroring the service's broadcasts in the play and pause buttons, the seek bar, the
 * time texts and the list rows. The list is either built at once from resource arrays or loaded
 * and expanded by Audio237145_PlaylistManager, whose broadcasts swap it in and pass it to the
 * service. For the podcast player type AudioCacheService is bound too, and a CacheSyncTask brings
 * its entries in line with the list and the playing track. Shuffle and repeat modes are kept in
 * shared preferences. onStart binds the services and registers the receivers, and onStop undoes
 * both.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio237145 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed to showDialog once fetched details are ready. onCreateDialog inflates the info layout
     * for it, and onPrepareDialog fills each section from the trackInfo fields before it is shown.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;

    /**
     * Showing this progress dialog is what starts a lookup: onPrepareDialog reads gettingTrackInfo
     * and launches the fetch task. Cancelling the dialog cancels that task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    // Permission request codes, also used as the pending permission type.
    private static final int PERMISSION_TYPE_SET_RINGTONE = 1;

    /**
     * The three PERMISSION_TYPE values double as request codes for
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map 1, 2 and 3 back to
     * the ringtone, notification and alarm RingtoneManager types. The write-settings screen uses
     * the separate request code 50.
     */
    private static final int PERMISSION_TYPE_SET_NOTIFICATION = 2;

    private static final int PERMISSION_TYPE_SET_ALARM = 3;

    // Context menu groups.
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;

    /**
     * Each group id marks one context menu action, and each menu item's id is the playlist
     * position it acts on. onContextItemSelected switches on the group and reads the position back
     * through getItemId.
     */
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;

    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_GET_DETAILS = 6;

    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;

    private static final int MENU_GROUP_CACHE_ONLY = 12;

    private static final int MENU_GROUP_CANCEL_CACHE = 13;

    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_PLAY_RECENT = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_RESTART = 18;

    private static final int MENU_GROUP_DELETE_FILE = 19;

    /** Helper that checks whether the parent activity can be reached. */
    private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;
    // ------------------ START: Class variables ----------------------
    private int accentColor = -1;

    /**
     * The last background color from onToolbarSwatchReady that was not -1; it is painted onto the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Copy of the text last passed to setTrackTitle, kept even when the title view is missing so
     * it survives in the saved instance state. The Stopped handling compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    private int pendingPermissionType = -1; // Number of a permission request this activity has made; -1 means none.

    /**
     * For the sound-setting flows this holds the playlist position. Both pending fields go back to
     * -1 together when a flow finishes, is declined or is cancelled, and onActivityResult retries
     * only when neither is -1.
     */
    private int pendingPermissionValue = -1; // Value to pass to the permission request.

    private AudioService audioService; // A Service implementing audio playback in the background.

    /**
     * Re-read from PodcastPreferences in each onStart. Only PlayerType.PODCAST makes onStart bind
     * AudioCacheService and register the cache receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily and then reused, so each new message is set on the same Toast instead of
     * creating another one.
     */
    private Toast toast = null;

    /**
     * Tint for the controls, and for shuffle or repeat when they are on. applyColorTheme replaces
     * this start value from the theme or from the toolbar swatch.
     */
    private int activeColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when they are off. applyColorTheme derives it
     * from activeColor as the toolbar theme's secondary text color, or leaves it equal to
     * activeColor when no toolbar theme resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * These four flags gate the ringtone, notification sound, alarm sound and share entries in two
     * places: onCreateContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected acts on it only while the flag is still set.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, the toolbar share action is forced to show as an action with the share icon; when
     * false, onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;

    private boolean blinkVisible = false; // Toggled on each blink of the current time display.

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     * playTrackAt binds again only while it is false.
     */
    private boolean serviceBound;

    /**
     * Set as soon as bindService is called, so that onStart does not bind a second time while the
     * connection is still on its way. onStop clears it only when it unbinds, that is, when
     * serviceBound is set.
     */
    private boolean serviceBinding;

    /**
     * Rotation of the default display as read in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Receives the running AudioService once a bind completes and reconciles the service's
     * playlist with this activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast only holds for binders handed out by AudioService, which wraps itself in a
            // ServiceBinder; get() on serviceReference yields the running service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // With the service known, updateSeekBar can enable the seek bar, set its range and
            // title, and restart progress updates if a track is playing.
            updateSeekBar();
            // A track that is already paused when the connection arrives gets the blinking time
            // display here, and not only through a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                // A service with no list, or with an empty one, gets this activity's list from
                // index 0 with autoplay off.
                if (runningPlaylist == null || runningPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else {
                    // When the service already runs a list matching this one, the activity takes
                    // the service's instance so that the current index and playback state it shows
                    // are the running ones, and the adapter is pointed at that same object. A list
                    // that does not match is left running untouched.
                    if (playlist.matches(runningPlaylist)) {
                        playlist = runningPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(runningPlaylist);
                    }
                }
                // A refresh waiting for the service starts the first track now, and the flag is
                // cleared so this happens once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are drawn from the stored modes after the playlist may have been
            // swapped above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * True while cacheServiceConnection is bound. onStart binds only when it is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Takes the AudioCacheService from its binder and asks it to load the stored cache entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // AudioCacheServiceReceiver reacts to a LOADED broadcast by starting a CacheSyncTask
            // against the loaded entries.
            audioCacheService.queueLoad("Audio237145_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheRef is dropped together with the binding; audioCacheService keeps its value.
            cacheRef = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so the time flashes while
     * paused. The Paused state starts it, while Preparing, Playing and Stopped stop it and force
     * the view visible; onDestroy stops it as well.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler() with no looper binds to the looper of the thread that builds the activity.
     * Runnables posted by showTrackInfo and onPrepareDialog therefore run on that thread, where
     * dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * A Runnable posted on the seek bar that updates the time display and the seek bar while
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition gives -1 when there is no position, and the time text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself on the seek bar every 1000 ms only while the
                    // service is playing, so pausing or stopping ends the loop. updateSeekBar
                    // schedules it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist used by the activity.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private Cache cacheRef;

    /**
     * When true, refreshList or onServiceConnected, whichever runs first with both a playlist and
     * a service, starts track 0 and clears the flag. refreshList does so only if the service is
     * stopped, or paused on another list. onCreate resets the flag to false.
     */
    private boolean pendingRefresh;

    /**
     * Bound only for the podcast player type, so it may be null. refreshList and the cache
     * receiver hand it to the adapter as it is.
     */
    private AudioCacheService audioCacheService;

    /**
     * True if the playlist can be expanded and refreshed.
     */
    private boolean playlistExpandable;

    /**
     * Components of the Android user interface.
     */
    private SeekBar seekBar;

    /** Displays the current position of playback. */
    private TextView currentTimeView;

    /** An ActionBar refresh button, if there is one. */
    private MenuItem refreshMenuItem;

    /**
     * True if the refresh progress should be shown when the ActionBar refresh button becomes
     * available.
     */
    private boolean startProgressWhenReady;

    /** True if there is a menu item for refreshing the list. */
    private boolean needRefreshAction;

    /** Displays the total time of the track, when available. */
    private TextView totalTimeView;

    /**
     * Cached title view. updateSeekBar sets the title from the service only while this is null,
     * which is why playTrackAt and onStop null it.
     */
    private TextView titleView;

    /** The RecyclerView used in this activity. */
    protected RecyclerView playlistView;

    /** The LayoutManager used in playlistView. */
    protected LinearLayoutManager layoutManager;

    /**
     * The Media Control UI buttons.
     */
    private ImageButton playButton;

    /**
     * updatePlayPauseButtons shows one of the play and pause buttons and hides the other.
     */
    private ImageButton pauseButton;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog should be up. It is saved with the instance state and
     * cleared by the dialog's button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Content view inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info text. It is saved only while the dialog shows, and a post in
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the dialog's sections. onPrepareDialog hides the heading, line and
     * text of any section whose string is null or empty, and an empty title shows the
     * track_has_no_title text instead.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose details are being fetched. Showing the progress dialog reads it, and it is
     * parcelled into the saved state; onCreate counts a restored non-null value as restoring track
     * info.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running fetch. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and showTrackInfo nulls it once results arrive.
     */
    Loadable trackInfoTask;

    // Last bad HTML string loaded.
    volatile String lastBadHtml;

    /**
     * Receives messages broadcast by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is running this activity's playlist,
            // so playback of another list does not move these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the state extra is missing or names no
                    // PlaybackState.
                    final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
                    switch (audioState) {
                        // A new track is loading: show its title and the pause button, stop any
                        // blinking and leave the time visible, and reset the bar and the time to
                        // zero.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar sets the range for the now known duration and restarts the
                        // one-second progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before it is reset.
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text,
                            // which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused leaves the bar and the time where they are and makes the time
                        // blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after each state change so that their playing marks
                    // follow the service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // A position broadcast moves the bar and the time text at once, without
                        // waiting for the next progress tick.
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty one is blanked when the service is
                    // stopped and the title already holds something other than no_track: stopped,
                    // with title Song and incoming text Song, gives an empty title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Errors take the title's place; a missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Used to receive broadcasts from the AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio237145.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text is shown as a toast; showToast skips null or empty text.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            // Runs after every branch, LOADED included, and there it runs while the sync task may
            // still be working.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The BroadcastReceiver used to receive messages broadcast by the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old one. It is true when a service exists and either has
                // no list or runs one matching the old list, and false when the service is busy
                // with a list from elsewhere.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // The modes come from preferences and are copied onto the loaded list, so the
                // stored modes win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio237145_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyStoredPlaylist may already give the list to the service while keeping
                    // its current track; the updateService step below sets it again with index 0.
                    applyStoredPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A track of this list that is already paused makes the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same swap as PLAYLIST_LOADED, except that no save is sent here, because
                // expandPlaylist already asked for SAVE_AFTER_EXPANDING.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio237145_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyStoredPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when no new list came back.
                hideRefreshProgress();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown status name. Of the statuses, only
                    // ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Walks the playlist on a background thread and corrects the cache entries against the cache
     * settings, the cached files and what the service is playing, then returns whether anything
     * was written. onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by whoever creates the task, before execute; doInBackground and onPostExecute reach
         * the activity's fields through it.
         */
        Audio237145 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a settings change made during a run is seen by the next
                // sync.
                boolean cacheItems = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isRunning tells whether the service plays this list; isPlayItem below is
                    // used only together with it.
                    boolean isRunning = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playItem = isRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // The loop stops at the next item once onStop cancels the task.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isPlayItem = item.isSameAs(playItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                // Clear autoDelete and fix cacheState.
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // An entry marked downloaded gets putBoolean(fromUri, false) when
                                // caching is off or the cached file is missing, and is left alone
                                // when caching is on and the file exists. Example: downloaded,
                                // cache enabled, file deleted, so isCached is false and the entry
                                // is rewritten.
                                if (cacheItem.downloaded && !(cacheItems && activity.isCached(fromUri))) {
                                    activity.audioCacheService.putBoolean(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED entry is downloaded if its item
                                // is downloadable and not a live stream, using the same arguments
                                // as the cache-only menu item.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isRunning || !isPlayItem)) {
                                    activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the running list gets STREAMING or PLAYING while
                            // playing, depending on the service, or PAUSED while paused. When the
                            // service is stopped, the item keeps whatever the earlier step left.
                            if (isRunning && isPlayItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the downloaded entries
                    // are checked.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Clear autoDelete
                            if (activity.audioCacheService.contains(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(cacheItems && activity.isCached(fromUri))) {
                                activity.audioCacheService.putBoolean(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                // With no playlist or no cache service, nothing is changed.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;
            // The rows are redrawn only when a change was written and the list view exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The latest sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Registered only for the podcast player type, and null while not registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    // ------------------ END: Class variables ---------------------------

    // -------------------- START: Local class helper methods. ---------------------

    /** Builds the "listening to" text for the given item. */
    private String getNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined in artist, album and year order, with a comma between the
                // ones present. Title T, artist Ar, no album and year Y give "T (Ar, Y)"; title T
                // alone gives "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A remote item also gets its URI after a space, as in "T (Ar)", a space, then the
                // URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // With no title the URI is used, or nothing when it is empty too; either way the
                // result is wrapped in the listening_to string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because the rationale dialog, onRequestPermissionsResult and
     * onActivityResult all read it from the pending fields. Without WRITE_EXTERNAL_STORAGE it asks
     * for the permission, through the rationale dialog when the platform says one should be shown.
     * With the permission held, the sound is set at once and the pending pair is reset. Example:
     * type 2 and value 5, permission held, give setItemAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionThenSet(int type, int value) {
        pendingPermissionType = type;
        pendingPermissionValue = value;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio237145.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                // A direct request with the type as its request code; the pending pair stays until
                // the result arrives.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSION_TYPE_SET_RINGTONE:
                    setItemAsSound(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_SET_NOTIFICATION:
                    setItemAsSound(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_SET_ALARM:
                    setItemAsSound(value, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved list file, passing the maximum age
        // in milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED by swapping the list
        // in, and PLAYLIST_NOT_LOADED by expanding from resources.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.action.LOAD", null, this,
                Audio237145_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237145_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task markers are cleared first, so cancelling the progress dialog no longer targets
        // a finished task. The dialog work is posted to uiHandler so that it runs on the
        // activity's thread whichever thread calls this.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // Null info, or the empty info, leaves only the item title and no stream
                    // section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String line_ending = System.getProperty("line.separator");
                        // A song title goes under the item title after a blank line: item Radio
                        // and song S give Radio, two line separators, then S.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + line_ending
                                    + line_ending
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section has five lines: online or offline from a non-zero
                        // status, then current and unique listeners, peak, maximum and bitrate,
                        // each formatted by its string resource.
                        trackInfoShoutcast = ((info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + line_ending)
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + line_ending
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + line_ending
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + line_ending
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, which hides those sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New dialog content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // -------------------------------Start: Button helper.----------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Only SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any
            // other mode reset the shuffle drawable and use the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Applies the mode to this list and to the service's list, redraws the indicator, stores
        // the mode under PLAYLIST_MODE where getShuffleMode reads it, and shows msg as a toast
        // when one is given.
        Playlist myPlaylist = playlist;
        if (myPlaylist != null) {
            myPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders this list right away.
                myPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from this list, or when
            // there is no list here. When both are the same object, shuffling this one has already
            // given it the same order, so it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (myPlaylist != null ? !servicePlaylist.hasSameOrder(myPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Sets the mode on the service and on this list, redraws the indicator, stores the mode
        // under REPEAT_MODE where getRepeatMode reads it, and shows msg as a toast when one is
        // given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // ------------------------------End: Button helper.---------------------------
    /** Shows a confirmation dialog using the same listener for both buttons. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message)
                .a(onclickListener)
                .b(onclickListener)
                .a(cancelListener).b().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service runs this list;
        // otherwise the play button shows. Each button is looked up lazily when onCreate did not
        // find it.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** True if the cached file for the given URL exists. */
    private boolean isCached(String url) {
        // Needs the bound cache service and a non-empty URL; the file checked is the path the
        // service stores under that URL.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getString(url)).exists();
    }

    /** True if the given URL is not the last one whose HTML was bad. */
    private boolean isNewHtml(String url) {
        // False for null, and for the URL that last gave bad HTML, so that stream's metadata fetch
        // is skipped.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Hands the loaded playlist to the audio service, keeping the current track if it is the same list. */
    private void applyStoredPlaylist(Playlist newPlaylist) {
        // Gives the service the newly loaded list while keeping the track it is on. If the service
        // is busy with a list of another id than the new one, it keeps its own list and this
        // returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service is already on this activity's old list, the index matching
                // below is skipped and newPlaylist keeps its own index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the item the
                    // service plays. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI, and the result is -1 when nothing matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which saveListPosition
                // later stores.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list also receives the new one, starting at index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Applies the selected color theme. */
    private void applyColorTheme(int color) {
        // -1 means use the toolbar theme's text color; when no toolbar theme resolves, activeColor
        // keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        // The off tint is the theme's secondary text color derived from activeColor; without a
        // toolbar theme it stays equal to activeColor.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        // The play, pause, previous and next buttons, both time texts and the title use the active
        // tint. Shuffle and repeat start with the inactive tint until their indicators are
        // redrawn.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the given item as the device's ringtone, notification or alarm sound.
     *
     * @param position The index of the item's position in the playlist.
     * @param type A RingtoneManager type constant.
     */
    private void setItemAsSound(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and for ringtones a phone radio. Each failure shows its own long toast. On
        // success, SetRingtoneService gets the item, the playlist folder and the type.
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types, and those three are the only ones passed here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current time as a string.
     *
     * @param currentTime A string containing the current time.
     */
    private void setCurrentTime(String currentTime) {
        // The view is found once and cached; without a view the text is dropped.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts play of the track at the given position in the list, passing the position as the
     * track index extra.
     *
     * @param position The position of the track in the current list.
     */
    private void playTrackAt(int position) {
        // The list's current index moves first, even when no service is bound to play it.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read from the adapter; without an adapter or an item, nothing is sent.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // The service gets this list with index 0 and autoplay off, and the play intent then
            // carries the chosen position.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulled so that the next updateSeekBar writes the new track's title.
            titleView = null;
            // Not bound yet: bind with the same play intent, and onServiceConnected then updates
            // the seek bar. Already bound: update the seek bar now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so the saved state still has it.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently supplied in
     *            onSaveInstanceState(Bundle). <b>Note:</b> Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio237145_activity_title);
        // The music controls come from a stub; if inflating yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set the values of the onClickListeners on the player controls.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);
        // Set up the RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The rows have a fixed size, which lets the RecyclerView skip re-measuring itself when
        // the adapter's contents change.
        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        if (accentColor == -1) accentColor = ThemeColors.getDefault(this);
        boolean restoringTrackInfo;
        // A saved state restores the dialog texts, the title, the refresh flags and the last bad
        // URL. restoringTrackInfo is true when a fetch was under way or the dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // When the manager is not expanding, an expandable list is loaded from its saved file with
        // a maximum age of 86400000 ms, which is 24 hours, or 0 while track info is showing or
        // being restored. A fixed list is built from the resource arrays at once and shown. When
        // the manager is busy, a fresh start only recomputes the flags and shows progress if it is
        // loading or expanding.
        if (!Audio237145_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237145_track_types, R.array.Audio237145_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio237145/playlist_719654_605300_237145";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio237145_track_files,
                        R.array.Audio237145_track_titles,
                        R.array.Audio237145_track_descriptions,
                        R.array.Audio237145_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The built list takes the stored modes, so a fixed list also follows the chosen
                // shuffle and repeat modes.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio237145_track_types, R.array.Audio237145_track_files);
            }
            if (Audio237145_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 starts with the toolbar theme's colors; onToolbarSwatchReady may replace them later.
        applyColorTheme(-1);
    }

    /**
     * Asks the PlaylistManager service to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237145_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio237145/playlist_719654_605300_237145";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Through its static setter, the manager receives a list built from an expander carrying
        // this activity's id, modes and owner class, before the intent naming the resource arrays
        // to expand from is sent.
        Audio237145_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237145_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237145_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237145_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237145_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237145_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED branch sends no save of its own.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress stays until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll position.
     */
    private void refreshList() {
        if (playlistView != null) {
            // The adapter is made once; after that only its list is swapped.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237145));
                // A cache loaded before the list was shown gives the rows their states.
                ((PlaylistAdapter) playlistView.getAdapter()).setCache(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                // Scrolls back to the first fully visible row that saveListPosition stored, or to
                // 0 when none was stored.
                int top = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(top);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on another list; a service paused on this list stays paused. The flag is cleared in
            // every case.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The stored REPEAT_MODE name wins, with OFF when none is stored, and Enum.valueOf throws
        // if a stored name is unknown. The list, service and OFF fallbacks apply only when no
        // preferences object comes back.
        SharedPreferences sp = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // PLAYLIST_MODE is read the same way as the repeat mode, with SEQUENTIAL when none is
        // stored.
        SharedPreferences sp = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when there is none, together with the list's
        // playback state name and current index, in this activity's own preferences.
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) firstPos = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** True if the audio service exists and is running the current playlist. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API level M there is no write-settings grant to check, so writing counts as
        // allowed; from M on, the platform's canWrite decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsThenSet uses for the system settings
        // screen. If writing is now allowed and a request is still pending, the storage permission
        // step runs with the stored type and position; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Check if the user has allowed modifying system settings.
            if (canWriteSettings()) {
                // Retry the pending action.
                if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionValue);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and starts it at the list's current index, or at
            // 0 when there is no list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this list. Otherwise
                // they just move this list's cursor and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the playlist position set in onCreateContextMenu; -1 and unknown groups
        // go to the superclass. The handled groups return true even when their checks let nothing
        // happen.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    // The write-settings grant is checked first. When it is allowed, the storage
                    // permission step runs; otherwise the user is asked to open the system screen,
                    // and onActivityResult picks the flow up again.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_TYPE_SET_RINGTONE, position);
                            break;
                        }
                        requestWriteSettingsThenSet(PERMISSION_TYPE_SET_RINGTONE, position);
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_TYPE_SET_NOTIFICATION, position);
                            break;
                        }
                        requestWriteSettingsThenSet(PERMISSION_TYPE_SET_NOTIFICATION, position);
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_TYPE_SET_ALARM, position);
                            break;
                        }
                        requestWriteSettingsThenSet(PERMISSION_TYPE_SET_ALARM, position);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // The share text is built like the now-playing text; if it comes
                                // out empty, the accent color's name fills the listening_to
                                // string.
                                String nowPlaying = getNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ThemeColors.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_GET_DETAILS:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // Setting gettingTrackInfo and then showing the progress dialog is
                            // what starts the fetch in onPrepareDialog.
                            gettingTrackInfo = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Only downloadable, non-live items are cached. With the cache service
                        // bound it downloads directly; otherwise an intent with AUTOPLAY true is
                        // sent, and the cache receiver plays the item when a broadcast carries
                        // that flag.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // The same as cache-and-play, but with autoplay off in both paths.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_CACHE:
                    // Cancelling needs the bound cache service; without it the choice is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_RECENT:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the current item of the list the service is
                    // running.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restarting the current item seeks the service to 0. Like restarting any
                        // other item, it also stores 0 for the item's URI when the cache service
                        // is bound. The rows are redrawn when anything changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deleting uses the bound cache service, or else a DELETE intent that
                            // starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item2.uri);
                                break;
                            }
                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The position becomes each item's id. The details entry is offered only when the item
        // exists, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_GET_DETAILS, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237145_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info layout is inflated afresh each time the dialog is created, and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView).a(new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing or cancelling the dialog clears showingTrackInfo, so the
                                // dialog is not brought back after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        }).a(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(DialogInterface arg0) {
                                        showingTrackInfo = false;
                                    }
                                }).b();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels and forgets the fetch; when no fetch is
                // running it does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only when it is needed, and a progress request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any fetch, forgets the fetch item and the service, and stops the blinker so it
        // no longer touches the view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // Share prefers the service's track: its text when that is neither empty nor
                // no_track, plus the URI for remote items. Otherwise the list's current item is
                // used, and an empty result falls back to the accent color's name. Example:
                // service text Song on a remote item gives the listening_to text for Song, a
                // space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ThemeColors.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not marked as handled are passed on to the superclass as well.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list's scroll position, playback state and index each time the activity
        // leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills in the track info dialog, or starts fetching the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Each section shows its heading, line and text only when its string is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Picks the fetcher by item kind: MetadataFetchTask for streams, AssetTrackInfoTask for
            // bundled assets, FileInfoTask for other files.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL last gave bad HTML skips the fetch and opens the dialog
                    // with empty info.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataFetchTask.ResultListener onTrackInfo = new Audio237145$16(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(onTrackInfo);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoListener onMetadataReady = new Audio237145$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(onMetadataReady);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // Asset names are relative to the playlist's folder and joined to it
                            // with a slash when the folder is non-empty: folder a and name b.mp3
                            // open a/b.mp3.
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            if (assetDirectory != null && !"".equals(assetDirectory)) {
                                fileName = assetDirectory + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(onMetadataReady);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is simply removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the menu items matching the current shuffle and repeat modes.
     *
     * @param menu The Menu object to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes; an unknown repeat mode checks OFF.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem item = submenu.findItem(isSequential ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int repeatModeId;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denied. The pending
        // pair is reset afterwards whatever the outcome, and unknown codes go to the superclass.
        switch (requestCode) {
            case PERMISSION_TYPE_SET_RINGTONE: // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TYPE_SET_NOTIFICATION: // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TYPE_SET_ALARM: // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list, a stored EXPANDED status expands again and a SAVED
        // one reloads with a 24-hour maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio237145_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null fetch item is parcelled; otherwise onCreate reads null for it.
        if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live view only while the dialog shows; otherwise
        // nothing is stored under its key, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity becomes visible to the user. Binds to the audio playback service
     * and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds the audio service unless it is bound or binding, registers each receiver only
        // while its field is null, and binds the cache service for the podcast player. onStop
        // undoes all of this and nulls the fields, so the next start registers again.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                IntentFilter cacheFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Brings the seek bar up to date with whatever service reference is held at this point.
        updateSeekBar();
    }

    /** Called when the Activity is no longer visible to the user. */
    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding. Then the sync task is cancelled, the audio service unbound, the receivers
        // unregistered, the cache service unbound, the view references dropped and the refresh
        // progress hidden.
        if (playlistExpandable && !Audio237145_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulled so that these views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Called to allow the activity to change portions of the UI based on the selected swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background color of -1 is skipped. The foreground color always goes to applyColorTheme,
        // where -1 again means "use the theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by onCreate to set the content view for this Activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Lower-cases Audio and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        String name;
        // Maps the three RingtoneManager types to their names and throws IllegalArgumentException
        // for any other type.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; otherwise any phone type but
        // PHONE_TYPE_NONE does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String msg) {
        // Null or empty messages are skipped.
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows a dialog asking to launch the "Modify system settings" screen.
     *
     * @param type The type of ringtone that will be set.
     * @param position The position of the item in the list.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        // The pending pair is stored before the dialog so that onActivityResult can resume the
        // flow. The positive button opens the system write-settings screen for this package with
        // request code 50, and any other choice or a cancel clears the pair.
        pendingPermissionType = type;
        pendingPermissionValue = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.talvalia.anna.All.fayrouz2018"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    private void setTotalTime(String time) {
        // Found once and cached, like the current time view.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /** Shows the refresh progress now, or once the refresh menu item is available. */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            // When the refresh item does not exist yet, startProgressWhenReady defers the progress
            // until onCreateOptionsMenu finds the item.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Hides the refresh progress. */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Also drops any deferred request.
        startProgressWhenReady = false;
    }

    /**
     * Sets up the seek bar and time display for the current track.
     */
    private void updateSeekBar() {
        // Looked up on each call, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service runs this list; otherwise it is disabled
            // and left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With a track, the range is the duration, and the position and total are shown,
                // each -1 shown as 0:00. The title is set only while titleView is null.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // list runs, but the time text follows a drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                // The buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237145.PlaylistManager.action.SAVE", null, this,
                Audio237145_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237145_playlist.json");
        // The list is handed to the manager through its static setter before SAVE is sent.
        Audio237145_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // -------------------- END: Local class helper methods. -------------------------------

    // ------------------------ Events declared in interfaces. ------------------------------
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Empties the texts that the track info dialog shows.
    void clearTrackInfoFields() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void updateTrackInfoView() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
