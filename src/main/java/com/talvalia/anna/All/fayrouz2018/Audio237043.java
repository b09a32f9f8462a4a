/*
 * Runs one audio playlist screen: it lists a playlist in a RecyclerView and relays play, pause,
 * skip, seek, shuffle and repeat to a bound AudioService, mirroring that service's broadcasts in
 * the music controls. The playlist is built from resource arrays or, when expandable, loaded,
 * expanded and saved by the playlist manager service, whose results come back as broadcasts.
 * onStart binds the services and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters. Context-menu actions set sounds behind a permission chain, share tracks, drive a
 * download cache and open a track info dialog filled by background tasks.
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
 * PlaylistAdapter calls back into this activity through onItemClick for a row tap and
 * onCreateContextMenu for a long press, while View.OnClickListener serves the music control
 * buttons wired up in onCreate.
 */
public class Audio237043 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id of the indeterminate progress dialog shown while a background task gathers track info;
     * onPrepareDialog starts that task, and either showTrackInfo or the dialog's cancel listener
     * removes the dialog again.
     */
    private static final int WAITING_FOR_TRACK_INFO = 3;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable delegates its whole
     * answer to this helper.
     */
    private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();

    // Return the title of the activity
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237043_activity_title);
    }

    // Return the type of the activity
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Return an array containing the parent activity class names
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cached view lookups: each setter finds its view on first use when the field is null, and
     * onStop nulls trackTitleView and seekBar so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons swaps them
     * according to the service state.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Palette color kept from onToolbarSwatchReady and used as the background of the music
     * controls container.
     */
    private int toolbarColor;
    /**
     * activeColor tints the buttons, title and times, and inactiveColor the shuffle and repeat
     * indicators while their mode is off; both are replaced by applyThemeColors at the end of
     * onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Kept in the saved state under "StatusText" and written back into the title view by onCreate
     * after recreation.
     */
    private String statusText; // Track title or status text displayed in the music controls

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending. onStop clears both, but only when the service was actually bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Both at -1 means no sound request is pending. While the write-settings screen or the
     * permission prompt is up, the requested action (1 ringtone, 2 notification, 3 alarm) and the
     * row index wait here, and they are reset once the request completes or is refused.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in each onStart; only the PODCAST value binds the cache
     * service and registers the cache receiver.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, or by the service's own instance when onServiceConnected finds
     * the two are the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Saved across recreation under "NeedRefreshAction" and read by onCreateOptionsMenu to keep or
     * remove the refresh item.
     */
    private boolean needRefresh; // If the refresh menu item has to be displayed
    private MenuItem refreshMenuItem; // The refresh menu item in the options menu
    /**
     * Set by showRefreshProgress while refreshMenuItem is still null; onCreateOptionsMenu then
     * calls showRefreshProgress again, which shows the progress and clears this flag.
     */
    private boolean refreshInProgress; // Show the refresh progress once the menu item is available
    private boolean playlistExpandable; // If false, the playlist is created statically from the resources
    /**
     * True from showTrackInfo until the dialog's button or cancel handler clears it; it is saved
     * in the instance state and, on recreation, lets onCreate accept a saved playlist of any age.
     */
    boolean showingTrackInfo;
    /**
     * The background task gathering info for pendingTrackInfoItem; it is cancelled when the
     * waiting dialog is cancelled and in onDestroy, and cleared by showTrackInfo.
     */
    Loadable trackInfoTask;
    /**
     * The row item whose info is wanted: set by the track info context action before
     * showDialog(WAITING_FOR_TRACK_INFO), read in onPrepareDialog, and saved as a Parcelable under
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;  // The root view in the track info dialog
    // Track info dialog fields
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view. It is read from the view only when state is
     * saved while the dialog shows, and showTrackInfo resets it to 0 so a new track starts at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * isNewTrackHtml compares stream addresses against this value, and a live stream whose address
     * equals it is shown with empty info instead of being fetched. Being volatile, a write made on
     * one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 and then clear it; onCreate
     * resets it to false on every creation.
     */
    private boolean pendingExpand;
    private boolean retainingInstance;

    private int lastRotation = -1;

    private Cache cacheLoader;
    /**
     * Both are set by cacheServiceConnection. The cache service is bound only for the PODCAST
     * player type, so audioCacheService stays null otherwise and every cache action below has to
     * handle null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * The latest background sync, started by a cache LOADED broadcast; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in both places keep a receiver from being registered twice or unregistered
     * when it is not registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy, so it survives
     * onStop; most controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * -1 until onCreate fills it from ThemeColors.getDefault; the share texts use it to name the
     * app when no track text is available.
     */
    int shareAppNameResId = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo and onPrepareDialog run on the main looper.
     */
    private final Handler handler = new Handler();

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Unlike shareEnabled, which gates the share entry of the row context menu, this decides
     * whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Receives the toolbar swatch colors. A vibrantColor of -1 leaves the music controls'
     * background untouched, and titleTextColor is passed to applyThemeColors, where -1 again means
     * the toolbar theme's own text color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor; // Save the color
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Update the theme colors
        applyThemeColors(titleTextColor);
    }

    /**
     * Apply the theme's colors to the UI
     *
     * @param dominantColor -1 to take the color from the toolbar theme,
     *                      otherwise the color to use
     */
    private void applyThemeColors(int dominantColor) {
        // Step one picks the active color and step two derives the inactive one from it. When the
        // toolbar_theme attribute does not resolve (resource id 0), activeColor keeps its previous
        // value and inactiveColor simply equals activeColor.
        if (dominantColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = dominantColor;
        }
        // Starts as a copy of the active color, so both match when no toolbar theme resolves
        // below.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Apply to buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive color; updateShuffleIndicator
        // and updateRepeatIndicator later recolor them by mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio237043_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls in place of the stub; NO_ID keeps the inflated root's own id
        // instead of replacing it. If the stub is missing nothing is inflated, and the control
        // lookups below then return null, which they check.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set the button handlers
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
        // Prev, next, shuffle and repeat all share onClick, which tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get a handle to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter's
        // contents, so content changes do not force a relayout of the whole list.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The application name used in the share text
        if (shareAppNameResId == -1) {
            // Fills the -1 sentinel once, so a value already present is left as it is.
            shareAppNameResId = ThemeColors.getDefault(this);
        }

        // Get saved state information
        boolean gettingTrackInfo;
        // Restores what onSaveInstanceState wrote; the key strings here must match the ones
        // written there exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch was pending or the info dialog was open; either case
            // lets the playlist load below ignore the age limit.
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view; a null one leaves the
            // view's layout text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // A fresh activity never carries pending playback over from an earlier instance.
        pendingExpand = false;

        // Create the initial playlist
        if (!Audio237043_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237043_track_types, R.array.Audio237043_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist of any age while the track info is being shown
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 1440 * 60 * 1000 : 0;
                // Only requests the load: playlist stays null until PLAYLIST_LOADED arrives, or
                // until PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Static playlist, create it from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same id string is built in expandPlaylist; the two must stay identical.
                playlistExpander.id = "Audio237043" + "/" + "playlist_" + 719654 + "_" + 605300 + "_" + 237043;
                // Fed from the same track_files and track_types arrays that isExpandable checked;
                // the modes come from the preferences, the same source the indicators and the
                // options menu read.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio237043_track_files,
                        R.array.Audio237043_track_titles,
                        R.array.Audio237043_track_descriptions,
                        R.array.Audio237043_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                // With a static playlist the adapter is attached at once, whereas the expandable
                // path attaches it in PlaylistManagerReceiver.
                refreshAdapter();
            }
        } else {
            // Only a fresh start computes these flags here; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Audio237043_track_types, R.array.Audio237043_track_files);
                playlistExpandable = needRefresh;
            }
            // If a playlist expansion is in progress, show the refresh progress
            if (Audio237043_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the colors from the toolbar theme; onToolbarSwatchReady repaints them
        // with the palette colors when it runs.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        // Each time the activity leaves the foreground, the list scroll position and a playback
        // snapshot are stored; refreshAdapter reads the position back.
        super.onPause();

        // Save scroll position
        saveScrollState();

        retainingInstance = false;
    }

    /**
     * Each tick flips the current time view's visibility. With titleBlinkVisible starting false,
     * tick one hides the view, tick two shows it, and so on; callers that stop the blinker set the
     * view VISIBLE again, because it may stop while hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only when coming back from the stopped state, not on the first start. For expandable
     * playlists it reads the manager's status: EXPANDED triggers a fresh expansion, SAVED reloads
     * with the one-day limit of 86,400,000 ms, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio237043_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * streamType has to be read before the PODCAST check below. The closing updateSeekBar syncs
     * the controls when audioService still holds a reference from an earlier binding, because only
     * onDestroy nulls it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio player service
        if (!serviceBound && !serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service when needed, and the START action and the
            // PLAYER_TYPE 0 extra ride on the bind intent; serviceBound turns true only once
            // onServiceConnected runs.
            serviceBindRequested = true;
            Intent i = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio player service state change receiver
        if (audioServiceReceiver == null) {
            // Listens for the five player broadcasts; AudioServiceReceiver drops them all unless
            // the service is playing this activity's playlist.
            IntentFilter audioServiceStateChangeFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            audioServiceStateChangeFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceStateChangeFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            audioServiceStateChangeFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            audioServiceStateChangeFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            audioServiceStateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceStateChangeFilter);
            }
        }

        // Create the "set ringtone" receiver
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Create the playlist manager receiver
        if (playlistManagerReceiver == null) {
            // The manager reports load, save, expansion and errors through these actions, and
            // PlaylistManagerReceiver turns them into playlist updates.
            IntentFilter playlistManagerFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (streamType == PlayerType.PODCAST) {
            // Once connected, the cache service is asked to load the cache file, and its LOADED
            // broadcast reaches the receiver registered here and starts CacheSyncTask.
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

        // Update the UI in case the service is already playing
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes what onStart set up, each step guarded by the same flag or null check, so
        // unregisterReceiver and unbindService are only called for what is actually registered or
        // bound.
        super.onStop();

        // Save the playlist if it's expandable and its state is not saved
        if (playlistExpandable && !Audio237043_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, and a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so no late list refresh follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio player service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Destroy the audio player service state change receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destroy the "set ringtone" receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Destroy the playlist manager receiver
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

        // Clear views
        trackTitleView = null;
        // Both views are looked up again later: setTrackTitle refetches trackTitleView when it is
        // null, and updateSeekBar refetches the seek bar on every call.
        seekBar = null;

        // Stop refreshing
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info task and drops the pending item so neither outlives the
        // activity, and stops the blinker so it no longer touches the time view.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Release service object
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Show a dialog box with an OK and CANCEL button
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelButtonClickListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(buttonClickListener)
                .b(buttonClickListener)
                .a(cancelButtonClickListener)
                .b()
                .show();
    }

    // Remember the scroll position, the playing state and the current track
    private void saveScrollState() {
        // NO_POSITION, meaning no row is fully visible or the list is empty, is stored as 0. The
        // playback state name and the current index are stored alongside it, and commit() writes
        // synchronously before the method returns.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save scroll position
                    prefsEditor.putInt("listIndex", firstVisiblePosition);

                    // Save playing state and current track
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Pairs with the restore block in onCreate: every key written here is read back there.
        super.onSaveInstanceState(savedInstanceState);

        // Save the state of the track info dialogs
        if (pendingTrackInfoItem != null) {
            // Written only when a fetch is pending; when the key is absent, onCreate reads null
            // and gettingTrackInfo then depends on ShowingTrackInfo alone.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save playlist expansion state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share menu item
        if (shareMenuVisible) {
            // With shareMenuVisible set, the share item is forced into the toolbar with the share
            // icon; otherwise it is removed from the menu.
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

        // Keep a reference to the refresh item to show the progress on it
        if (needRefresh) {
            // The menu usually exists only after onCreate, so a refresh started earlier has left
            // refreshInProgress true, and the progress is shown now on the fresh item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            // A null refreshMenuItem makes showRefreshProgress only set its flag and
            // hideRefreshProgress only clear it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the checked shuffle and repeat entries
        // follow the saved modes even after the indicator buttons changed them. Any shuffle mode
        // other than SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // True if the service is playing from this playlist
    private boolean isPlaylistPlaying() {
        // The gate for most UI syncing. It is false while the service is unbound, while there is
        // no playlist yet, or while the service holds a playlist that isSameAs does not match; it
        // says nothing about whether audio is running.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check and the result is true; from API 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    // If the device has a phone radio
    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio, and only PHONE_TYPE_NONE gives
        // false; onCreateContextMenu and setAsSound use this to hold back ringtones.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Replace the refresh icon with a progress indicator
    private void showRefreshProgress() {
        // With the menu item present the progress is shown at once and the deferred flag is
        // cleared; with no item yet, the flag records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Couldn't show it now, must show it once the menu item is created
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Clears the deferred request in both cases, so a hide that comes before the menu exists
        // cancels a pending show.
        refreshInProgress = false;
    }

    /**
     * The stored preference wins. Its text is parsed with valueOf, which accepts only an exact
     * ShuffleMode constant name; setPlaylistMode stores name(), so the two round-trip, and with
     * nothing stored the default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Prefer the shuffle mode saved in the preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Same scheme as getPlaylistMode, using the "REPEAT_MODE" key with OFF as the default;
     * setRepeatMode writes the name back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Prefer the repeat mode saved in the preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    // Set the shuffle mode, update the shuffle mode indicator and show the toast
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String linkedToast) {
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
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode in the app's preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // The menu entries pass null and change the mode silently; only the indicator button shows
        // a toast.
        if (linkedToast != null && linkedToast.length() > 0) {
            showToast(linkedToast);
        }
    }

    /**
     * SHUFFLE keeps the button's current image and tints it with activeColor; every other mode
     * resets the shuffle icon and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the repeat mode, update the repeat mode indicator and show the toast
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String linkedToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode in the app's preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (linkedToast != null && linkedToast.length() > 0) {
            showToast(linkedToast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS share the plain repeat
     * icon and are told apart by inactive versus active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Play hands the activity's playlist to the service and asks it to play the current index, or
     * 0 with no playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move the activity's own cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventKey();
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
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
                // Toggles between the two shuffle modes and announces the new one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
                // example, a tap in ALL_TRACKS turns repeat off and shows repeat_is_off.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // Items left unhandled fall through to the base class at the end; that includes both
        // shuffle entries, which leave handled false after changing the mode.
        switch (item.getItemId()) {
            case R.id.share: {
                String msg = "";
                // Prefers what the service is playing: its now-playing text unless that is the
                // no_track placeholder, plus the uri for remote items. For example, text "Song"
                // with remote uri U gives listening_to("Song"), a space and U. Without a service
                // track it uses the activity's current item, and failing that a generic text
                // naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                // If the message is missing, use a generic one
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getName(this, shareAppNameResId));
                }
                // Create the share intent and start the share activity
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Re-expand the playlist (updated when the broadcast is received)
                saveScrollState();
                expandPlaylist();
                getEventKey();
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
                // The repeat entries need a playlist; without one they report unhandled and reach
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Returns true without asking the base class once a case has handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance out of the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so its isPlaylistPlaying check sees
            // the service's playlist as it was on connection.
            updateSeekBar();

            // Show the paused track blinking
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance so both share one object, while an empty or
            // missing service playlist is replaced with the activity's. A different non-empty
            // service playlist is left alone. Autoplay is switched off in both adopting cases.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // Use the service's playlist if it's the same as the activity's playlist
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // The service has no playlist (or it's empty), assign the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Playback was requested before the service was connected
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

            // Show the shuffle and repeat mode in the indicators
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection to the service is lost; only the bound flag changes here.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Update the seek bar, the times and the play/pause buttons
    private void updateSeekBar() {
        // Looks the seek bar up on every call. The bar is enabled only while the service plays
        // this playlist: max is the duration, progress is the position (-1 shows 0 and "0:00"),
        // and a seekBarUpdater is posted 1000 ms later while audio runs. A new change listener is
        // installed on each call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Show the track title
                    if (trackTitleView == null) {
                        // The title is filled only when trackTitleView is null, that is after
                        // onStop or playTrackAt has dropped the cached view.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    // Post an update only if it's playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act: they seek the service when it plays this playlist,
                        // and the time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            // Seek only if the service is playing files from this playlist
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Set the status text within the title view
    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text survives in the saved state
        // even when the title view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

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

    // Update the play/pause button to be in sync with the audio service
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show playing if the service's playlist is the same as the UI playlist
        isPlaying = isPlaying && isPlaylistPlaying();
        // For example, a service playing another playlist with isPlaying true gives false here, so
        // play stays visible and pause stays hidden.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Load the playlist from disk
     *
     * @param maxAge Accept the playlist file only if it isn't older (in millisecs) than this.
     */
    private void loadPlaylist(long maxAge) {
        // Asynchronous: the manager service reads the JSON file and answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        Intent i = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.action.LOAD", null,
                this, Audio237043_PlaylistManager.class);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237043_playlist.json");
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Save the playlist to disk
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so it is set before startService.
        Intent i = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.action.SAVE", null,
                this, Audio237043_PlaylistManager.class);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237043_playlist.json");
        Audio237043_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Refresh the adapter, create it if necessary
     * and attach it to the list view
     */
    private void refreshAdapter() {
        // The first call creates the adapter with this activity and the row layout and hands it
        // the cache service, which is still null until the cache binding completes; later calls
        // only swap the playlist. Each call then scrolls to the "listIndex" that saveScrollState
        // stored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237043);
                recyclerView.setAdapter(adapter);
                // A cache loaded before the list was shown gives the rows their states.
                ((PlaylistAdapter) adapter).setCache(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the scroll position
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            // Check for pending playback
            if (pendingExpand && playlist != null && audioService != null) {
                boolean playlistAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistAlreadyPlaying) {
                    playTrackAt(0);
                }
                pendingExpand = false;
            }
        }
    }

    // Start expanding the playlist
    private void expandPlaylist() {
        // Hands the manager a playlist built without resource arrays but with the same id, modes
        // and owner as the static path, together with the four resource array ids to fill it from.
        // The manager saves the result to the JSON file and broadcasts PLAYLIST_EXPANDED or ERROR.
        Intent i = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237043_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio237043" + "/" + "playlist_" + 719654 + "_" + 605300 + "_" + 237043;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio237043_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237043_track_files);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237043_track_titles);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237043_track_descriptions);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237043_track_types);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237043_playlist.json");
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // Show the refresh progress until the playlist is expanded
        showRefreshProgress();
    }

    /**
     * Requires an adapter row at trackIndex and a connected service; otherwise only the playlist's
     * current index moves. On success the service gets this playlist with autoplay off and a play
     * intent for that index, and trackTitleView is dropped so updateSeekBar re-reads the
     * now-playing title. When not bound, the same intent is used for binding.
     */
    private void playTrackAt(int trackIndex) {
        // Set the current playlist track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Set the playlist in the audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the track
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
            startService(i);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms for as long as the service reports isPlaying, so a pause or
     * stop ends the chain, and it also ends once onStop has nulled seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop; it tells the two apart by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    private void showToast(String message) {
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

    /**
     * Called when a list item was clicked
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when a list row has a long click/context menu press
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index produces no menu entries. The info entry (group 6) is added only when
        // the row has an item, and the ringtone entry (group 1) only on devices with a phone
        // radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handle context menu selections; the group id is the action, the item id the track index
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row index, so the base class decides; an unknown group also
        // defers to the base class and returns its result directly.
        boolean handled = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Sound actions need two permissions in turn: write-settings first,
                        // through the system settings screen, then storage; if both are granted
                        // the path ends in setAsSound.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msg = buildTrackLabel(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ThemeColors.getName(this, shareAppNameResId));
                                }
                                // Create the share intent and start the share activity
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Parks the item and opens the waiting dialog; onPrepareDialog then
                            // starts the matching info task.
                            pendingTrackInfoItem = trackItem;
                            showDialog(WAITING_FOR_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // Download to the cache and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are sent. With the cache service bound
                        // the call is direct; otherwise an intent starts the service with the same
                        // uri and an AUTOPLAY extra equal to the direct call's last argument.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download to the cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel the download
                    // Needs the bound cache service; unlike download and delete there is no intent
                    // to fall back on.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // Play the selected track
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause the current track
                    // Acts only on the row that is the current track of the playlist the service
                    // is playing; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop the current track
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: { // Restart the track from the beginning
                    // For the row the service is playing, it seeks to 0 and stores 0 for the row's
                    // uri in the cache. For any other row only that 0 is written, and only when
                    // the cache service is bound. The list is redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: // Delete the cached file
                    // Same bound-or-intent choice as the download actions, using the DELETE
                    // action.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request for WRITE_EXTERNAL_STORAGE permission
     * This allows the app to write the ringtones
     *
     * @param requestCode 1 ringtone, 2 notification sound, 3 alarm sound
     * @param trackIndex  The index in the playlist of the audio item being processed
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The request is recorded first so the dialog callbacks and onRequestPermissionsResult can
        // finish it. If storage permission is already granted, the sound is set now and the record
        // cleared; otherwise the system prompt is requested with requestCode 1 to 3, after an
        // explanatory dialog when the platform says a rationale should be shown.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio237043.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Continue with the request
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset pending request state
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Request for WRITE_SETTINGS permission
     *
     * @param requestCode The request code that remains pending
     * @param trackIndex  The index in the playlist of the audio item being processed
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Always asks through the dialog first. Confirming opens the system write-settings screen
        // for this package with request code 50, and onActivityResult resumes the recorded request
        // from there; the negative button, any other button or a cancel clears the record.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The result is checked in "onActivityResult"
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm, using the recorded row index.
        // An empty grantResults, as when the prompt is interrupted, sets nothing. The record is
        // cleared afterwards whatever the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending request state
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Callback when returning from the write settings activity.
     * Continue with a pending request if there is one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, the write-settings state is checked again directly and
        // resultCode is not consulted; when the permission is present and a request is recorded,
        // the storage step follows, and it may finish at once if storage is already granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the three RingtoneManager types are valid and any other throws
     * IllegalArgumentException; every caller here passes one of those three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid row, not a live
     * stream, and for ringtones a phone radio, and the first failing check shows its toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // External storage must be mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the sound in the background
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Adopt the loaded playlist's current track from the service's playlist and give it to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Example: the service is on index 3 but the item at 3 is not its current item, so that
        // item is searched in newPlaylist by item and then by uri, found at 5, and newPlaylist
        // moves to 5. Both callers assign playlist = newPlaylist first, so matches compares
        // against the new playlist too.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that neither matches nor isSameAs the new one makes the
                    // method return, and the service keeps its own playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentIndex = newPlaylist.indexOf(serviceTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Reached for a matching playlist too: the new playlist always takes over the
                // service's playback state before the handover.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The cache service maps a uri to a stored string, which is used here as a file path; the
     * result is true only when that file exists. Null or empty uris and an unbound cache service
     * give false.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while isPlaylistPlaying is false, so playback of a
            // different playlist never changes these controls.
            if (isPlaylistPlaying()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with valueOf and must be an exact PlaybackState
                    // name. Preparing and Playing show pause, while Stopped and Paused show play;
                    // every state except Paused stops the blinker and forces the time visible, and
                    // Paused starts the blinker.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            // Stop blinking
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset the seek bar until playing starts
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Reset the seek bar
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            // Stop blinking
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the status text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Show the time blinking
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Notified after every state change so the adapter rebinds all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates go straight to the bar and to the current time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While stopped, new text is blanked
                    // unless the title already shows no_track; for example, with statusText "Song"
                    // a new "X" becomes "", but with statusText equal to no_track the "X" is
                    // shown.
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Blank the text while stopped unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED starts a CacheSyncTask, ERROR shows its message, and any other action
            // carrying AUTOPLAY true plays the row whose uri matches FROM_URI. Whatever the
            // action, the cache service is then handed to the adapter.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio237043.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the playlist to the service if it has none or plays the same playlist
                boolean isAudioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Retrieve the shuffle and repeat mode from the activity's preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // These preference modes override whatever modes were stored with the loaded
                // playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio237043_PlaylistManager.currentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with the audio service
                    syncPlaylistWithService(playlist);

                    // Apply the new list to the adapter
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist back to disk
                    savePlaylist();

                    // Even when syncPlaylistWithService returned early, a service that had no
                    // playlist or had the previous one still receives the new playlist here.
                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Show the paused track blinking
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Give the playlist to the service if it has none or plays the same playlist
                boolean isAudioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Retrieve the shuffle and repeat mode from the activity's preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same adoption as for PLAYLIST_LOADED except that nothing is saved, because
                // expandPlaylist asked the manager to save after expanding.
                Playlist loadedPlaylist = Audio237043_PlaylistManager.currentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with the audio service
                    syncPlaylistWithService(playlist);

                    // Apply the new list to the adapter
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the progress started by expandPlaylist, even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text must be an exact PlaylistStatus name for valueOf; only
                // ERROR_EXPANDING ends the refresh progress.
                String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is asked to load this screen's cache file, and its
            // LOADED broadcast then starts CacheSyncTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad("Audio237043_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Sync the playlist with the cache states and refresh the list if anything changed
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute(); the background pass reads the activity's playlist and services
         * through it.
         */
        Audio237043 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // For each cached entry, the downloaded flag is cleared unless keeping finished
            // downloads is on and the file still exists; a QUEUED entry is downloaded when
            // auto-download is on; and PLAYING or STREAMING entries other than the service's
            // current track become STOPPED. The current track is then marked STREAMING, PLAYING or
            // PAUSED. Without a service only the downloaded-flag pass runs.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFinished = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isAudioServicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The playing track, to update its cache state
                    AudioItem playingTrack = isAudioServicePlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFileName = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);
                            if (activity.audioCacheService.contains(audioFileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioFileName);
                                // Example: with keepFinished false every downloaded flag is
                                // cleared; with it true, only entries whose file is gone are
                                // cleared.
                                if (cacheItem.downloaded && !(keepFinished && activity.isCachedFileAvailable(audioFileName))) {
                                    activity.audioCacheService.putBoolean(audioFileName, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Starting a download does not count as a change for the
                                        // list refresh.
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isAudioServicePlaying || !isPlayingTrack)) {
                                    activity.audioCacheService.putEntry(audioFileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Update the state of the playing or paused track
                            if (isAudioServicePlaying && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(audioFileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putEntry(audioFileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(audioFileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFileName = item.uri;
                            if (activity.audioCacheService.contains(audioFileName)
                                    && activity.audioCacheService.getItem(audioFileName).downloaded
                                    && !(keepFinished && activity.isCachedFileAvailable(audioFileName))) {
                                activity.audioCacheService.putBoolean(audioFileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can read it back from the Object result.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped when the task was cancelled or nothing changed; otherwise every row rebinds.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        // onCreateDialog runs once per id until removeDialog discards that instance; the waiting
        // dialog is removed after each use, so it is rebuilt for every request.
        switch (dialogType) {
            case TRACK_INFO_DIALOG: {
                // The reference is kept so that onPrepareDialog, onSaveInstanceState and
                // updateTrackInfoView can reach the dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and drops the pending item, then removes the dialog so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Stop the task, don't show the track info
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    // Build the share text for the item with its title, details and address
    private String buildTrackLabel(AudioItem audioItem) {
        // Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", while
        // artist "B" with no album gives "Song (B, 1999)". Remote items get a space and their uri
        // appended, and without a title the uri stands alone or the text is empty. The result is
        // always wrapped in the listening_to format.
        String labelText;
        if (audioItem != null) {
            labelText = audioItem.title;
            if (labelText != null && labelText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    labelText += " (";
                    if (hasAlbum) {
                        labelText += album;
                        if (hasArtist) {
                            labelText += ", " + artist;
                        }
                        if (hasDate) {
                            labelText += ", " + date;
                        }
                    } else if (hasArtist) {
                        labelText += artist;
                        if (hasDate) {
                            labelText += ", " + date;
                        }
                    } else if (hasDate) {
                        labelText += date;
                    }
                    labelText += ")";
                }
                if (audioItem.isRemote()) {
                    if (labelText.length() > 0) {
                        labelText += " ";
                    }
                    labelText += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    labelText = audioItem.uri;
                } else {
                    labelText = "";
                }
            }
        } else {
            labelText = "";
        }
        return getString(R.string.listening_to, labelText);
    }

    // Posted when no track info item is pending
    private static class TrackInfoEmptyRunnable implements Runnable {
        final Audio237043 activity;

        TrackInfoEmptyRunnable(Audio237043 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Posted rather than run directly, so removing the waiting dialog happens after
            // onPrepareDialog and showDialog have returned.
            activity.removeDialog(WAITING_FOR_TRACK_INFO);
        }
    }

    // Posted when the asset file of the item could not be opened
    private static class TrackInfoFailureRunnable implements Runnable {
        final Audio237043 activity;
        final AudioItem item;

        TrackInfoFailureRunnable(Audio237043 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Opens the info dialog with TrackInfo2.empty(), so only the item's own title and
            // description are shown.
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog: for the info dialog it copies the stored texts
        // into trackInfoView, and for the waiting dialog it starts the task that gathers the info.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String titleText = trackInfoTitle;
                    if (titleText != null && titleText.length() > 0) {
                        view.setText(titleText);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                String infoText;

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                infoText = trackInfoArtist;
                if (infoText != null && infoText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(infoText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                infoText = trackInfoAlbum;
                if (infoText != null && infoText.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(infoText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Year (or date)
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                infoText = trackInfoYear;
                if (infoText != null && infoText.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(infoText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                infoText = trackInfoShoutcast;
                if (infoText != null && infoText.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(infoText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                infoText = trackInfoDescription;
                if (infoText != null && infoText.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(infoText);
                        view.setVisibility(View.VISIBLE);

                        // Restore the scroll position once it's rendered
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == WAITING_FOR_TRACK_INFO) {
            // Picks the task by item kind. Live streams fetch stream metadata unless the address
            // equals lastBadHtml; assets are opened from the assets folder, prefixed with the
            // playlist folder when one is set (folder "f" and uri "a.mp3" give "f/a.mp3");
            // anything else goes to FileInfoTask by uri.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Fetch the stream info unless this address was found to be bad before
                    if (isNewTrackHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.ResultListener callback = new Audio237043$16(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Audio237043$17(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetUri = audioItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + assetUri
                                    : assetUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException x) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // dialog opens with empty info through TrackInfoFailureRunnable.
                            x.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailureRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no item pending, the waiting dialog is simply taken down.
                handler.post(new TrackInfoEmptyRunnable(this));
            }
        }
    }

    // True if the address is not the last one detected as bad
    private boolean isNewTrackHtml(String html) {
        // Null counts as not new. For example, lastBadHtml null with uri U gives true, while a uri
        // equal to lastBadHtml gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    // Fill in the track info fields and show the track info dialog on the UI thread
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Clears the task and the pending item immediately and posts the rest to handler, so the
        // dialog calls run on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAITING_FOR_TRACK_INFO);

                    // With real stream info the title gains the song title after a blank line, for
                    // example "Radio", two line separators, then "Tune", and trackInfoShoutcast
                    // gets five lines: status, current and unique listeners, peak, maximum and
                    // bitrate. Empty info keeps the item's title and leaves that block empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Shoutcast information
                        trackInfoShoutcast = (trackInfo.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Always blanked here, which makes onPrepareDialog hide the artist, album and
                    // year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Show the dialog
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    // Empties the texts that the track info dialog shows.
    void clearTrackInfoFields() {
        // Empty strings rather than null, so onSaveInstanceState writes them and onPrepareDialog
        // hides every optional section while the title falls back to track_has_no_title.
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
        // Does nothing until TRACK_INFO_DIALOG has inflated trackInfoView.
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
