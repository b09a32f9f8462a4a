/*
 * Runs a screen that lists one playlist's tracks and controls playback through a bound
 * AudioService. It drives the service with start intents and follows its state, position,
 * now-playing text and errors through broadcasts. The playlist is either built straight from
 * string-array resources or, when those resources are expandable, obtained from a playlist-manager
 * service that loads, expands and saves it as JSON and answers by broadcast. Shuffle and repeat
 * modes are kept in shared preferences and applied to both the local playlist and the service. In
 * podcast mode a cache service is also bound, and a background task reconciles its entries with
 * files on disk and with the player. Bindings and receivers are set up in onStart and released in
 * onStop.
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

/**
 * The activity is its own click listener for the player buttons. It is also passed to
 * PlaylistAdapter as the item-click and context-menu listener, so row taps arrive in onItemClick
 * and long-presses in onCreateContextMenu.
 */
public class Audio238697 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * These are managed-dialog ids. DIALOG_GETTING_TRACK_INFO is shown first and starts the
     * metadata fetch in onPrepareDialog. When the fetch finishes, that dialog is removed and
     * DIALOG_TRACK_INFO is shown with the results.
     */
    private static final int DIALOG_TRACK_INFO=2;
    private static final int DIALOG_GETTING_TRACK_INFO=3;

    /**
     * Storage-permission request codes. Each code also selects the sound type: TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM. ensureStorageAndSetRingtone and onRequestPermissionsResult
     * both map the code to the type.
     */
    private static final int RETRIEVE_EXTERNAL_STORAGE_PERMISSION=1;
    private static final int REQUEST_NOTIFICATION_SOUND_EXTERNAL_STORAGE_PERMISSION=2;
    private static final int REQUEST_ALARM_SOUND_EXTERNAL_STORAGE_PERMISSION=3;
    /**
     * This code comes back through onActivityResult from the system write-settings screen, not
     * through the permission callback, so it is handled separately from the three storage codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE=50;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the playlist
     * position from the item id, so every entry carries both. onCreateContextMenu in this class
     * adds only the INFO, RINGTONE, NOTIFICATION, ALARM and SHARE groups.
     */
    private static final int MENU_GROUP_RINGTONE=1;
    private static final int MENU_GROUP_NOTIFICATION=2;
    private static final int MENU_GROUP_ALARM=3;
    private static final int MENU_GROUP_SHARE=4;
    private static final int MENU_GROUP_INFO=6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY=11;
    private static final int MENU_GROUP_DOWNLOAD=12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD=13;
    private static final int MENU_GROUP_PLAY_NOW=14;
    private static final int MENU_GROUP_PLAY_NEXT=15;
    private static final int MENU_GROUP_PAUSE_AFTER=16;
    private static final int MENU_GROUP_STOP_AFTER=17;
    private static final int MENU_GROUP_PLAYBACK_POSITION=18;
    private static final int MENU_GROUP_DELETE_FILE=19;

    /**
     * Keys in the activity's private preferences (getPreferences). savePlaylistState writes the
     * first fully visible row and, when a playlist exists, the playback state name and current
     * index. refreshPlaylistAdapter reads the row back to restore the scroll position.
     */
    private static final String LIST_INDEX="listIndex";
    private static final String PREF_PLAYER_STATE="playerState";
    private static final String PREF_CURRENT_TRACK="currentTrack";

    /**
     * Named preferences file used by the shuffle and repeat getters and setters. Modes are stored
     * as enum names and parsed back with valueOf.
     */
    private static final String PREFERENCES_TAG="com.talvalia.anna.All.fayrouz2018.AudioActivity";
    private static final String PREF_PLAYLIST_MODE="PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE="REPEAT_MODE";


    private static boolean autoRefreshEnabled=true;

    /**
     * Static, so every instance of the activity shares this one helper; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.NavigationHelper compatChecker = new AndromoActivity.NavigationHelper();


    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved in the instance state so the title
     * survives recreation. The Stopped and now-playing handling compare it with the no-track
     * string to decide whether to blank the title.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Set in onServiceConnected. It is nulled only in onDestroy, so it can still refer to the
     * service after onStop has unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding is set when bindService is issued, and serviceBound once the connection
     * arrives. onStart checks both before binding, and onStop clears both after unbinding.
     */
    private boolean serviceBound=false;
    private boolean serviceBinding=false;

    /**
     * Null until the cache service connects. Every user checks it; download and delete fall back
     * to start intents when it is missing.
     */
    private AudioCacheService audioCacheService;
    private Cache pendingCacheConnection;
    private boolean cacheServiceBound;

    /**
     * The playlist shown by the list. onServiceConnected can replace it with the service's own
     * matching instance, and the playlist-manager receiver can replace it with a loaded or
     * expanded one.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding through the playlist manager. It also decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean retainingConfig;

    /**
     * The refresh item exists only after onCreateOptionsMenu, and only when refreshNeeded is true.
     * While it is null, spinner requests are queued in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed. onCreateOptionsMenu starts it
     * once the item is found, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu. It is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;

    /**
     * Content for the track-info dialog. fillTrackInfo writes it, and onPrepareDialog reads it.
     * Every field is saved and restored with the instance state, so an open dialog can be filled
     * again after rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The description's vertical scroll offset. It is read from the live dialog when state is
     * saved, reset to 0 for each new track, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Compared by isNewBadHtml. While it equals a live stream's uri, no metadata fetch is started
     * for that stream and empty info is shown instead. It is saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is stored before the progress dialog is shown and
     * travels through the bundle as a Parcelable. On restore it marks that track info is being
     * recovered.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    Loadable trackInfoTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the colour has not been resolved yet. onCreate fills it from ThemeColors, and both
     * share paths pass it to ThemeColors.getName when there is no other text.
     */
    int defaultTextColor=-1;

    /**
     * Re-read from PodcastPreferences on every onStart. Only the PODCAST value makes onStart bind
     * the cache service and register its receiver.
     */
    private PlayerType playerType=PlayerType.STREAM;

    /**
     * One Toast created lazily by showToast and reused for every message.
     */
    private Toast toast=null;
    /**
     * Both tints start at the same constant. onCreate calls applyThemeColors(-1), which replaces
     * them, and onToolbarSwatchReady may replace them again.
     */
    private int activeColor=-536870913;
    private int inactiveColor=-536870913;

    /**
     * While a permission step is outstanding, pendingRingtoneItem holds the request code and
     * pendingRingtoneType holds the playlist position, as stored by ensureStorageAndSetRingtone
     * and requestWriteSettingsForRingtone. -1 in both means nothing is pending.
     */
    private int pendingRingtoneItem=-1;
    private int pendingRingtoneType=-1;
    /**
     * Each flag gates both its context-menu entry and the matching branch in
     * onContextItemSelected. Sharing from the options menu is gated separately by
     * shareMenuEnabled.
     */
    private boolean contextRingtoneEnabled=true;
    private boolean contextNotificationEnabled=true;
    private boolean contextAlarmEnabled=true;
    private boolean contextShareEnabled=true;
    private boolean shareMenuEnabled=true;

    // Whether the next blink step shows the current time
    private boolean blinkOn=false;

    /**
     * Created when the activity object is built on the main thread, so runnables posted to it from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation=-1;


    /**
     * Receives the AudioService once a bind from onStart or playTrackAt completes. It then brings
     * the seek bar, blink, playlist and mode indicators in line with the service.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar can only be filled now that the service exists. When onStart ran before
            // the connection, it found no service and left the bar disabled.
            updateSeekBar();
            // A player that is already paused starts the blink at once, so the paused position is
            // visible as soon as the screen binds again after onStop stopped the timer.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // When the service already holds a non-empty playlist that isSameAs this one,
                    // the activity adopts the service's instance. The adapter is switched to it as
                    // well, so the list and the player share one current index and state.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // When the service has no playlist or an empty one, it gets this activity's
                    // playlist so the transport buttons have something to act on. startIndex and
                    // autoplay are reset on both branches.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh that refreshPlaylistAdapter could not finish for lack of a
                // service is finished here by starting track 0. The flag is then cleared so this
                // happens only once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Handles the cache-service connection. On connect, the service is asked to load the cache
     * data file. A LOADED broadcast received by AudioCacheServiceReceiver then starts
     * CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The file name is fixed per activity, so each playlist screen loads its own cache
            // data.
            audioCacheService.queueLoad("Audio238697_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheConnection = null;
        }
    };


    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies the current flag and then flips it, so ticks alternate.
                // Starting from false, the first three ticks make the time invisible, visible,
                // then invisible.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * Polls the service for the position about once a second and mirrors it on the bar and the
     * current-time label.
     */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position is available. The label then shows
                    // 0:00, while the bar is given -1 as its progress.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service reports playing. A pause,
                    // stop or error ends the loop until updateSeekBar posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Inflates the controls, wires listeners and the list, and restores track-info and refresh
     * state from the bundle. It then obtains the playlist in one of three ways: built directly
     * from resources, requested from the playlist manager, or left to a manager run that is
     * already in progress.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        setToolbarTitle(R.string.Audio238697_activity_title);

        // The player controls are inflated into the stub when it exists. If inflation yields no
        // view, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other buttons only need a click listener.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content. refreshPlaylistAdapter attaches the
        // adapter later, once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The check keeps a colour that is already resolved; only the -1 marker triggers the
        // lookup.
        if (defaultTextColor == -1) {
            defaultTextColor = ThemeColors.getDefault(this);
        }

        boolean restoringTrackInfo=false;
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = instanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a fetch was in progress or the info dialog was open
            // before recreation. Either case makes the load below use a max age of 0.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY",0);

            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags let a spinner that was running before recreation come back once the
            // options menu exists. They also restore whether the refresh item belongs in the menu.
            refreshSpinning = instanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = instanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;

        // If the manager is idle for this playlist, the activity decides here how to get the
        // playlist. Otherwise a previous load or expansion is still running, and only its flags
        // and spinner are restored; its result arrives later through PlaylistManagerReceiver.
        if (!Audio238697_PlaylistManager.isLoadingOrExpanding(this)) {
            // Start loading right away
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238697_track_types, R.array.Audio238697_track_files);
            // Expandable resources are not built locally. They go through the playlist manager,
            // and the refresh action is offered.
            if (playlistExpandable) {
                // Needs to expand
                refreshNeeded = true;
                // The max age is 0 when track info is open or being fetched, otherwise 86400000
                // ms, which is 24 hours. For example, a plain start passes 86400000 to the manager
                // as MAX_AGE_MILLISECS.
                long maxAgeMillisecs = (showingTrackInfo||restoringTrackInfo)?0L:86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // No need to expand
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The builder gets a fixed playlist id, the four parallel track arrays, the
                // preferred shuffle and repeat modes, and this class's name as owner.
                // expandPlaylist uses the same id and modes.
                expander.id = "Audio238697/playlist_719654_605300_238697";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio238697_track_files,
                        R.array.Audio238697_track_titles,
                        R.array.Audio238697_track_descriptions,
                        R.array.Audio238697_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                // The playlist is ready synchronously here, so the adapter is attached at once
                // instead of waiting for a manager broadcast.
                playlist = tracksExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Still loading and/or expanding from previous pause
            if (instanceState == null) {
                // This runs only on a fresh start. After recreation these flags already came from
                // the bundle and must not be recomputed.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238697_track_types,
                        R.array.Audio238697_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only expansion shows the spinner; a plain load does not. startRefreshSpinner queues
            // the request, because the menu is normally not built yet in onCreate.
            if (Audio238697_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the hardware volume keys change the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once at creation; a null display leaves -1.
            displayRotation = display.getRotation();
        }

        // Apply the default theme colours
        applyThemeColors(-1);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Starts the playlist manager with a LOAD of the saved JSON file and passes maxAgeMillisecs
     * along. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
     * makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.action.LOAD",null, this, Audio238697_PlaylistManager.class);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238697_playlist.json");
        // The extra is a long, so the manager must read it with getLongExtra.
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillisecs);
        startService(serviceIntent);
    }


    /**
     * Stores the first fully visible row, so refreshPlaylistAdapter can scroll back to it. When a
     * playlist exists, it also stores the playlist's playback state name and current index.
     */
    private void savePlaylistState() {
        // Save the index of the first completely visible playlist item
        if (layoutManager != null) {
            int arrayPosition=layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0, which restores to the
            // top.
            if (arrayPosition == RecyclerView.NO_POSITION) {
                arrayPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor spEditor = sharedPreferences.edit();
                if (spEditor != null) {
                    spEditor.putInt(LIST_INDEX, arrayPosition);
                    if (playlist != null) {
                        spEditor.putString(PREF_PLAYER_STATE,playlist.playbackState.name());
                        spEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    spEditor.commit();
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Save the first completely visible item in the scrolling list
        savePlaylistState();

        // Paired with onRetainCustomNonConfigurationInstance, which sets this flag to true when
        // the activity is kept for a configuration change.
        retainingConfig = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Cleared in onCreate. Whenever it is true, the next adapter refresh or service connection
     * starts track 0 and clears it.
     */
    private boolean pendingRefresh;
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * On returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED runs a new expansion, SAVED reloads with the one-day age
     * limit, and any other status leaves the playlist as it is. The ad is refreshed only in the
     * expandable case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio238697_PlaylistManager.getStatus(this);
            // Any status other than EXPANDED or SAVED leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    /**
     * Saves everything needed to rebuild the track-info dialog, the refresh spinner and the title
     * after recreation. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending. Its presence in the bundle is what
        // makes onCreate treat the restart as restoring track info.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY=scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request is saved under StartProgressWhenActionReady, and refreshNeeded under
        // NeedRefreshAction, as onCreate expects.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction",refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

        outState.putString("StatusText",statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }


    /**
     * Binds the player service if no bind is done or in flight, and registers the state, ringtone
     * and playlist-manager receivers. In podcast mode it also binds the cache service and
     * registers its receiver. Each receiver is guarded by a null check, so it is registered once
     * per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed player-type preference takes effect the next time the
        // screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second path such as playTrackAt sees that
        // a bind is already under way.
        if (!serviceBound && !serviceBinding) {
            // Bind to the service
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerServiceConnection, BIND_AUTO_CREATE);
        }

        // The receivers are created here and set to null in onStop, so each start registers fresh
        // ones and every registration is paired with an unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache service is bound only when it is not already bound. cacheServiceBound is
            // set in its onServiceConnected, so a start before the connection arrives can issue a
            // second bind.
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            }
            if (audioCacheServiceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Runs the bar update on every start. If no service reference exists yet, the bar is just
        // disabled, and onServiceConnected updates it again once the bind completes.
        updateSeekBar();
    }


    /**
     * Mirrors onStart. It saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters every receiver, drops the cached views, and stops the blink and the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding. An expansion
        // started by expandPlaylist asks the manager to save afterwards (SAVE_AFTER_EXPANDING).
        if (playlistExpandable &&
            !Audio238697_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes isCancelled true, which ends the per-item loop in doInBackground and
        // keeps onPostExecute from refreshing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player connection is released only when it actually connected. A bind still in
        // flight keeps serviceBinding set.
        if (serviceBound) {
            unbindService(playerServiceConnection);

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

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these views makes them be looked up again. A null trackTitleView also makes the
        // next updateSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The blink is started again by onServiceConnected when the next onStart binds.
        if (blinkTimer != null) {
            // The time label is forced visible after stopping the timer, so a stop during the
            // invisible phase does not leave it hidden.
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Besides stopping the action, this clears refreshSpinning, so a spinner queued earlier is
        // not started later.
        stopRefreshSpinner();
    }


    /**
     * Cancels a pending metadata fetch and drops the service reference, which
     * onServiceDisconnected leaves in place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onSaveInstanceState has already stored this item, so a recreated activity still gets it
        // from the bundle.
        pendingTrackInfoItem = null;

        audioService=null;
    }


    /**
     * The empty body replaces the superclass version, which is not called, so leaving through Home
     * runs nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return compatChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238697_activity_title);
    }


    /**
     * Sends a SAVE to the playlist manager. The playlist itself does not travel in the intent; it
     * is handed over through the manager's static setCurrentPlaylist. The PLAYLIST_SAVED answer
     * needs no action here.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.action.SAVE",null, this, Audio238697_PlaylistManager.class);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238697_playlist.json");
        // The static playlist must be set before startService, so the manager finds it when it
        // handles the SAVE.
        Audio238697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }


    /**
     * Seeds the manager with a playlist built from the builder's id, modes and owner but without
     * track resources. The resource ids of the four track arrays are passed so the manager builds
     * the items itself. The answer is PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.action.EXPAND",null, getApplicationContext(), Audio238697_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio238697/playlist_719654_605300_238697";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio238697_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238697_track_files);
        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238697_track_titles);
        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238697_track_descriptions);
        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238697_track_types);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238697_playlist.json");
        // The manager writes the JSON file after expanding, which is why the EXPANDED receiver
        // branch does not call savePlaylist.
        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshSpinner();
    }


    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll row. If a refresh is pending and both playlist and service exist, playback
     * starts at track 0 when the service is stopped, or when it is paused on a different playlist.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238697));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // The row saved by savePlaylistState, or 0 (the top) when nothing was saved yet.
                int index = sharedPreferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A paused service on the same playlist is left alone, so a refresh does not throw
            // away a paused position.
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    // The flag is cleared only when playlist and service both exist. Otherwise
                    // onServiceConnected finishes the pending refresh once the service arrives.
                    pendingRefresh = false;
                }
            }
        }
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * is played at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Each entry's group names the action, and its item id is the playlist position, which
     * onContextItemSelected reads back. Track info is offered only when the item exists. The
     * ringtone entry also requires phone hardware, and each entry requires its enable flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony get no ringtone entry. setRingtoneFromItem also refuses
            // the ringtone type there, for requests that arrive another way.
            if (contextRingtoneEnabled && hasPhoneHardware()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }


    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by commas, then the uri for remote items. With no title, only the uri is used. For
     * example, title "Song", no artist, album "LP" and year "1970" give "Song (LP, 1970)", which
     * is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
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
                    title = text + ")";
                }
                // A remote item also gets its uri after a space, so the shared text points at the
                // stream or file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            } else {
                // With no title, the uri stands alone, or an empty string when the uri is also
                // empty. The result is still the listening_to string around that value, so it is
                // never empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }


    /**
     * Ignores every broadcast unless the service holds a playlist that isSameAs this activity's.
     * Playback started from another playlist therefore does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check covers all five actions, including errors.
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so senders must always
                    // include a valid state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        // While preparing, the pause button shows (playing is passed as true) and
                        // the position resets to 0:00, so the previous track's time is not left on
                        // screen.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop may have dropped the seek bar, so it is looked up again. The
                        // title is blanked unless it already shows the no-track string.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Stopped blanks the title; NOW_PLAYING_TEXT_CHANGED below applies the
                            // same no-track test.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused starts the blinking time display. Preparing, Stopped and Playing
                        // stop it and force the time visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // All rows are rebound after any state change, whichever state arrived.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra is read as 0, so the bar and label move to
                        // the start.
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text is replaced by an
                    // empty title when the service is stopped and the title is not the no-track
                    // string, which matches the Stopped branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Only a non-null message replaces the title; an error without a message
                    // leaves the current title.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * LOADED starts a CacheSyncTask, and ERROR shows the message as a toast. Any other action
     * carrying AUTOPLAY true plays the playlist entry whose uri matches FROM_URI. Whatever the
     * action, the adapter then receives the cache service again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio238697.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // showToast ignores a null or empty message, so an error without text shows
                // nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Handing the cache over again lets the rows pick up the changed entry states.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }


    /**
     * Dispatches the player buttons. Play, pause and stop go to the service through start intents
     * built from its action names. Prev and next go to the service only when it holds this
     * playlist. The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch(v.getId()) {
                case R.id.play:
                    // Play gives the service this activity's playlist and starts the play action
                    // at the playlist's current index, or at 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                                playlist!=null?playlist.getCurrentIndex():0);
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, prev and next go to the service.
                    // Otherwise only the local playlist's current index moves and the rows are
                    // redrawn, without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getRewindAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getSkipAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL;
                    // each change shows a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }


    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling when
     * shuffle is turned on. It then updates the indicator, saves the mode name and shows the
     * toast, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set the playlist's shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only turning shuffle on reorders; switching to sequential just changes the mode
            // field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the playlist held by the service
        Playlist audioServicePlaylist = audioService != null?audioService.getPlaylist():null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled on its own only when there is no local playlist
                // or the two orders differ. Otherwise the order it already shares with the local
                // playlist is kept.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // The mode is saved by name, which getShuffleMode parses with valueOf on the next read.
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if (spEditor != null) {
                spEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                spEditor.commit();
            }
        }

        // Menu-driven calls pass null and so show no toast; button-driven calls pass text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Tints the shuffle indicator for the mode. SHUFFLE changes only the tint and keeps the
     * drawable already set; SEQUENTIAL and any other mode reset the drawable and use the inactive
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // The drawable is not changed in this case.
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Repeat goes through the service's setRepeatMode, while shuffle writes the service playlist's
     * field directly. The local playlist, the indicator and the preference are updated in the same
     * way for both.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if (spEditor != null) {
                spEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                spEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint (inactive or active), as does any other mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView=(ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The primary-colour filter set first is then replaced by the active tint on
                    // the next line.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Both indicators are refreshed from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL. valueOf either returns a
     * constant or throws, so when preferences are available the result is never null. A stored
     * name that is not a ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode=null;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String shuffleModeString = sharedPreferences.getString(
                    PREF_PLAYLIST_MODE,Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        // These fallbacks run only when getSharedPreferences returned null.
        if (shuffleMode == null) {
            // Does the playlist record its own shuffle mode?
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // No playlist, so default to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(shuffleMode);
    }


    /**
     * Same scheme as getShuffleMode, with OFF as the default stored name. With preferences
     * available, the result comes from them, and an unknown stored name throws from valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode=null;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeString = sharedPreferences.getString(
                    PREF_REPEAT_MODE,Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            // Does the playlist record its own repeat mode?
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // No playlist, so default to off
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return(repeatMode);
    }


    /**
     * With sharing enabled, the share item is forced into the toolbar with the share icon;
     * otherwise it is removed. The refresh item stays only when refreshNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is started now that refreshMenuItem is set.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.onCreateOptionsMenu(menuInflater,menu,false));
    }


    /**
     * Checks the submenu entries that match the current modes each time the menu opens. ONE_TRACK
     * maps to the single entry, ALL_TRACKS to the all entry, and any other repeat mode to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuId=R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Options-menu actions. Stop, refresh, share and go-to-current always count as handled. The
     * shuffle entries never do, and the repeat entries do only with a playlist. Anything unhandled
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled=false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Refresh saves the scroll row first, then expands the playlist again from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The service's now-playing text is used unless it is empty or the no-track
                // string. A remote current item adds its uri after a space.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is used, when there is
                    // one.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When both sources give nothing, the text is the listening_to string filled with
                // ThemeColors.getName for defaultTextColor.
                if (shareText.length() == 0) {
                    shareText=getString(R.string.listening_to, ThemeColors.getName(this, defaultTextColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled=true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them. The
            // repeat entries change the mode and count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries do nothing here, not even in the
                // preferences.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled=true;
                break;
        }

        return(handled || super.onOptionsItemSelected(menuItem));
    }


    /**
     * A background of -1 means no toolbar colour, so the controls keep their background. The
     * foreground is passed on even when it is -1, which makes applyThemeColors use the toolbar
     * theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }


    /**
     * Sets activeColor from the given colour, or for -1 from the toolbar theme's text colour; it
     * keeps its previous value when there is no toolbar theme. inactiveColor becomes the theme's
     * secondary text colour for that active colour, or stays equal to it. Transport buttons and
     * time labels get the active colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor, so without a toolbar theme both tints match.
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), activeColor);
        }

        // Update the player view
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                    activeColor
                    , PorterDuff.Mode.SRC_IN
            );
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor
                    , PorterDuff.Mode.SRC_IN
            );
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                    this.activeColor
                    , PorterDuff.Mode.SRC_IN
            );
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor
                    , PorterDuff.Mode.SRC_IN
            );
        }
        // Both mode indicators are tinted inactive here, whatever the current modes;
        // updateModeIndicators retints them after the service connects.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor
                    , PorterDuff.Mode.SRC_IN
            );
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor
                    , PorterDuff.Mode.SRC_IN
            );
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }


    /**
     * Builds the managed dialogs. The progress dialog is indeterminate, and cancelling it stops a
     * running fetch. The info dialog inflates a layout that onPrepareDialog fills, and closing it
     * by button or by cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog=new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The dialog is removed, not just dismissed, so the next showDialog builds
                        // a new one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem=null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it, and
                // onSaveInstanceState and updateTrackInfoViews read its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // With showingTrackInfo false, a later save records that no dialog
                                // is open, and the next onCreate does not force a fresh playlist
                                // load.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section, hiding
     * heading, divider and text when a value is empty. For the progress dialog it starts the
     * matching metadata task for pendingTrackInfoItem, or moves straight to the info dialog when
     * there is no item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title section always shows, falling back to the no-title string. The
                        // other sections are hidden when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is shown or hidden as a unit of heading, divider line
                    // and text, so an empty artist leaves no blank heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll position is restored only when there is a description. It
                            // is posted so that it runs after layout, once the content height
                            // allows that offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied into a final local because the anonymous runnables below need it.
            final AudioItem finalAudioItem = pendingTrackInfoItem;
            if (finalAudioItem != null) {
                // Live streams fetch stream metadata from their uri. Other items read file
                // metadata, either from the app's assets or from their uri.
                if (finalAudioItem.type.isLiveStream()) {
                    // When isNewBadHtml is false, that is the uri is null or equals lastBadHtml,
                    // empty info is shown without starting a fetch.
                    if (isNewBadHtml(finalAudioItem.uri)) {
                        pendingTrackInfoItem = finalAudioItem;
                        MetadataFetchTask.ResultListener metadataFetchTaskListener = new Audio238697$16(this, finalAudioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataFetchTaskListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{finalAudioItem.uri});
                    } else {
                        showTrackInfo(finalAudioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = finalAudioItem;
                    TrackInfoListener metadataTaskListener = new Audio238697$17(this, finalAudioItem);
                    // Assets are read through a file descriptor from getAssets. Any other item
                    // goes to FileInfoTask with its uri.
                    if (finalAudioItem.isAsset()) {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(metadataTaskListener);
                        trackInfoTask = metadataTask;
                        try {
                            String url = finalAudioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: the folder and the uri joined by a slash, or the uri
                            // alone when the folder is null or empty. For example, folder "tracks"
                            // and uri "a.mp3" give "tracks/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        String title;
                                        if (finalAudioItem.title != null &&
                                                finalAudioItem.title.length() > 0) {
                                            title = finalAudioItem.title;
                                        } else {
                                            title = getString(R.string.track_has_no_title);
                                        }
                                        Toast.makeText(Audio238697.this, title, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(metadataTaskListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{finalAudioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, the change to the info dialog is posted, so it runs after
                // this prepare call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }


    /**
     * Copies the item, plus any stream metadata, into the fields that onPrepareDialog displays.
     * The stream section lists the online state, the current and unique listeners, the peak, the
     * maximum and the bitrate on separate lines. Artist, album and year are always cleared, and
     * the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // The comparison with TrackInfo2.empty() is by reference. A song title is placed under the
        // item title after two line breaks, for example "Radio", a blank line, then "Song". A
        // non-zero status reads as online.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // The platform line separator joins the title parts and the stream lines.
            String lineBreak=System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                    (trackInfo.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + lineBreak +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(trackInfo.currentListeners),
                                    Integer.valueOf(trackInfo.uniqueListeners)) + lineBreak +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(trackInfo.peakListeners)) + lineBreak +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(trackInfo.maxListeners)) + lineBreak +
                            getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // File tags are not shown: these sections are always emptied and so stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }


    /**
     * Clears the fetch state at once, then posts the change of dialog to the UI handler, which
     * lets it be called from any thread. The posted step removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem finalAudioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(finalAudioItem, trackInfo);
                    // Each newly shown track starts at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(finalAudioItem.uri);
                }
            });
        }
    }


    /**
     * True only for a non-null url that differs from lastBadHtml. For example, with lastBadHtml
     * null, any non-null url gives true, and a null url always gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean is7=false;
        if (url != null) {
            is7 = !url.equals(lastBadHtml);
        }
        return is7;
    }


    /**
     * When the refresh item exists, the action is applied at once and the queued flag cleared.
     * Otherwise the request is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning=true;
        }
    }


    /**
     * Stops the spinner when the menu item exists.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Cleared in every case, so a spinner that was only queued is never started later.
        refreshSpinning = false;
    }


    /**
     * The request code picks the sound type, and pendingRingtoneType supplies the playlist
     * position stored by ensureStorageAndSetRingtone. A cancelled request has empty arrays and
     * sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RETRIEVE_EXTERNAL_STORAGE_PERMISSION :
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_EXTERNAL_STORAGE_PERMISSION :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_EXTERNAL_STORAGE_PERMISSION :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending values are reset after every result, including codes passed to the
        // superclass, so a request completes or is dropped exactly once.
        pendingRingtoneItem = -1;
        pendingRingtoneType = -1;
    }


    /**
     * The item id carries the playlist position, and the group carries the action. An id of -1
     * goes straight to the superclass, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (contextRingtoneEnabled) {
                        // Setting a sound needs write-settings permission first, which
                        // canWriteSettings reports only from Android M on. Without it, the user is
                        // sent to the settings screen, and onActivityResult continues with the
                        // same code and position.
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(RETRIEVE_EXTERNAL_STORAGE_PERMISSION, position);
                        } else {
                            requestWriteSettingsForRingtone(RETRIEVE_EXTERNAL_STORAGE_PERMISSION, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(REQUEST_NOTIFICATION_SOUND_EXTERNAL_STORAGE_PERMISSION, position);
                        } else {
                            requestWriteSettingsForRingtone(REQUEST_NOTIFICATION_SOUND_EXTERNAL_STORAGE_PERMISSION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(REQUEST_ALARM_SOUND_EXTERNAL_STORAGE_PERMISSION, position);
                        } else {
                            requestWriteSettingsForRingtone(REQUEST_ALARM_SOUND_EXTERNAL_STORAGE_PERMISSION, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (contextShareEnabled) {
                        // The intent stays null when the item or the playlist is missing, so only
                        // a toast appears in those cases.
                        Intent intent=null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // buildNowPlayingText always wraps its result in listening_to, so
                                // this fallback applies only if that string can format to empty.
                                if (text.length() == 0) {
                                    text=getString(R.string.listening_to, ThemeColors.getName(this, defaultTextColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackInfoItem to choose and start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-and-play and plain download act only on downloadable items that are not
                // live streams.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play and plain download differ only in the last argument to
                        // download and in the AUTOPLAY extra of the fallback intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Without a bound cache service, the request goes to the service
                                // as a start intent carrying the uri.
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; there is no start-intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_NOW:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_NEXT:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause-after and stop-after act only when the chosen row is the current track of
                // a playlist that the service also holds. They then send the pause or stop action
                // straight away.
                case MENU_GROUP_PAUSE_AFTER:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                            // isCurrentIndex is consulted only when the service holds this
                            // playlist, so a row in an unrelated playlist never matches.
                            boolean isSelectedItem = playlistLoaded && playlist.isCurrentIndex(position);
                            if (isSelectedItem) {
                                audioService.startIndex=0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Same checks as pause-after, but it sends the stop action.
                case MENU_GROUP_STOP_AFTER:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                            boolean isSelectedItem = playlistLoaded && playlist.isCurrentIndex(position);
                            if (isSelectedItem) {
                                audioService.startIndex=0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Resets the stored position for the row's uri to 0 in the cache service. When the
                // row is the current track, it also seeks the player to 0. Rows are redrawn when
                // either happened.
                case MENU_GROUP_PLAYBACK_POSITION:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean displayCache = false;
                            boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                            boolean isSelectedItem = playlistLoaded && playlist.isCurrentIndex(position);
                            if (isSelectedItem) {
                                displayCache = true;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    // The cache write needs the bound service, but the redraw
                                    // after a seek happens either way.
                                    audioCacheService.putInt(playlist.getUri(position), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.putInt(playlist.getUri(position), 0);
                                    displayCache = true;
                                }
                            }
                            if (displayCache) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deleting uses the bound cache service when present, otherwise a DELETE start
                // intent with the uri.
                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group counts as handled, even when its guard skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Stores the request code in pendingRingtoneItem and the position in pendingRingtoneType. If
     * storage permission is missing, it asks for it, first through a confirmation dialog when the
     * platform says an explanation is due. If permission is already granted, it sets the sound at
     * once.
     */
    private void ensureStorageAndSetRingtone(int requestCode, int position) {
        pendingRingtoneItem = requestCode;
        pendingRingtoneType = position;

        // Without the grant, the answer arrives later in onRequestPermissionsResult, which reads
        // the stored position.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees
                DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the stored code, so the result maps back to the
                                // same sound type.
                                ActivityCompat.requestPermissions(Audio238697.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneItem);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later result or
                                // return does not act on it.
                                pendingRingtoneItem = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener=new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneItem = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held: the code maps to the RingtoneManager type, the sound is
            // set, and the pending values are cleared.
            switch (requestCode) {
                case RETRIEVE_EXTERNAL_STORAGE_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_EXTERNAL_STORAGE_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_EXTERNAL_STORAGE_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneItem = -1;
            pendingRingtoneType = -1;
        }
    }


    /**
     * Requires mounted external storage, a playlist and a valid index, with a toast for each
     * failure. Live streams are refused, and so is the ringtone type on devices without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist's folder and the type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid position gives null, which leads to the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(position)?playlist.getItem(position):null;
                if (audioItem != null) {
                    // The refusal names the requested type through getRingtoneTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is passed because asset items are stored relative to the
                        // playlist folder, as in onPrepareDialog.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Before Android M there is no runtime write-settings grant, so it reports true. From M on, it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return(canWrite);
    }


    /**
     * Only PHONE_TYPE_NONE counts as having no phone hardware.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone hardware.
        boolean hasPhoneHardware=telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneHardware;
    }


    /**
     * Maps the three RingtoneManager types used here to display strings.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws, so callers must pass one of the three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }


    /**
     * Stores the pending request in the same two fields as ensureStorageAndSetRingtone and asks
     * for confirmation. On yes, it opens the system write-settings screen for this package; on no
     * or cancel, it clears the pending values.
     */
    private void requestWriteSettingsForRingtone(int requestType, int position) {
        pendingRingtoneItem = requestType;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back in onActivityResult under
                        // REQUEST_WRITE_SETTINGS_FOR_RINGTONE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneItem = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener=new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneItem = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }


    /**
     * The same click listener is registered twice, and both listeners passed in tell the buttons
     * apart by their which argument. The cancel listener covers closing the dialog without a
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener,
                                DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(yesNoListener)
                .b(yesNoListener)
                .a(onCancelListener)
                .b()
                .show();
    }


    /**
     * Reuses one Toast and replaces its text, so quick mode changes update a single toast instead
     * of queueing several. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created with empty text only to get an instance; the real text is set
            // just below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * After the write-settings screen, the grant is checked again rather than relying on
     * resultCode. If the grant is there and a request is pending, the stored code and position
     * continue to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
            // Without the grant, the pending values are cleared, so the request ends there.
            if (canWriteSettings()) {
                if (pendingRingtoneItem != -1 && pendingRingtoneType != -1) {
                    ensureStorageAndSetRingtone(pendingRingtoneItem, pendingRingtoneType);
                }
            } else {
                pendingRingtoneItem = -1;
                pendingRingtoneType = -1;
            }
        }
        // The superclass is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Looks the view up only while it is missing, then reuses it.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }


    /**
     * This is also where the blink timer's view gets cached; the blink does nothing until this
     * method has run once.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }


    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return("Audio".toLowerCase() + "_event");
    }


    /**
     * Treats the cache service's string for the url as a file path, and is true only when that
     * file exists. A null or empty url, or a missing cache service, gives false.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getString(url)).exists();
    }


    /**
     * Enables and fills the bar only while the service holds this activity's playlist. It sets the
     * maximum from the duration, the position and both time labels, and restores the title if its
     * view was dropped. The once-a-second updater starts only while playing, and the play and
     * pause buttons are set to match.
     */
    private void updateSeekBar() {
        // The bar is looked up again on every call, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set from the duration before the labels; a duration of -1
                    // shows as 0:00 in the total label.
                    seekBar.setMax(audioService.getDuration());

                    // A dropped title view, for example after onStop or playTrackAt, triggers a
                    // rewrite from the service's now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Only ever start it if it's already playing...
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each enabled update.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic progress updates from the updater and
                        // receivers are ignored. Dragging seeks the player only while it holds
                        // this playlist, but the label follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Passing the service's playing state lets updatePlayPauseButtons show pause or
                // play to match.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Moves the playlist's current index. Then, if the adapter has an item at that position and a
     * service reference exists, it hands the playlist to the service and starts the play action
     * with that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // With no adapter or no item at the position, only the index moves and nothing is played.
        AudioItem audioItem = adapter != null?adapter.getItem(position):null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping the title view makes updateSeekBar write the new track's title.
            trackTitleView=null;
            // If the connection dropped, the same intent is used to bind again, and
            // onServiceConnected then updates the bar. Otherwise the bar is updated straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerServiceConnection, BIND_AUTO_CREATE);
            } else {
                // Already bound, so update immediately
                updateSeekBar();
            }
        }
    }


    /**
     * True whenever the service holds a playlist that isSameAs this one, whether playback is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playlistLoaded =
                audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return(playlistLoaded);
    }


    /**
     * Shows pause while playing this activity's playlist and play otherwise, so when both buttons
     * exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Registered in onStart and unregistered in onStop, together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist with the stored modes, reconcile it with the service, and refresh the list and
     * indicators. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean setPlaylistInService=false;

            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Decided before the playlist field is replaced, so it compares the service's
                    // playlist with the one the activity showed until now.
                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.isSameAs(playlist)) {
                        setPlaylistInService = true;
                    }
                }

                // The modes are read from preferences and applied to the loaded playlist, so it
                // follows the user's current choice rather than what was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through the same static slot that savePlaylist
                // and expandPlaylist fill.
                Playlist newPlaylist = Audio238697_PlaylistManager.getCurrentPlaylist();
                // Sanity check
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciling with the service runs before the adapter refresh, so the list is
                    // drawn with the carried-over current index.
                    bindLoadedPlaylist();

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // LOADED saves again here. EXPANDED does not, because expandPlaylist already
                    // asks the manager to save after expanding.
                    savePlaylist();

                    if (setPlaylistInService) {
                        // audioService is not null here, because setPlaylistInService is set only
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused player on this playlist restarts the blink, as onServiceConnected
                    // does.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.isSameAs(playlist)) {
                        setPlaylistInService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio238697_PlaylistManager.getCurrentPlaylist();
                // Sanity check
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindLoadedPlaylist();

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (setPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after EXPANDED, even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a STATUS value that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }


        /**
         * Reconciles the new playlist with the one the service holds. When the two do not match
         * but are the same playlist, the current position is carried over, and the new playlist
         * takes the service's playback state and is handed to the service. A service playlist that
         * is neither matching nor the same leaves the service untouched.
         */
        private void bindLoadedPlaylist() {
            Playlist newPlaylist=playlist;
            if (audioService != null && newPlaylist != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist != null) {
                    Playlist.prepare();
                    // If the playlists match, the index is not carried over; only the playback
                    // state is copied.
                    if (!serviceCurrentPlaylist.matches(playlist)) {
                        if (!serviceCurrentPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // The service's index is kept only while it still points at the item the
                        // service is actually playing. Otherwise that item is searched in the new
                        // playlist, first as an item and then by uri.
                        int currentItemIndex = serviceCurrentPlaylist.getCurrentIndex();
                        if (currentItemIndex == -1 ||
                                !AudioItem.areSame(serviceCurrentPlaylist.getItem(currentItemIndex),
                                        audioService.getCurrentItem())) {
                            AudioItem serviceCurrentAudioItem = audioService.getCurrentItem();
                            if (serviceCurrentAudioItem != null) {
                                currentItemIndex = newPlaylist.indexOf(serviceCurrentAudioItem);
                                if (currentItemIndex == -1) {
                                    currentItemIndex = newPlaylist.indexOfUri(serviceCurrentAudioItem.uri);
                                }
                            } else {
                                currentItemIndex = -1;
                            }
                        }
                        // An index of -1 or an out-of-range index leaves the new playlist's own
                        // current index unchanged.
                        if (newPlaylist.isValidIndex(currentItemIndex)) {
                            newPlaylist.setCurrentIndex(currentItemIndex);
                        }
                    }
                    // The new playlist's playback state is set to the service's current state, so
                    // the rows show the right playing or paused state.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }


    /**
     * Runs on a background thread after the cache loads. For each playlist item with a cache
     * entry, it clears the downloaded flag when caching is off or the file is gone, starts queued
     * auto-downloads, and resets stale PLAYING or STREAMING entries to STOPPED. The service's
     * current item is marked STREAMING, PLAYING or PAUSED. The result tells whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the receiver before execute. The task reads the activity's fields directly and
         * keeps the activity referenced until it finishes.
         */
        Audio238697 activity;

        @Override
        protected final Object doInBackground(Object[] values) {
            boolean reloadAll;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against. Every use of isCurrent below is paired with a test of
                    // playlistIsLoaded, so isCurrent never decides alone.
                    AudioItem currentItem = playlistIsLoaded?
                            activity.audioService.getCurrentItem():AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    reloadAll = false;
                    // isCancelled is checked on each iteration, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry is reset unless caching is enabled and the
                                // file exists. With caching disabled, every downloaded entry is
                                // reset; with it enabled, only entries whose file is
                                // missing are.
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.putBoolean(url, false);
                                    reloadAll = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download applies only to QUEUED entries, and only to
                                // downloadable items that are not live streams. A QUEUED entry
                                // never takes the reset branch below.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsLoaded || !isCurrent)) {
                                    // For example, with the service playing item 2 of this
                                    // playlist, an entry for item 5 still marked PLAYING becomes
                                    // STOPPED. Item 2 is then marked PLAYING, or STREAMING, by the
                                    // block below.
                                    activity.audioCacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                    reloadAll = true;
                                }
                            }
                            // The current item's mark is written whether or not it already had a
                            // cache entry, and a stopped player writes no mark.
                            if (playlistIsLoaded && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        reloadAll = true;
                                    } else {
                                        activity.audioCacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        reloadAll = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    reloadAll = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked; playing marks are
                    // left as they are.
                    int playlistLength = activity.playlist.size();
                    reloadAll = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.contains(url) &&
                                    activity.audioCacheService.getItem(url).downloaded &&
                                    !(cacheEnabled && activity.hasCachedFile(url))) {
                                activity.audioCacheService.putBoolean(url, false);
                                reloadAll = true;
                            }
                        }
                    }
                }
            } else {
                reloadAll = false;
            }

            return(new Boolean(reloadAll));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the list still exists. A cancelled task gets
         * onCancelled instead and does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean reloadAll = (Boolean)result;
            // The result is unboxed here; doInBackground always returns a Boolean, so it is never
            // null.
            if (!isCancelled() && reloadAll && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The current sync task, replaced on each LOADED and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }


    /**
     * Writes the title and records it in statusText, so it is saved with the instance state and
     * used by the Stopped and now-playing checks.
     */
    private void setTrackTitle(String value) {
        // statusText is set even when the view is missing, so a title set before the controls
        // exist is still saved.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }
}
