/*
 * Runs an audio playlist screen: it builds a Playlist from resource arrays or loads one, shows it
 * in a RecyclerView, and drives playback by binding to AudioService and sending it play, pause,
 * stop, skip and rewind intents. Broadcast receivers carry the service's state, position,
 * now-playing text and errors back into the seek bar, the time labels and the play and pause
 * buttons. Expandable playlists go through Audio237037_PlaylistManager, which this screen asks to
 * load, expand or save, and which answers with broadcasts; syncServicePlaylist then hands the
 * result to the service so the playing track survives the swap. With the PODCAST player type it
 * also binds AudioCacheService and runs CacheSyncTask to bring cache entries in line with files on
 * disk and with the player. Bindings and receivers are set up in onStart and released in onStop,
 * and shuffle and repeat modes persist in shared preferences shared by both playlists.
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
import android.widget.AdapterView;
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
 * Serves as the click listener for the transport buttons and as both the row-click and the
 * context-menu listener of PlaylistAdapter; refreshAdapter passes this activity to the adapter in
 * all three roles, so row taps end in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio237037 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Context menu groups, also used as permission request codes
    private static final int ACTION_RINGTONE = 1;
    /**
     * The ACTION_* values have two jobs: they are context menu group ids read back in
     * onContextItemSelected, and they are the requestCode handed to requestStoragePermission and
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map a grant straight to
     * a ringtone type. They must stay distinct from REQ_CODE_WRITE_SETTINGS (50) and from one
     * another.
     */
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 3;
    private static final int ACTION_SHARE = 4;
    /**
     * Group of the track info entry; its value has to differ from every other group here because
     * onContextItemSelected decides what to do by the group id alone.
     */
    private static final int ACTION_TRACK_INFO = 6;

    // Context menu groups for playback and cache actions
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Groups 11 to 19 pick playback and cache actions in onContextItemSelected; as with the
     * ACTION_* groups, the menu item's id holds the track index, so each case reads the row from
     * the playlist by that id.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_FIRST = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_CACHED_FILE = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show; removeDialog forces the next showDialog to build
     * it again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for write settings dialog
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    // Preferences holding the shuffle and repeat modes
    private static final String DEFAULT_PREFERENCES = "com.talvalia.anna.All.fayrouz2018.AudioActivity";

    // Analytics-related items
    private static boolean analyticsEnabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Create RecyclerView for displaying track list
    protected RecyclerView trackList;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshAdapter can scroll
     * back to it through the "listIndex" preference.
     */
    protected LinearLayoutManager trackLayoutManager;

    // The connection to the playback service
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding marks a bind request
     * that has been made but not yet answered, so onStart does not bind twice. onStop clears both
     * together after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and sets it back to null, which keeps
     * registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The connection to the cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private Cache cacheClient;
    /**
     * Most recent reconcile task, created by the cache receiver on each LOADED broadcast and
     * cancelled in onStop so it stops walking the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheStateTask;
    private AudioCacheServiceReceiver cacheReceiver;

    // Context menu and action bar options
    private boolean showRingtoneOption = true;
    /**
     * These flags decide both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry; showShareAction separately controls the share
     * action in the toolbar menu.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * onCreate sets this to false; when it is true, the next service connection or refreshAdapter
     * starts track 0 and clears it, so a refresh starts playback at most once.
     */
    private boolean refreshPending;
    private int toolbarColor;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Null until onCreateOptionsMenu finds the refresh item while needRefresh is set;
     * showRefreshItem and hideRefreshItem touch the item only when this is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu acts on it later, and it is kept in the saved instance state so
     * recreation does not lose it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists, and it survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * True when the track types and files resources describe a playlist the manager has to expand;
     * it selects the load path in onCreate, the re-sync in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    // Create playlist of tracks represented by AudioItems
    private Playlist playlist;

    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; it is saved across recreation so the title shows before
     * the service reports again, and the Stopped and now-playing handlers compare it with the
     * no_track placeholder.
     */
    private String statusText;

    // Track info dialog state
    private View trackInfoView;
    /**
     * The trackInfo* values are what the track info dialog shows: fillTrackInfo writes them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated dialog shows
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being looked up; a non-null value means the progress dialog's
     * lookup is still open, and onCreate treats a restored non-null value as such a lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Loadable trackInfoTask;
    /**
     * isNewErrorHtml compares a live stream's uri against this value; a stream whose uri equals it
     * skips the metadata fetch and gets empty track info. It is restored from the "LastBad7Html"
     * key.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track info dialog is up; both listeners on that dialog clear it, and
     * onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;

    // Source used for sharing, pending permission request and type of player to use
    int fallbackSourceId = -1;
    /**
     * pendingRequestCode and pendingItemId together remember which ring action and which track
     * wait for a permission; both are -1 when nothing waits, and each path that ends a request
     * sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Re-read in every onStart; only PODCAST binds the cache service and registers the cache
     * receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Starting value until applyThemeColors replaces it; onCreate calls applyThemeColors, so the
     * controls are colored before the user sees them.
     */
    private int themeColor = -536870913;
    private int activeColor = -536870913;

    // State indicators
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; the track info paths post to it so dialog work
     * runs on the UI thread even when a lookup ends elsewhere.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Connection to AudioService; on connect it reconciles the local playlist with the service's
     * one before the shuffle and repeat icons are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Callback for when the local service is connected
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A Bound Service is created, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled below, so if they differ at this moment the
            // seek bar is left disabled until a later update.
            updateSeekBar();
            // A service that is already paused makes the time label flash at once, matching what
            // the Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Same content: the activity adopts the service's object so both share the
                    // current index and play state, and the adapter is pointed at that object as
                    // well.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Make these reference the same playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the track list
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes the local playlist
                    // without autoplay; a non-empty different playlist on the service is left
                    // untouched.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was ready starts the first track now that
                // it is.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Adjust shuffle icon
            updateShuffleIndicator(getShuffleMode());

            // Adjust repeat icon
            updateRepeatIndicator(getRepeatMode());
        }

        // Callback for when the local service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the last instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound only for the PODCAST player type.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Callback for when the local service is connected
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A Bound Service is created, cast the IBinder and get the AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Asks the cache to load its stored entries from "Audio237037_cache.dat"; the cache
            // receiver reacts to a LOADED broadcast by starting CacheSyncTask.
            cacheService.queueLoad("Audio237037_cache.dat");
        }

        // Callback for when the local service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache reference held for the rows is dropped with the binding.
            cacheClient = null;
        }
    };

    // Flashes the current time to indicate that the player is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label: when blinkVisible is false the label is hidden and the
            // flag turns true, so the next tick shows it again, making the time flash at the
            // BlinkTimer's period.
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
     * Self-reposting updater that moves the seek bar and the time label while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the bar then receives -1 and
                    // the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posts itself again after 1000 ms only while playing, so the chain ends when
                    // playback stops; updateSeekBar, which the Playing broadcast calls, starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Set activity title
        setToolbarTitle(R.string.Audio237037_activity_title);

        // Initialize controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; with NO_ID as inflated id the new view
        // keeps the id of its layout root. A stub already inflated or absent leaves the controls
        // as they are.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields so updatePlayPauseButtons and applyThemeColors find the
        // same views later; the null checks avoid looking them up twice.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Ensure play button toggles playback
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create the RecyclerView for displaying tracks
        trackList = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, as trackList is used without a null check here
        // and in playTrackAt and the receivers.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Ensure we have the default source ID for sharing
        if (fallbackSourceId == -1) {
            // The -1 start value means no source id yet; a value kept in the field is not
            // replaced.
            fallbackSourceId = ThemeColors.getDefault(this);
        }

        // Restore instance state, if available
        boolean retrieving = false;
        // Restores the track info dialog text, the lookup in progress and the refresh flags saved
        // by onSaveInstanceState, and puts the last title back on screen.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastErrorHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was running when the activity was destroyed;
            // this later forces the playlist to be reloaded regardless of its age.
            retrieving = (pendingTrackItem != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Load, expand or build the playlist
        refreshPending = false;
        // When the manager is idle the playlist is either loaded (expandable) or built right here
        // from resource arrays; when it is already loading or expanding, the activity waits for
        // its broadcast instead of starting a second request.
        if (!Audio237037_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio237037_track_types,
                    R.array.Audio237037_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age 0 when a track info dialog or lookup is being restored, otherwise
                // 86400000 ms, that is 24 × 60 × 60 × 1000, one day; the manager receives it as
                // MAX_AGE_MILLISECS.
                loadPlaylist((showingTrackInfo || retrieving) ?
                        0L : 86400000L);
            } else {
                // Builds the non-expandable playlist synchronously from the files, titles,
                // descriptions and types arrays, using the same id string as expandPlaylist and
                // the stored shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio237037/playlist_719654_605300_237037";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio237037_track_files,
                        R.array.Audio237037_track_titles, R.array.Audio237037_track_descriptions,
                        R.array.Audio237037_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The first call creates the adapter, so the list appears as soon as onCreate
                // finishes.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the flags restored
            // from the bundle are kept.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio237037_track_types, R.array.Audio237037_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the refresh progress; if the menu is not built
            // yet, showRefreshItem defers it through startProgressWhenReady.
            if (Audio237037_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored only when the window manager gives a display.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no foreground color is known yet, so applyThemeColors takes the color from the
        // toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the lookup so its result does not try to show a dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            // Stops the flashing so the timer no longer touches the time label.
            blinkTimer.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists re-sync on return: an EXPANDED stored status expands again,
        // SAVED loads the stored copy with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio237037_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row, play state and current index before the activity can be stopped or
        // killed.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending lookup item is stored only when one exists, and onCreate reads a missing key
        // as null.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0 through the getInt default.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // -1 stands for no swatch color; the background is then left as is, but the foreground
        // color is still applied below.
        if (toolbarColor != -1) {
            // Set the background color to that of the toolbar
            this.toolbarColor = toolbarColor;
            // The inflated controls must keep the id music_controls for this lookup to find them.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared helper with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237037_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the Shuffle menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            // Get the submenu associated with shuffle menu item
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Check the corresponding on/off menu item
                int i;
                // Any mode other than SEQUENTIAL checks the On item, so the submenu mirrors the
                // stored preference each time it opens.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleMenu.findItem(i);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Get the Repeat menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            // Get the submenu associated with repeat menu item
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Check the corresponding menu item
                int i;
                // The stored repeat mode picks the radio item; an unknown mode falls back to Off.
                switch (getRepeatMode()) {
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(i);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the options menu from XML
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            // Ensure Share displays as an action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove Share option
            menu.removeItem(R.id.share);
        }
        // With needRefresh the refresh item is kept and remembered; a progress request made before
        // the menu existed, recorded in startProgressWhenReady, is acted on now. Without it the
        // item is removed and the reference cleared.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Get the result and return it
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Assume the menu action will be handled below,
        // until the default is reached
        boolean handled = true;
        int menuId = menuItem.getItemId();
        switch (menuId) {
            // Only shows a toast; it neither scrolls nor changes the selection.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                // Determine what we are going to share
                String itemText = "";
                // Text comes, in order of preference, from the service's now-playing title (unless
                // it is the no_track placeholder) followed by a remote item's uri, then from the
                // local current item, then from this screen's source name. For example, title
                // "Song" and a remote uri u give the listening_to text for "Song", a space and u.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        itemText = getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += item.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    itemText = describeTrack(playlist.getCurrentItem());
                }
                // Nothing usable found: the source name from fallbackSourceId is shared instead.
                if (itemText.length() == 0) {
                    // Use the name of this activity's source
                    itemText = getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to,
                            ThemeColors.getName(this, fallbackSourceId));
                }

                // Share the text
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                break;
            }

            // Saves the list state first, then asks the manager to expand the playlist afresh;
            // progress shows until PLAYLIST_EXPANDED or an ERROR arrives.
            case R.id.refresh: {
                // Save current playlist in case we're paused
                savePlaylistState();

                // Refresh the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Stopping goes through startService with the service's own stop action, so it works
            // while bound as well.
            case R.id.stop: {
                if (audioService != null) {
                    // Stop the Audio service
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }

            // Shuffle items set handled to false, so super.onOptionsItemSelected still sees them
            // after the mode has changed.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Without a playlist the repeat items are passed on to super without changing the
            // mode.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        // Anything not handled above goes to the base class.
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Determine whether or not to stream or cache
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio service
        if (!serviceBound) {
            // serviceBinding blocks a second bind while the first is pending; BIND_AUTO_CREATE
            // creates the service if it is not running.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this,
                        AudioService.class);
                // The bind intent names AudioService and the START action and sets PLAYER_TYPE to
                // 0.
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Initialize an instance of the receiver if there is none
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to one
            // AudioServiceReceiver, which checks the action itself.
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

        // Initialize an instance of the Ringtone receiver, if there is none
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService come back through this filter.
            IntentFilter intentFilter = new IntentFilter(
                    "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register a PlaylistManager receiver
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts of the playlist manager all
            // go to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache service is bound only when not bound already; cacheBound turns true in
            // onServiceConnected.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                // The cache receiver listens for status, loaded, downloaded, already-cached and
                // error broadcasts under this action prefix.
                IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Update the seek bar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding, so two writes to the same file are not started together.
        if (playlistExpandable && !Audio237037_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop synchronizing playlist state with the cache service state
        if (cacheStateTask != null) {
            // Cancelling with interruption ends the reconcile loop at its next isCancelled check
            // and keeps onPostExecute from redrawing.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from the Audio service
        if (serviceBound) {
            // Unbinding does not clear audioService; both flags are reset so the next onStart
            // binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers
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
        // The cache binding and receiver are released only when they were made, which is only for
        // the PODCAST player type.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear references
        trackTitleView = null;
        // Views found lazily are dropped so the next lookups find them afresh; a null
        // trackTitleView also lets updateSeekBar set the title again.
        seekBar = null;

        // Reset the state of the refresh item
        hideRefreshItem();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Display the specified dialog
        switch (id) {
            // The info dialog's view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view; both listeners attached
            // clear showingTrackInfo when the dialog goes away.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a infoBuilder = new android.support.v7.app.c.a(this).a();
                return infoBuilder
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();

            // Spinner shown while a lookup runs; it is indeterminate because the tasks report no
            // progress.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the running lookup, clears the pending
                        // item and removes the dialog so the next showDialog builds it anew; with
                        // no task running, the cancel does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Outside the title, each row (artist, album, year, listener statistics, description)
        // follows one rule: a non-empty value shows its heading, divider line and text, and an
        // empty or null value hides all three.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView dataView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoArtist);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                dataView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoAlbum);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                dataView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoYear);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                dataView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                dataView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoDescription);
                        dataView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown, and
                        // it is posted so it runs after layout, when the scroll view knows its
                        // content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing this dialog is what starts the lookup: a live stream fetches stream
            // metadata unless its uri equals lastErrorHtml, an asset reads tags through an asset
            // file descriptor, and any other item goes through FileInfoTask. Each task is stored
            // in trackInfoTask and reports to a listener built from this activity and the item.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A stream uri equal to lastErrorHtml, or a null uri, skips the network fetch
                    // and shows the item's own fields with empty metadata.
                    if (isNewErrorHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        MetadataFetchTask.ResultListener callback = new Audio237037$16(this, pendingItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    TrackInfoListener callback = new Audio237037$17(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetTrackInfoTask tagTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = tagTask;
                        try {
                            String uri = pendingItem.uri;
                            // A playlist with a folder opens its assets under that folder; for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                            // empty folder keeps the bare uri.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + '/' + uri;
                            }
                            // openFd throws IOException for an asset that cannot be opened as a
                            // file descriptor, which leads to the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            tagTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ErrorPostRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        FileInfoTask streamTask = new FileInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the spinner is removed on
                // the UI thread.
                if (uiHandler != null) {
                    uiHandler.post(new NotFoundPostRunnable(this));
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Play the selected track
        if (position >= 0) {
            // Negative positions are ignored; valid ones start that track through playTrackAt.
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        // Handle button clicks
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, using the service's play action through
            // startService.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start the Audio service
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the Audio service
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop the Audio service
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.next) {
                // When the service plays this playlist it skips by itself; otherwise only the
                // local selection moves and the list redraws, and playback does not start.
                if (isPlaybackActiveForPlaylist()) {
                    // Move to the next item in the playlist and start it (manually)
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Adjust the selected item
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Ensure the RecyclerView is updated
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                // Mirror of next: the service rewinds when it plays this playlist, else the local
                // selection steps back.
                if (isPlaybackActiveForPlaylist()) {
                    // Moves to the previous item in the playlist and start it (manually)
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Adjust the selected item
                    playlist.previous();

                    // Ensure the RecyclerView is updated
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.talvalia.anna.All.fayrouz2018.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.talvalia.anna.All.fayrouz2018.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Every item added uses the row index as its id, which is how onContextItemSelected learns
        // which track was long-pressed; an invalid index or no playlist leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Add title, as appropriate
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ACTION_TRACK_INFO, index, 0,
                        com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_title);
            }

            // Add sub-menu items
            if (showRingtoneOption && hasTelephony()) {
                // The ringtone entry also requires telephony; notification and alarm entries only
                // need their flags.
                menu.add(ACTION_RINGTONE, index, 0,
                        com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(ACTION_NOTIFICATION, index, 0,
                        com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(ACTION_ALARM, index, 0,
                        com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(ACTION_SHARE, index, 0,
                        com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id holds the track index that onCreateContextMenu stored there.
        int index = item.getItemId();
        // INVALID_POSITION goes straight to the base class without looking at the group.
        if (index != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                // Storing the item and then showing the spinner dialog starts the lookup, because
                // onPrepareDialog reads pendingTrackItem.
                case ACTION_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            pendingTrackItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Ring actions need write-settings permission first and storage permission second;
                // each branch records the action and index as pending so the later callback can
                // finish the job.
                case ACTION_RINGTONE: {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_RINGTONE, index);
                        }
                    }
                    break;
                }

                case ACTION_NOTIFICATION: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case ACTION_ALARM: {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_ALARM, index);
                        }
                    }
                    break;
                }

                // A missing playlist or row shows an error toast and nothing is shared;
                // describeTrack builds the text for a valid row.
                case ACTION_SHARE: {
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                String itemText = describeTrack(selected);
                                if (itemText.length() == 0) {
                                    // Use the name of this activity's source
                                    itemText = getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to,
                                            ThemeColors.getName(this, fallbackSourceId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, com.talvalia.anna.All.fayrouz2018.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Both play entries start the long-pressed row through playTrackAt.
                case MENU_PLAY_NOW: {
                    // Play the selected track
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_PLAY_FIRST: {
                    // Play the selected track
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause, stop and reset act only when the long-pressed row is the current item of
                // the playlist the service plays; autoplay is switched off first so the service
                // does not carry on by itself.
                case MENU_PAUSE: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }

                case MENU_STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }

                // Reset seeks to 0 for the playing row and stores 0 in the cache under the row's
                // uri; for another row it only writes the cache, and without a cache service
                // nothing changes and the list is not redrawn.
                case MENU_RESET: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Update the display
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Live streams and items that are not downloadable are skipped; a bound cache
                // service downloads directly, otherwise a DOWNLOAD intent with AUTOPLAY true is
                // sent to AudioCacheService.
                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        // Use playlist to check settings
                        AudioItem selected = playlist.getItem(index);
                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same as download-and-play but with autoplay off, so the file is only cached.
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        // Use playlist to check settings
                        AudioItem selected = playlist.getItem(index);
                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one the entry is ignored.
                case MENU_CANCEL_DOWNLOAD: {
                    if ((playlist != null) && (cacheService != null)) {
                        // Use playlist to check settings
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Cancel the download
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }

                // Deletion goes to the bound cache service or, if there is none, to a DELETE
                // intent for AudioCacheService.
                case MENU_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        // Use playlist to check settings
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Delete the cached file
                            if (cacheService != null) {
                                cacheService.deleteFile(selected.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Groups not listed above are left to the base class, which decides the return
                    // value.
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        // Return an indication of whether or not we handled the context menu item selected by user
        return handled;
    }

    /**
     * Receives the service's broadcasts and mirrors them into the controls of this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Creates an instance of the broadcast receiver
        public AudioServiceReceiver() {
            super();
        }

        // Defines the callback for receiving broadcast intents
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what notification we have received
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another playlist's events do not move these controls.
            if (isPlaybackActiveForPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    // Track the play/pause state of the Audio service, so we can set
                    // this icon in the controls
                    String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; valueOf
                    // throws on any other value, including null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        // Preparing shows the new title and the pause button, stops the flashing
                        // and rewinds the bar and label to 0:00 before the track starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Paused shows the play button and makes the current time flash.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        // Stopped rewinds the bar, shows the play button, stops the flashing and
                        // clears the title unless it already shows the no_track placeholder.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Ensure the RecyclerView is updated
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    // Redraws the rows after every state change so the adapter's per-row state
                    // follows the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no_track placeholder; a non-empty text
                    // arriving while the service is stopped is blanked unless the title already
                    // shows the placeholder.
                    String trackTitle = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(com.talvalia.anna.All.fayrouz2018.R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(com.talvalia.anna.All.fayrouz2018.R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Display message in player UI
                    String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    // ERROR messages replace the title; a missing message leaves it unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private void showRefreshItem() {
        // With the menu present the item is updated at once and the deferred flag cleared;
        // otherwise the flag asks onCreateOptionsMenu to act once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start progress when the option menu has been created later-on
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Update the Refresh action
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // The deferred flag is cleared whether or not the item exists, so a hidden spinner cannot
        // come back on the next menu creation.
        startProgressWhenReady = false;
    }

    // Stop flashing the current time and keep it visible
    private void stopBlinking() {
        // The label is made visible on stop so a flash stopped halfway does not leave the time
        // hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Start flashing the current time
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        // The seek bar may have been cleared by onStop, so it is looked up again when needed.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call, then either enables it and mirrors the service's
     * track (maximum, position, total time and title) or disables it when the service is absent or
     * plays another playlist.
     */
    private void updateSeekBar() {
        // Set the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaybackActiveForPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and position share the
                    // same unit.
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView means the title has not been set since it was last
                    // cleared, so it is taken from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 from the service means no position yet; the bar and label then show the
                    // start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService
                            .getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Continue updating seek bar once per second, if media is playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain; it runs only while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set listener on seekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; the label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlaybackActiveForPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update Play and Pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Set values for play and pause buttons
        boolean playing = isPlaying && isPlaybackActiveForPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Set current time for media being played
        if (currentTimeView == null) {
            // The label view is cached after the first successful lookup.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Set total time for media being played
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Set the current track title
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException, and every caller in this class passes one of the three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(com.talvalia.anna.All.fayrouz2018.R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts and swaps in the playlist it has loaded or
     * expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Creates an instance of the broadcast receiver
        public PlaylistManagerReceiver() {
            super();
        }

        // Defines the callback for receiving broadcast intents
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what notification we have received
            final String action = intent.getAction();
            // sameAsServicePlaylist is computed before playlist is replaced, as afterwards it
            // would compare against the new object; a service with no playlist counts as the same.
            if ("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Retrieve the Playlist
                boolean sameAsServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap and written onto the new playlist, so a loaded
                // file cannot change the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio237037_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set values we want to retain
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and play state are carried over to the new
                    // playlist before the adapter shows it.
                    syncServicePlaylist(playlist);

                    // Display the playlist
                    refreshAdapter();

                    // Makes sure our shuffle and repeat modes are shown
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist, in case of future fallback
                    savePlaylist();

                    // If playlist is same as audio service's playlist, update the playlist
                    // reference on the service to point to the new object
                    if (sameAsServicePlaylist) {
                        // Set the service playlist
                        audioService.setPlaylist(playlist);
                        // When the old playlist matched the service's, the service is pointed at
                        // the new object again, which keeps later isSameAs checks true.
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar
                    updateSeekBar();
                    // A paused service playing this playlist makes the time flash, as the Paused
                    // broadcast would.
                    if ((audioService != null) &&
                            isPlaybackActiveForPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Flash the current time as we are paused
                        startBlinking();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Get a fresh, updated playlist
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion results are handled like a load, except that the playlist is not saved
                // here and the refresh progress is hidden afterwards.
                boolean sameAsServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio237037_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set values we want to retain
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Display the playlist
                    refreshAdapter();

                    // Makes sure our shuffle and repeat modes are shown
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If playlist is same as audio service's playlist, update the playlist
                    // reference on the service to point to the new object
                    if (sameAsServicePlaylist) {
                        // Set the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Reset the status of the refresh item
                hideRefreshItem();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.ERROR".equals(action)) {
                // On ERROR with status ERROR_EXPANDING the refresh progress stops; other statuses,
                // or a missing STATUS extra, change nothing. The extra must be a PlaylistStatus
                // name for valueOf.
                String value = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Keeps the current track and playback state when the service gets the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; with no service playlist the new one
        // is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the local one, only the playback state is
                // copied. Otherwise the new playlist must be the same as the service's one or
                // nothing is handed over, and the current index is then carried across.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it is set and its item is the one
                    // the service plays. If not, the playing item is searched for in the new
                    // playlist, first as an item and then by uri; for example a playing item found
                    // at position 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // state at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isNewErrorHtml(String html) {
        // True for any non-null uri different from lastErrorHtml; a null uri is never new, so it
        // never triggers a fetch.
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Removes the spinner on the UI thread when there was no item to look up.
     */
    private class NotFoundPostRunnable implements Runnable {
        private Audio237037 activity;

        public NotFoundPostRunnable(Audio237037 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Removes the spinner and shows the item's own details after its asset could not be opened.
     */
    private class ErrorPostRunnable implements Runnable {
        private Audio237037 activity;
        private AudioItem item;

        public ErrorPostRunnable(Audio237037 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Display the simple track information
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Clears the pending lookup at once, then on the UI thread replaces the spinner with the info
     * dialog; resetting trackInfoScrollY before showDialog makes onPrepareDialog scroll to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        // The empty TrackInfo2 instance is recognised by identity, so only a result other than
        // that shared instance builds the statistics text.
        if ((metadata != null) && (metadata != TrackInfo2.empty())) {
            String separator = System.getProperty("line.separator");
            // A stream song title goes below the item title after a blank line; for example
            // "Radio" and "Tune" give "Radio", two line separators and "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Status 0 reads offline, any other value online; the lines that follow give current
            // and unique listeners, the peak, the maximum and the bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty here, so onPrepareDialog hides those rows; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A blank expander carrying id, modes and owner is parked in the manager as its current
     * playlist before the EXPAND intent, which carries the resource array ids and the file name;
     * the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Expand the selected playlist
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237037_PlaylistManager.class);

        // Request automatic expansion, ensuring shuffle and repeat options are included
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio237037/playlist_719654_605300_237037";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads the current playlist from its static slot, so this must be set before
        // the intent is sent.
        Audio237037_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237037_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237037_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237037_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237037_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio237037_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to Audio237037_playlist.json,
        // where loadPlaylist finds it next time.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show we are refreshing
        showRefreshItem();
    }

    private void refreshAdapter() {
        // Creates the adapter once and later only swaps its playlist; it then scrolls to the
        // stored first row and, if a refresh asked for it, starts track 0 when the service is
        // stopped or is paused on a different playlist.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                // Create an adapter
                PlaylistAdapter playlistAdapter =
                        new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio237037);
                // A cache service loaded before the list was shown gives the new rows their states
                // at once.
                trackList.setAdapter(playlistAdapter);
                // A cache loaded before the list was shown gives the rows their states.
                playlistAdapter.setCache(cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Update the list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by savePlaylistState, 0 when none was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playback (if in refresh mode)
            if (refreshPending && (playlist != null) && (audioService != null)) {
                // Playback that is running, or paused on this same playlist, is not interrupted by
                // a refresh.
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with missing parts dropped and appends the uri for
     * remote items; with no title it falls back to the uri. For example title "Song", album "Best"
     * and year "1999" with no artist give "Song (Best, 1999)". Every path ends in the listening_to
     * string, so a null item yields that string formatted with an empty argument.
     */
    private String describeTrack(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = title + " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ')';
                } else {
                    itemText = title;
                }
                if (audioItem.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += ' ';
                    }
                    itemText += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    itemText = audioItem.uri;
                }
            }
        }
        return getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to, itemText);
    }

    private void showToast(String message) {
        // Show a message to the user
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if the permission now holds and an action is
        // pending, the storage step follows; otherwise the pending action is dropped. The result
        // code is not consulted because the permission itself is checked again.
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                // Permission denied
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime write-settings permission, so writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPlaybackActiveForPlaylist() {
        // True only when the service is known and holds a playlist the local one isSameAs; most
        // controls use this to decide whether to act on the service.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedOnDisk(String uri) {
        // The cache's string for a uri is treated as the cached file's path, and that file must
        // exist; an empty or null uri is never cached.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getString(uri)).exists();
    }

    /**
     * Receives the cache service's broadcasts, starts the reconcile task when entries are loaded
     * and refreshes the rows after every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each LOADED broadcast starts a new CacheSyncTask, which brings the loaded entries in
            // line with the files and the player.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheStateTask = new CacheSyncTask();
                // The task reaches the activity's fields through this reference, so it must be set
                // before execute.
                cacheStateTask.activity = Audio237037.this;
                cacheStateTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors appear as a toast; showToast skips a missing message.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && (playlist != null)) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            // The rows take the current cache on every broadcast so each entry's state shows.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its static slot before the SAVE
        // intent, which carries only the file name.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.action.SAVE", null,
                this, Audio237037_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio237037_playlist.json");
        Audio237037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxPlaylistAge) {
        // The manager reads Audio237037_playlist.json and rejects a copy older than the given age;
        // its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to an
        // expansion.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.action.LOAD",
                null, this, Audio237037_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio237037_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    private void requestStoragePermission(final int requestCode, int itemId) {
        // The pending action is stored first so the dialog and result callbacks can read it. There
        // are three outcomes: already granted sets the ringtone at once; previously denied shows
        // an explanation whose positive button asks again; otherwise the permission is asked for
        // directly.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Permission to write to the storage card has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user that the feature is unavailable because the
                // features requires a permission that the user has denied.
                showConfirmDialog(getString(com.talvalia.anna.All.fayrouz2018.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Asks with the pending code, so onRequestPermissionsResult receives
                            // the ACTION_* value and maps it to a ringtone type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission. The result will be received in
                                // onRequestPermissionResult()
                                ActivityCompat.requestPermissions(Audio237037.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            // Declining or any other button drops the pending action.
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }

            // Directly request the permission. The result will be received in
            // onRequestPermissionResult
            ActivityCompat.requestPermissions(Audio237037.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // Permission to write to storage has already been granted, so
            // write the file
            switch (requestCode) {
                case ACTION_RINGTONE: {
                    setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case ACTION_NOTIFICATION: {
                    setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ACTION_ALARM: {
                    setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }
            // The granted path finishes synchronously, so the pending state is cleared here
            // instead of in a callback.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the request for permission
        switch (requestCode) {
            case ACTION_RINGTONE: {
                // An empty grantResults, which the platform reports when the request was
                // interrupted, counts as denied.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case ACTION_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ACTION_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending state is cleared in every case once a result has arrived.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Shows an explanation first; only its positive button opens the system write-settings screen,
     * whose return comes to onActivityResult with REQ_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        // Request to change the system settings.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(com.talvalia.anna.All.fayrouz2018.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request the permission. The result will be received in
                        // onActivityResult
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private void setRingtoneForItem(int itemId, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist present, a valid index, not a live
        // stream, and telephony for the ringtone type; each failure shows its own toast and
        // nothing is started.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Initialize the target file
                AudioItem item = playlist.isValidIndex(itemId) ?
                        playlist.getItem(itemId) : null;
                if (item != null) {
                    // Live streams have no file to copy, so the toast names the requested type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Launch the set ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // SetRingtoneService receives the item, the playlist folder and the type,
                        // and answers with RINGTONE_SET or ERROR.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int index) {
        // Update the playlist and start playback for the selected item
        if (playlist != null) {
            // The local current index is set first, even when nothing starts below.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // Playback starts only if the adapter has an item at the index and the service is known;
        // an index with no item, such as -1 from a uri not found, starts nothing.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the Audio service
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(intent);

            // Look up the title view again on the next update
            trackTitleView = null;

            // Make sure we are bound to the audio service
            if (!serviceBound) {
                // When not yet bound, the play intent is also used to bind, and the connection
                // callback then updates the seek bar; when bound, the bar is updated right away.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Update the shuffle indicator
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL shows the plain shuffle icon in activeColor; SHUFFLE only recolors to
            // themeColor and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Initialize shuffle mode state
        Playlist.ShuffleMode shuffleMode = null;
        // Preferences are read first, with SEQUENTIAL as the default; the stored name must be a
        // ShuffleMode constant. The playlist and service fallbacks apply only when no preferences
        // object is returned.
        SharedPreferences preferences = getSharedPreferences(DEFAULT_PREFERENCES,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the corresponding playlists and shuffle indicator
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports an order
                // different from the local one, or when there is no local playlist.
                boolean diff = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (diff) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the state of playlist shuffle mode
        SharedPreferences preferences = getSharedPreferences(DEFAULT_PREFERENCES,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value on its next
                // call.
                editor.commit();
            }
        }
        
        // Inform user
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update the repeat indicator
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in activeColor; ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in themeColor.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Initialize repeat mode state
        Playlist.RepeatMode repeatMode = null;

        // Check the current repeat mode
        SharedPreferences preferences = getSharedPreferences(DEFAULT_PREFERENCES,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the service, the playlist and the repeat indicator
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the state of playlist repeat mode
        SharedPreferences preferences = getSharedPreferences(DEFAULT_PREFERENCES,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        // Inform user
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void savePlaylistState() {
        if (trackLayoutManager != null) {
            // No fully visible row returns NO_POSITION, which is stored as 0 so refreshAdapter
            // scrolls to the top.
            int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Play state and current index are written only when a playlist exists;
                        // the scroll row is written in any case.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we are retaining the config
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while it is registered
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Creates an instance of the broadcast receiver
        public SetRingtoneReceiver() {
            super();
        }

        // Defines the callback for receiving broadcast intents
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what notification we have received
            final String action = intent.getAction();
            if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // Set the control colors
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the toolbar_theme attribute is not set, and themeColor
            // keeps its previous value.
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = textColor;
        }
        activeColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Transport buttons and time and title texts take themeColor; the shuffle and repeat
        // indicators take activeColor until their update methods recolor them by mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, 
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is attached to both buttons; the callers tell them apart by the
        // which argument, and the cancel listener handles a dismissal without a button.
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b().show();
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio" .toLowerCase() + "_event";
    }

    /**
     * Reconciles cache entries off the main thread with the files on disk and with the player's
     * state, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio237037 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // task reports no change.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once, so every row in this pass is judged against the
                // same values.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                // If we have a service, update the states of queued, playing or paused items
                if (activity.audioService != null) {
                    // Record whether or not that the playlists are the same
                    boolean sameAsLocal = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = sameAsLocal ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // Each pass checks cancellation first, so a cancel from onStop ends the loop
                    // within one row.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // If task is cancelled, return now
                        if (isCancelled()) {
                            break;
                        }

                        // Get the stored state of the download operation
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String downloadPath = audioItem.uri;
                        boolean selected = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.contains(downloadPath)) {
                            CacheItem cacheItem = activity.cacheService.getItem(downloadPath);
                            // An entry marked downloaded whose file is gone, or whose storage is
                            // unavailable, is marked not downloaded.
                            if (cacheItem.downloaded
                                    && !(storageAvailable && activity.isCachedOnDisk(downloadPath))) {
                                // Fix cache information
                                activity.cacheService.putBoolean(downloadPath, false);
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are resubmitted only when auto download is enabled
                            // and the item is downloadable and not a live stream.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Re-download the queued items
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false,
                                            false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming state is reset to STOPPED unless this row
                                // is the one the service plays from this playlist.
                                if (!sameAsLocal || !selected) {
                                    // The playing state is no longer needed, so change it
                                    activity.cacheService.putEntry(downloadPath, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Determine the correct entry state based on whether or not we have item
                        // selected and if so, its correct state
                        if (sameAsLocal && selected) {
                            // The current item on the screen is selected
                            if (activity.audioService.isPlaying()) {
                                // The selected row takes STREAMING or PLAYING while the service
                                // plays, depending on whether it streams.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.putEntry(downloadPath,
                                            CacheItem.CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.cacheService.putEntry(downloadPath,
                                            CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                // A paused service marks the selected row PAUSED; a stopped one
                                // leaves it as set above.
                                activity.cacheService.putEntry(downloadPath,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked against the
                    // files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // If task is cancelled, return now
                        if (isCancelled()) {
                            break;
                        }

                        // Get the stored state of the download operation
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String downloadPath = audioItem.uri;

                        // Determine whether to check status of pinned entries
                        if (activity.cacheService.contains(downloadPath)
                                && activity.cacheService.getItem(downloadPath).downloaded
                                && !(storageAvailable && activity.isCachedOnDisk(downloadPath))) {
                            // Fix cache information
                            activity.cacheService.putBoolean(downloadPath, false);
                            updated = true;
                        }
                    }
                }
            }
            // Reports whether any entry changed so onPostExecute redraws the list only then.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws, even if it changed entries before stopping.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (activity.trackList != null) {
                    // Ensure the RecyclerView is updated
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237037 activity) {
        // Empty strings are treated like null by onPrepareDialog: each row but the title is hidden
        // and the title shows track_has_no_title.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237037 activity) {
        // A new track info starts at the top of the dialog.
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237037 activity) {
        // Nothing happens until onCreateDialog has made trackInfoView; the inflated layout must
        // hold R.id.scrollview, since the result of findViewById is used without a check.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
