/*
 * Shows a playlist of audio tracks in a list with a control bar, and drives playback through a
 * bound AudioService. The playlist is built one of two ways. It may be built at once from resource
 * arrays. When it is expandable, Audio237178_PlaylistManager loads it from a saved file or expands
 * it, hands it over through its static current playlist, and announces results by broadcasts that
 * PlaylistManagerReceiver handles. onCreate builds or requests the list, onStart binds the
 * services and registers the receivers, the connection and receiver callbacks keep the local
 * playlist, the service's playlist and the adapter in step, and onStop saves, unbinds and
 * unregisters. Shuffle and repeat modes live in shared preferences and are pushed into both
 * playlists, while context menu entries set tracks as sounds, show track info in a managed dialog
 * and, for the podcast player, manage a download cache that CacheSyncTask checks.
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
 * The activity is its own button listener and also the PlaylistAdapter's item click and context
 * menu listener; setupAdapter passes it three times to the adapter's constructor, so row taps land
 * in onItemClick and long presses in onCreateContextMenu below.
 */
public class Audio237178 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // The name of the Activity, used to build the file names and paths below.
    private static final String ACTIVITY_NAME = "Audio237178";

    // Name of the SharedPreferences
    private static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";

    // Keys used to store activity state.
    private static final String BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These three keys go to the activity-private preferences written by savePreferences and read
     * by setupAdapter, not to the instance state bundle like the keys above.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String STATUS_TEXT = "StatusText";

    // Key for the audio item index extra passed via our Intents.
    private static final String EXTRA_TRACK_INDEX = "com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX";

    // Path of this Activity's playlist.
    private static final String STORAGE_PATH = ACTIVITY_NAME + "/playlist_719654_605300_237178";

    // Name of the cache file, always local to this activity.
    private static final String CACHE_FILENAME = ACTIVITY_NAME + "_cache.dat";

    // Name of the playlist file, always local to this activity.
    private static final String PLAYLIST_FILENAME = ACTIVITY_NAME + "_playlist.json";

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog and removeDialog, so onCreateDialog builds each dialog once
     * per id and onPrepareDialog fills it before every show.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One helper is shared by every instance of this activity; isParentReachable asks it, with the
     * key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // onCreate restores this if there's something saved in the bundle
    boolean showingTrackInfo;

    // onCreate restores this if there's something saved in the bundle
    AudioItem pendingTrackItem;

    // Stream URL of the last track info request
    volatile String lastTrackInfoHtml;

    // Location of scroll view when we last saved the instance state
    int trackInfoScrollY;

    // Our local copy of the current playlist.
    private Playlist playlist;

    // The location for the currently displayed title data
    String trackInfoTitle;
    /**
     * The trackInfo texts are filled by showTrackInfo, read by onPrepareDialog and carried through
     * onSaveInstanceState and onCreate, so the info dialog shows the same content after
     * recreation; a null or empty text hides its section.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Background task that fetches the track info
    Loadable trackInfoTask;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Kept so savePreferences can read the first fully visible row and setupAdapter can scroll
     * back to the stored one.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Set when onCreateDialog inflates the info layout; onPrepareDialog and onSaveInstanceState
     * look up its children, and it stays null until the info dialog has been built once.
     */
    private View trackInfoView;
    // Views used by the music_controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily; setting it to null, as playTrackAt and onStop do, makes the next
     * updateSeekBar copy the service's now-playing text into the title again.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    // Whether we're bound to the cache service.
    private boolean cacheServiceBound;

    // Whether the first track should be played once the playlist and the service are ready.
    private boolean needsPlaylistRefresh;

    // Set when the activity's instance is retained across a configuration change.
    private boolean retainedInstance;

    // Whether the playlist can be expanded by PlaylistManager.
    private boolean playlistExpandable;

    // Indicates whether we need to show the refresh action
    private boolean needRefreshAction;

    // Pending refresh progress start (waiting for the options menu to be created)
    private boolean progressStartPending;

    // The refresh menu option itself
    private MenuItem refreshMenuItem;

    // The Activity remembers its action bar color
    private int toolbarColor;

    /**
     * -1 means no theme color yet; onCreate replaces it with ThemeColors.getDefault, and the share
     * fallback text names this color through ThemeColors.getName.
     */
    int themeColor = -1;

    // Keep track of the status text so we can remember it across configuration changes.
    private String statusText;

    // Pending ringtone request, kept while the needed permissions are requested.
    private int pendingTrackType = -1;

    /**
     * Together with pendingTrackType this holds a context menu choice while permissions are asked
     * for; the type is 1 for ringtone, 2 for notification sound and 3 for alarm, and -1 in either
     * field means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again on every onStart from PodcastPreferences; only the PODCAST value binds the cache
     * service and listens to its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // The toast is reused for every message we show.
    private Toast toast = null;

    /**
     * Tint for the control buttons and time texts; applyThemeColors overwrites it from the toolbar
     * theme or the swatch color, and the mode indicators switch to it when a mode is on.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from activeColor by
     * applyThemeColors.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called, so onStart does not bind a second time while a connection is still
     * pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All are on here. onCreateContextMenu adds only the entries whose flag is set, and
     * onContextItemSelected checks the same flags again.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Rotation of the default display taken in onCreate; it stays -1 when the window manager
     * reports no display.
     */
    private int displayRotation = -1;

    /**
     * The running cache check, created on each LOADED broadcast of the cache service and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    //=========================================================================
    // AndromoActivity overrides
    //=========================================================================

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls stub and the recycler that onCreate looks up by id
        // right after this.
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        String[] class_names = getResources().getStringArray(R.array.activity_000_classes);
        return class_names;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237178_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means the swatch brought no color, so the controls keep their
        // background and toolbarColor its previous value; the foreground is applied either way,
        // and -1 there makes applyThemeColors fall back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The cast assumes the view found under music_controls is a LinearLayout; when none is
            // found the background is simply not set.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Yields "audio_event", since the lowercasing is applied to the fixed word "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //=========================================================================
    // Activity overrides
    //=========================================================================


	/*
	===============================================================================
	 * Lifecycle
	===============================================================================
	*/


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio237178_activity_title);

        // music_controls starts as a ViewStub in audio_main; inflating it with the music_controls
        // layout puts the control buttons and time texts into the view tree, so this must run
        // before the button lookups below. With NO_ID the inflated root keeps the id from its own
        // layout.
        ViewStub controlBarView = (ViewStub) findViewById(R.id.music_controls);

        if (controlBarView != null) {
            controlBarView.setLayoutResource(R.layout.music_controls);
            controlBarView.setInflatedId(View.NO_ID);
            View inflatedView = controlBarView.inflate();

            if (inflatedView != null)
                ;
            else
                controlBarView.setVisibility(View.GONE);
        }

        // Set up the play button.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up the pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the prev button.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up the next button.
        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The shuffle and repeat indicators are buttons too; onClick toggles and cycles their
        // modes.
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in many handlers below, so audio_main
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes never alter the recycler's own size, so
        // updates to rows don't relayout the whole view.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

        // Set when the saved state shows the info dialog was open or still fetching; it shortens
        // the playlist max age below to zero.
        boolean trackInfoWasCreated = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(BAD7_HTML);

            // A track whose info was still being fetched when the state was saved; onPrepareDialog
            // starts the fetch from this field.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                trackInfoWasCreated = true;
            }

            if (showingTrackInfo) {
                trackInfoWasCreated = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // Restore the status text.
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                // setTitleText stores the text back into statusText, so it survives the next save
                // as well.
                setTitleText(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // needsPlaylistRefresh starts false on every creation; setupAdapter and onServiceConnected
        // play the first track only while it is true.
        needsPlaylistRefresh = false;

        // The manager's static state tells whether a load is already running, for example one
        // started by an earlier instance before a rotation; then no second load starts here and
        // the result still arrives through the playlist broadcasts.
        if (!Audio237178_PlaylistManager.isLoading(this)) {
            // Whether the manager must build the list depends on the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237178_track_types, R.array.Audio237178_track_files);

            if (playlistExpandable) {
                // The playlist is expandable, so PlaylistManager loads it for us and the
                // refresh action is shown.
                needRefreshAction = true;

                // A saved playlist up to a day old is used, unless track info is being shown.
                long maxAge = (!showingTrackInfo && !trackInfoWasCreated) ? 1000L * 60 * 60 * 24 : 0L;
                // maxAge is 1000 × 60 × 60 × 24 = 86,400,000 ms on a fresh start, and 0 when the
                // saved state shows the info dialog open or loading.
                loadPlaylist(maxAge);
            } else {
                // The playlist is not expandable, so we just build it synchronously from the
                // res arrays.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = STORAGE_PATH;
                // withResources returns the expander to keep using, hence the reassignment; the
                // four arrays are the same ones expandPlaylist hands to the manager, so both paths
                // describe the same tracks.
                expander = expander.withResources(this, R.array.Audio237178_track_files, R.array.Audio237178_track_titles, R.array.Audio237178_track_descriptions, R.array.Audio237178_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the preferences, so the list starts in the shuffle and
                // repeat modes the user chose last.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The build runs on the main thread here, and setupAdapter shows the result at
                // once, before onStart has even bound the player service.
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // PlaylistManager is loading the playlist; it lets us know once it's loaded.
            if (savedInstanceState == null) {
                // Without saved state the flags aren't known yet, so they are worked out again
                // from the resources; with saved state the restored values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237178_track_types, R.array.Audio237178_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested; with no options menu yet this
            // only sets progressStartPending.
            if (Audio237178_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Tie the volume control to the music stream, which AudioService plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager fills contentAdLayout; onRestart calls AdManager.refresh for expandable
        // playlists.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display defaultDisplay = wm.getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Each started period binds once; onStop unbinds and resets both flags, so the next
        // onStart binds anew.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action and a player type extra of 0 go with the binding Intent;
            // BIND_AUTO_CREATE creates AudioService if it isn't running yet, and the binder
            // arrives in playerConnection.
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only while the activity is started: each is created and registered here
        // when null, and unregistered and nulled in onStop, so registrations stay balanced.
        if (audioServiceReceiver == null) {
            // These actions must match the broadcasts AudioService sends; AudioServiceReceiver
            // dispatches on the same strings.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of loadPlaylist, expandPlaylist and savePlaylist arrive here;
        // PLAYLIST_NOT_LOADED leads to an expansion.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // cacheServiceBound turns true only once the cache connection arrives, and onStop
            // unbinds and clears it.
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

            if (cacheReceiver == null) {
                // These actions carry their own prefix, and AudioCacheServiceReceiver compares
                // against exactly these strings, so a sender must use the same ones.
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

        // Before the service connects this disables the seek bar; onServiceConnected calls it
        // again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed on restart; a list built from resources in
        // onCreate stays as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED means an earlier expansion finished, so the list is expanded again; SAVED
            // means a saved file exists, which is loaded when it is under 86,400,000 ms (a day)
            // old.
            PlaylistStatus status = Audio237178_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position and the current track are stored each time the activity leaves
        // the foreground.
        savePreferences();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the instance is
        // kept across a configuration change.
        retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for manager-built lists and only when no save is already
        // running, so two saves don't overlap.
        if (playlistExpandable && !Audio237178_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The background cache check reads this activity's fields, so it is cancelled once the
        // activity stops; its loop checks isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established binding is undone, and resetting both flags lets onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these makes the next updateSeekBar and setTitleText look the views up again,
        // and the title is refreshed from the service.
        titleView = null;
        seekBar = null;

        // The spinner is hidden and progressStartPending cleared, so a later options menu doesn't
        // restart it.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any running track info fetch is cancelled and released along with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // With audioService cleared, every null-checked path treats the player as absent.
        audioService = null;
        // Ends the blinking of the current time.
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause clears the flag
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending fetch item is written only when set; onCreate then reads a missing entry
        // back as null.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(BAD7_HTML, lastTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // TRACK_INFO_SCROLLY entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            // Request code 50 is the one requestWriteSettingsPermission uses for the system
            // settings screen. Once writing is allowed, the same pending choice goes on to the
            // storage permission step; otherwise the choice is dropped.
            if (canWriteSettings()) {
                if (pendingTrackType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingTrackType, pendingTrackIndex);
                }
            } else {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the track types requestStoragePermission uses as codes,
        // so each case maps back to its RingtoneManager type; for example code 2 with a granted
        // result sets the track at pendingTrackIndex as notification sound.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as delivered when a request is interrupted, counts
                // as a denial here.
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

        // The pending choice is cleared for every request code, granted or not, so a later request
        // starts fresh.
        pendingTrackType = -1;
        pendingTrackIndex = -1;
    }

    /*
     * The ServiceConnection to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the AudioService instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the AudioService instance, whose methods are then
            // called directly from this activity.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Now that we have the service, fix up the seek bar.
            updateSeekBar();

            // A paused player makes the current time blink, as the Paused state broadcast does
            // later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // With no playlist yet, as while the manager is still loading, the service is left
            // alone; PlaylistManagerReceiver hands the list over when it arrives.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    // Three cases: the service plays an equal list, so its instance replaces ours
                    // and keeps its current track; the service has no or an empty list, so it gets
                    // ours without autoplay; or it plays some other list, which stays untouched.
                    if (serviceList != null && serviceList.size() != 0) {
                        // If the service is playing our playlist, use its copy so we show what's playing.
                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // The service has no playlist yet, so give it ours.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    if (needsPlaylistRefresh) {
                        playTrackAt(0);
                        needsPlaylistRefresh = false;
                    }
                }
            }

            // The indicators are refreshed from the preferences after every connection.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /*
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Load the cache file.
            cacheService.queueLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;

            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    private Cache pendingLoader;
    /**
     * Set in onServiceConnected and cleared in onDestroy, not in onStop; callers check it for null
     * before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    // Blinks the current time display while the player is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before currentTimeView has been looked up change nothing, not even blinkOn.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    // Whether the next blink shows the current time
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background
     * callbacks, as showTrackInfo does, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time; while the player keeps playing it posts itself
     * again every 1000 ms through the seek bar, and the chain ends as soon as isPlaying is false
     * or the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek = audioService.getPosition();

                    // -1 means the service has no position yet, and the time then shows 0:00.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Run again in one second while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping is skipped until currentTimeView exists; afterwards the time is left visible,
     * whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: progress and time go back to zero, and the seek bar is looked up
     * again if onStop released it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the modes stored in the preferences, read through getShuffleMode and
     * getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressStartPending = false;
        } else {
            // Started once onCreateOptionsMenu has created the refresh item.
            progressStartPending = true;
        }
    }

    /**
     * progressStartPending is cleared even without a menu item, so a hidden spinner isn't started
     * later by onCreateOptionsMenu.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /*
     * Update the seek bar, times and buttons from the state of the player.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar works only for this activity's playlist; while the service plays
            // another list it is disabled, so dragging can't seek someone else's track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max and progress use the units of getDuration and getPosition, which
                    // TimeFormatter also turns into the time texts.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 from getPosition, and below from getDuration, shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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

                    // Starts the once-a-second progressUpdater chain while playing.
                    if (audioService.isPlaying()) {
                        // It's playing, so start updating the progress in one second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags seek, and only if this
                // playlist is still playing at drag time; the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's playing state on each update.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /*
     * Responds to button clicks by sending the matching action to the service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands our playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist; for example after moving to track 4 with
                // next while another list played, playback starts at track 4 of this list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The play action string comes from the service itself, and startService
                    // delivers the Intent to the running instance.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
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
                // If we're playing this playlist, let the service change the track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service on this list, only the local cursor moves and the rows
                    // redraw, so the next play press starts from the new track.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // If we're playing this playlist, let the service change the track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode; the options menu uses the same setPlaylistMode without a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode rm = getRepeatMode();

                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and a playlist exist and the service's playlist counts
        // as the same list by isSameAs; most UI updates, seeks and the receiver's handling depend
        // on this.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; any other case, including the
        // service playing a different list, shows play, so exactly one of the two is visible.
        boolean isPlaying = false;

        if (playing) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use; calls made before the controls exist are ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses,
     * then the uri for remote tracks. For example title Song, artist Ann, no album and year 1999
     * give "Song (Ann, 1999)", and a remote item adds a space and its uri. Without a title the uri
     * alone is used, and with neither an empty text goes into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        boolean playingTitle = item != null && item.title != null && item.title.length() > 0;
        boolean streamTitle = item != null && item.uri != null && item.uri.length() > 0;

        String listening_to = "";

        if (playingTitle) {
            listening_to = item.title;

            // Add the artist, album and year if we have them.

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean artistLength = artist != null && artist.length() > 0;
            boolean albumLength = album != null && album.length() > 0;
            boolean yearLength = year != null && year.length() > 0;

            // Only non-empty parts are joined, separated by commas; album Blue with year 2001 and
            // no artist gives " (Blue, 2001)".
            if (artistLength || albumLength || yearLength) {
                listening_to += " (";

                if (artistLength) {
                    listening_to += artist;

                    if (albumLength) {
                        listening_to += ", " + album;
                    }

                    if (yearLength) {
                        listening_to += ", " + year;
                    }
                } else if (albumLength) {
                    listening_to += album;

                    if (yearLength) {
                        listening_to += ", " + year;
                    }
                } else if (yearLength) {
                    listening_to += year;
                }

                listening_to += ")";
            }

            if (item.isRemote()) {
                if (listening_to.length() > 0) {
                    listening_to += " ";
                }

                listening_to += item.uri;
            }
        } else if (streamTitle) {
            listening_to = item.uri;
        }

        // The collected text fills the listening_to format string.
        return getString(R.string.listening_to, listening_to);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other row
        // starts playing.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id of each entry encodes the action and the item id the row position, which
        // onContextItemSelected reads back; for example group 3 with id 7 sets track 7 as alarm
        // sound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs an item, so group 6 is added only when the row has one.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only add the options that are allowed.

            if (showRingtoneMenu && isCellularAvailable()) {
                // The ringtone entry also needs a phone; isCellularAvailable is false only on
                // devices reporting PHONE_TYPE_NONE.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The mode lives in the PREFS_NAME preferences under "PLAYLIST_MODE", which setPlaylistMode
     * writes; with nothing stored yet it reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Read from the preferences; otherwise fall back to the playlist or the player service.

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The mode lives in the PREFS_NAME preferences under "REPEAT_MODE", which setRepeatMode
     * writes; with nothing stored yet it reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Read from the preferences; otherwise fall back to the playlist or the player service.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Last step before setting a sound: the choice is recorded, then the storage permission is
     * checked. Already granted, the choice is carried out at once and cleared; otherwise the
     * request uses the track type as its request code, and onRequestPermissionsResult completes
     * it.
     */
    private void requestStoragePermission(int trackType, int trackIndex) {
        pendingTrackType = trackType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user denied before, a confirm dialog explains first; only its positive
                // button goes on to the request, and any other button or cancelling drops the
                // pending choice.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio237178.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrackType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        trackType);

                // The callback method gets the
                // result of the request.
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does
            // nothing, and the choice is cleared anyway.
            switch (trackType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingTrackType = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Asks the user to allow writing system settings; the result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int trackType, int trackIndex) {
        // Records the choice and asks for confirmation; on yes the system's write settings screen
        // for this package opens with request code 50, and onActivityResult continues with the
        // storage step once writing is allowed.
        pendingTrackType = trackType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTitleText(String text) {
        // Every title change is kept in statusText, which onSaveInstanceState stores and
        // AudioServiceReceiver compares against the no_track text.
        this.statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /*
     * Translates the integer ringtone type into its language-specific name label.
     */
    private String getRingtoneTypeName(int ringtone_type) {
        // Used only for message texts; any type other than the three RingtoneManager constants
        // throws IllegalArgumentException.
        String name;

        switch (ringtone_type) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtone_type);
        }

        return name;
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) apps may write system settings without a runtime grant, so the
        // answer there is true; from M on Settings.System.canWrite decides.
        boolean setAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setAllowed = Settings.System.canWrite(this);
        }

        return setAllowed;
    }

    /*
     * Colors the music controls, either from the given color or from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 means no color was given: activeColor then comes from the toolbar theme's text color,
        // or keeps its current value when the theme attribute doesn't resolve.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor equals activeColor unless the toolbar theme yields a secondary text color
        // derived from it.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The answer comes as PLAYLIST_LOADED, with the list in the manager's static current playlist,
     * or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the list afresh.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // PlaylistManager loads the saved playlist if it's not older than the given age.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.action.LOAD", null, this, Audio237178_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        startService(intent);
    }

    /**
     * Builds the list again from the resource arrays in the manager service. The manager's static
     * current playlist is first set to an expander build without tracks, carrying this activity's
     * id, modes and class name; the Intent then names the four arrays and the file to save to. The
     * result comes as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both hide
     * the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237178_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);

        // The same string as STORAGE_PATH in onCreate, so both ways of building give the playlist
        // the same id.
        pb.id = "Audio237178/playlist_719654_605300_237178";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        Audio237178_PlaylistManager.setCurrentPlaylist(pb.build());

        // The expansion uses the track arrays in the resources.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237178_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237178_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237178_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237178_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING set to true, with the file name above, asks for the expanded list
        // to be written to that file.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Since this happens on a Service, show that we're doing stuff
        showRefreshSpinner();
    }

    /**
     * Writes to this activity's own preferences from getPreferences, a file apart from PREFS_NAME.
     * The first fully visible row is stored, and -1, returned when no row is fully visible, is
     * stored as 0; the current track and playback state are stored only with a playlist. commit
     * writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // Save current scroll position.
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap its
     * playlist, so the adapter and its listeners stay the same. The cache is then attached and the
     * saved scroll row restored, and while needsPlaylistRefresh is set the first track may start.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            // Create the list adapter that shows the playlist.

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237178));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // A stopped service starts track 0; a service paused on another list starts track
                // 0 too, while one paused on this same list keeps its track.
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no cellular; the ringtone menu entry and the
     * ringtone step of setAsRingtone depend on this.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService
                (Context.TELEPHONY_SERVICE);

        // telManager may return null if it's a tablet without a sim:

        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Plays the track at the given index.
     */
    private void playTrackAt(int position) {
        // The playlist cursor moves first, so a later press of play starts here too.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter item or a service nothing plays,
        // though the cursor has already moved.
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service gets this activity's playlist, replacing whatever it played, and the
            // track index travels in EXTRA_TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);

            startService(intent);

            // The title is looked up again on the next update.
            titleView = null;

            // Without a live binding, the same play Intent is used to bind, and onServiceConnected
            // refreshes the controls later; with one, the seek bar updates now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /*
     * Starts the SetRingtoneService, which copies the file and registers it as a ringtone,
     * notification sound or alarm.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // The external storage needs to be available for the file copy.

        String state = Environment.getExternalStorageState();

        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and a phone for the ringtone type; each failure shows its own toast and nothing
        // is started.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem source = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (source != null) {
                    if (source.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist's folder and the
                        // RingtoneManager type; its outcome is broadcast to the actions
                        // SetRingtoneReceiver listens for.
                        Intent svc = new Intent(this, SetRingtoneService.class);

                        // Pass along the source audio item, its folder and the ringtone type.

                        svc.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", source);
                        svc.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when a fetch finishes: the task and pending item are cleared at once, and the dialog
     * work is posted to the UI handler. There the progress dialog is removed, the texts are filled
     * and DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The check compares references with TrackInfo2.empty(), so only a fetched
                    // result adds the song title and the stream statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Set all the corresponding values in the dialog.
                        String sep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // For example item title Radio One and song title Blue Sky give "Radio
                            // One", two line separators, then "Blue Sky".
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero status counts as online.
                        String status = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String lps = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = status + sep +
                                lps + sep +
                                peak + sep +
                                max + sep +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied every time, so onPrepareDialog hides
                    // those sections; the description comes from the item, and the dialog starts
                    // scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * Intent is sent; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.action.SAVE", null, this, Audio237178_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio237178_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /*
     * Hands a newly loaded playlist to the service, keeping the track that's playing when the
     * service plays another version of the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist fromService = audioService.getPlaylist();

            if (fromService != null) {
                Playlist.prepare();

                // When the service's list doesn't match our previous one, a service list that
                // isn't the same playlist as the new one is left alone and the method returns;
                // otherwise the service's current track is located in the new list.
                if (!fromService.matches(playlist)) {
                    if (!fromService.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = fromService.getCurrentIndex();

                    // The service's index is kept only if it still points to the item the service
                    // is playing; else the item is looked up in the new list, first as an item,
                    // then by uri. Example: the service at index 3 playing track B, which sits at
                    // 5 in the new list, gives index 5.
                    if (currentIndex == -1 || !AudioItem.areSame(fromService.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A failed lookup leaves -1, and the new list then keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service has a list, the new list takes over the player's playback
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service has no list, when its list matches the previous local one,
            // or when it plays the same playlist as the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	/*
	===============================================================================
	Inner classes
	===============================================================================
	*/

    /*
     * Receives the broadcasts of the AudioService while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // If this Intent's not for our list of tracks, just do nothing.
            if (isPlayingThisPlaylist()) {
                // The STATE extra holds a PlaybackState name, which valueOf turns into one of the
                // cases below.
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: the title takes the service's now-playing text, pause shows,
                        // blinking stops and the time resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A stopped player clears the title, unless it is unset or already
                            // shows the no_track text.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTitleText("");
                            }

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                    }

                    // Rows redraw after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText;
                    String url = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

                    // An empty now-playing text shows no_track. A stopped player blanks a
                    // non-empty text instead, unless the title is unset or already shows no_track.
                    if (url == null || url.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        nowPlayingText = url;

                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTitleText(nowPlayingText);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(intentAction)) {
                    // Errors replace the title with their message; without a message the title
                    // stays.
                    String reason = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

                    if (reason != null) {
                        setTitleText(reason);
                    }
                }
            }
        }
    }

    /*
     * Receives the broadcasts of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Listens to the cache service: LOADED starts a CacheSyncTask, ERROR shows a toast, and any
     * other broadcast carrying AUTOPLAY true plays the track whose uri is in FROM_URI. Every
     * broadcast then re-attaches the cache to the adapter.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(intentAction)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio237178.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(intentAction)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
     * current playlist with the stored modes, hand it to the service and adapter, and refresh the
     * indicators. LOADED also saves the list and updates the seek bar, while EXPANDED hides the
     * spinner. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String intentAction = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // The check runs before playlist is replaced, so it compares the service's list
                // with the previous local one: with no service, or a service playing another list,
                // the direct setPlaylist below is skipped.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist fromPlaylistManager = Audio237178_PlaylistManager.getCurrentPlaylist();

                if (fromPlaylistManager != null) {
                    playlist = fromPlaylistManager;
                    // The preferences win over whatever modes the manager's copy carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // savePlaylist hands the same list back to the manager to be written to
                    // PLAYLIST_FILENAME.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Now that the playlist is updated, set up the seek bar.
                    updateSeekBar();

                    // After loading, a paused service playing this list makes the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist fromPlaylistManager = Audio237178_PlaylistManager.getCurrentPlaylist();

                if (fromPlaylistManager != null) {
                    playlist = fromPlaylistManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING is acted on,
                // by hiding the spinner.
                String statusText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /*
     * Brings the cache entries of the playlist in line with the files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the receiver before execute; every read in the background goes through it.
         */
        Audio237178 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist == null) {
                } else if (activity.cacheService == null) {
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueWaiting = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // The item the service is playing, if it's playing this playlist.
                    AudioItem playlistCurrent = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrent = item.isSameAs(playlistCurrent);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // An entry marked cached stays so only while caching is on and its file exists.

                                    boolean deleted = false;

                                    // Caching off leaves deleted false, so even a file that exists
                                    // loses its cached flag; with caching on, the path stored for
                                    // the uri must exist.
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null && (uri != null && uri.length() > 0)) {
                                            deleted = new File(activity.cacheService.getString(uri)).exists();
                                        }
                                    }

                                    if (!deleted) {
                                        activity.cacheService.putBoolean(uri, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Only QUEUED entries start downloads, and only while auto
                                // download is on; the arguments are the same as for a
                                // download-only request from the context menu.
                                if (queueWaiting && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.

                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // The entry claims to be playing, but it isn't the current track.

                                    boolean fixPlaying = !isThisPlaylist || !isCurrent;

                                    // Example: an entry left STREAMING from an earlier session,
                                    // with the service now on another track or another list, is
                                    // set to STOPPED.
                                    if (fixPlaying) {
                                        activity.cacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current item's entry is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is
                            // otherwise.
                            if (isThisPlaylist) {
                                // Record the state of the current track.

                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                            dirty = true;
                                        } else {
                                            activity.cacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                            dirty = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the cached flags are checked.

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean deleted = false;

                                    if (cacheEnabled) {
                                        if (activity.cacheService != null && (uri != null && uri.length() > 0)) {
                                            deleted = new File(activity.cacheService.getString(uri)).exists();
                                        }
                                    }

                                    if (!deleted) {
                                        activity.cacheService.putBoolean(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; rows redraw only when something changed and the task wasn't
            // cancelled.
            boolean dirty = ((Boolean) result).booleanValue();

            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	/*
	===============================================================================
	Dialogs
	===============================================================================
	*/

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog mechanism calls this once per id; the content is filled in
        // onPrepareDialog, which runs before every show.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gtiDialog = new ProgressDialog(this);

                dialog = gtiDialog;

                gtiDialog.setMessage(getString(R.string.getting_track_info));
                gtiDialog.setIndeterminate(true);

                gtiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the running task and remove the dialog so it can be recreated.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                View rootView = trackInfoView;

                // Both listeners given to the builder clear showingTrackInfo, so a dialog closed
                // by a button or by cancelling is no longer saved as showing.
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(rootView)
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
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Info dialog: each section shows only when its text is non-empty, with heading, divider
        // line and text toggled together, and missing views are skipped.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View lineView = null;
                TextView textView = null;
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The stream statistics text built by showTrackInfo goes in this section; it is
                // empty when no metadata was fetched.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // trackInfoScrollY is 0 for freshly shown info and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.

                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Fetch the info of the track that was selected.
            final AudioItem item = pendingTrackItem;

            // Three ways to fetch: live streams query their metadata unless the uri was the last
            // one asked for, assets are read through a file descriptor, and other tracks by uri.
            // The chosen task is kept in trackInfoTask so cancelling the dialog or onDestroy can
            // stop it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastTrackInfoHtml skips the fetch and shows the info with
                    // empty metadata at once.
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackItem = item;

                        // Fetch the stream's metadata in the background.

                        MetadataFetchTask.ResultListener listener = new Audio237178$16(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoListener listener = new Audio237178$17(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        trackInfoTask = task;

                        try {
                            String streamUri = item.uri;

                            // Asset paths are relative to the playlist folder when one is set;
                            // folder audio and uri a.mp3 open "audio/a.mp3", and no folder or an
                            // empty one opens the uri as given.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                streamUri = folder + "/" + item.uri;
                            }

                            // openFd throws IOException for an asset it can't open; the catch then
                            // shows the dialog with empty metadata instead.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(streamUri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed again, through a post because it is being prepared right now.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /*
     * Checks the shuffle and repeat options that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // First: the shuffle mode.

        MenuItem submenu = menu.findItem(R.id.shuffle_mode);

        // Only the entry matching the stored mode gets checked here; the other entries keep
        // whatever state the menu gives them.
        if (submenu != null) {
            SubMenu shuffle = submenu.getSubMenu();

            if (shuffle != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffle_option = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffle.findItem(shuffle_option);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Second: Check the correct repeat mode.
        submenu = menu.findItem(R.id.repeat_mode);

        if (submenu != null) {
            SubMenu repeat = submenu.getSubMenu();

            if (repeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is also the choice when the switch matches none of the cases.
                int repeat_option = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        repeat_option = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeat_option = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeat_option = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeat.findItem(repeat_option);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/*
	===============================================================================
	 * Option menu handling
	===============================================================================
	*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction on, share sits in the action bar with the share icon at all times;
        // with it off the entry is removed.
        if (showShareAction) {
            // Always show the share action in the action bar.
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

        // The refresh entry exists only for manager-built playlists; its reference is kept for the
        // spinner, and a spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each group id is an action on the track at the item id's position: 11 play after download,
     * 12 download only, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset the saved
     * position, 19 delete the file, 1 to 3 set a sound, 4 share and 6 track info. Every recognized
     * group reports the item as handled even when nothing could be done; other groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        // The item id is the track position set in onCreateContextMenu, and the group id is the
        // action.
        int position = item.getItemId();

        // -1 means no position is encoded, so the base class handles the item.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 11: // Play and download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.type.isLiveStream()) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD Intent carries the uri. The
                                    // third argument of download, true here and false for download
                                    // only, matches the AUTOPLAY extra on the Intent path.
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.uri, false, true);
                                    } else {
                                        Intent cacheIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                        cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);

                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }

                    processed = true;
                    break;

                case 12: // Download only
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.uri, false, false);
                                    } else {
                                        Intent cacheIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                        cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);

                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }

                    processed = true;
                    break;

                case 13:
                    // Cancel a pending download.

                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    processed = true;
                    break;

                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    processed = true;
                    break;

                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    processed = true;
                    break;

                case 16:
                    // Pause, only if this is the track being played.

                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row being played: the service must play
                        // this playlist and the row must be its current index.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    processed = true;
                    break;

                case 17:
                    // Stop, only if this is the track being played.

                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    processed = true;
                    break;

                case 18:
                    // Reset the saved position of the track; if it's playing, seek to the beginning.

                    if (audioService != null && playlist != null) {
                        // With the track playing the service seeks to 0; in every case with a
                        // cache service the int stored for its uri is set to 0. Rows redraw only
                        // if something changed, so with no cache service and another track playing
                        // nothing happens.
                        boolean updated = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                            }

                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    processed = true;
                    break;

                case 19:
                    // Delete the file.

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }

                    processed = true;
                    break;

                // Setting a sound first needs permission to write system settings; with it the
                // storage permission step follows, without it the settings screen is offered
                // first. The number passed is the track type that later maps to the
                // RingtoneManager constant.
                case 1: // Set as ringtone
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    processed = true;
                    break;

                case 2: // Set as notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    processed = true;
                    break;

                case 3: // Set as alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    processed = true;
                    break;

                case 4: // Share
                    if (showShareMenu) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);

                            if (trackItem != null) {
                                // An empty describeItem result falls back to the theme color's
                                // name in the listening_to text.
                                String listening_to = describeItem(trackItem);

                                if (listening_to.length() == 0) {
                                    listening_to = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    processed = true;
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    processed = true;
                    break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /*
     * Handles the share, stop, refresh, shuffle, repeat and current track options.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionDone = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                actionDone = true;
                break;

            case R.id.share:
                String listening_to = "";

                // Share prefers the service's now-playing text, skipping an empty one or the
                // no_track text, and a remote current item adds its uri after a space. For example
                // text Blue Sky from a remote stream gives the listening_to text, a space and the
                // stream uri. Without a service track, the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    boolean playingTitle = false;
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            playingTitle = true;
                        }
                    }

                    if (playingTitle) {
                        listening_to = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        boolean streamTitle = currentItem.isRemote();

                        if (streamTitle) {
                            if (listening_to.length() > 0) {
                                listening_to += " ";
                            }

                            listening_to += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        listening_to = describeItem(playlist.getCurrentItem());
                    }
                }

                // An empty text falls back to the theme color's name, so the share Intent always
                // carries some text.
                if (listening_to.length() == 0) {
                    listening_to = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
                startActivity(sendIntent);

                actionDone = true;
                break;

            case R.id.refresh:
                // Expand the playlist again.

                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                actionDone = true;
                break;

            // actionDone stays false for the shuffle options, so the item is also passed to the
            // base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionDone = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionDone = false;
                break;

            // Without a playlist the repeat options change nothing, and the base class then sees
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionDone = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionDone = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionDone = true;
                }
                break;

            case R.id.goto_current_track:
                // This option only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                actionDone = true;
                break;
        }

        return actionDone || super.onOptionsItemSelected(item);
    }

    /**
     * Example: switching to SHUFFLE while the service plays a list in the same order as ours
     * shuffles only ours; a player list in another order, or one with no local list beside it, is
     * shuffled too. SEQUENTIAL only changes the flags and reorders nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Order of events:
        // 1) set the mode into our playlist if we have one, shuffling it if needed
        // 2) set it into the player's playlist if there is one
        // 3) update the indicator and write the mode to the preferences
        // 4) show a toast to say what mode we're in, if we were told to do so

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;

        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the player's playlist unless it shares its order with ours.

                boolean match = (playlist != null) ? !playerPlaylist.hasSameOrder(playlist) : true;

                if (match) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // PLAYLIST_MODE in PREFS_NAME is what getShuffleMode reads, so the indicator, the menu
        // checks and later playlist builds follow it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so a new message replaces the old one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/*
	===============================================================================
	Mode indicators
	===============================================================================
	*/

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only turns it active; any other mode resets the
        // shuffle icon with the inactive tint.
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            switch (mode) {
                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS uses the plain repeat icon like OFF
     * but with the active tint; in that case the primary color filter is replaced by the active
     * one on the next line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView selected = (ImageView) findViewById(R.id.indicator_repeat);

        if (selected != null) {
            switch (mode) {
                case OFF:
                    selected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selected.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    selected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    selected.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    selected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selected.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    selected.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    selected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selected.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then our playlist, the indicator and REPEAT_MODE in
     * PREFS_NAME, which getRepeatMode reads; a non-empty message shows as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so it tells them apart by its button argument;
     * cancelling goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);

        builder.b(message)
                .a(listener)
                .b(listener)
                .a(onCancelListener)
                .b()
                .show();
    }

    /*
     * Whether the given stream URL differs from the one of the last track info request.
     */
    private boolean isNewTrackInfoHtml(String pageUrl) {
        // A null url never counts as new; any other url differing from lastTrackInfoHtml does,
        // including when that field is null.
        return pageUrl != null && !pageUrl.equals(lastTrackInfoHtml);
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237178 activity) {
        // Empty rather than null, so onPrepareDialog hides every optional section and shows the
        // no-title text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237178 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237178 activity) {
        // Does nothing before onCreateDialog has inflated the view; the scrollview child must
        // exist in that layout.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
