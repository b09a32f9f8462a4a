/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * through intents for play, pause, stop, skip and seek, and mirrors the service's broadcasts onto
 * a seek bar, time labels, title text and play/pause buttons. The playlist is either built at once
 * from resource arrays or, when those arrays hold expandable entries, loaded, expanded and saved
 * as a JSON file by Audio239034_PlaylistManager, which answers through broadcasts. In podcast mode
 * a bound AudioCacheService tracks downloads, and CacheStatusTask reconciles its entries with the
 * files on disk and with the player's state. Context menu entries set a track as a ringtone,
 * notification or alarm sound through SetRingtoneService after permission checks, share it, or
 * open a track info dialog filled by background lookup tasks. Bindings and receivers are made in
 * onStart and released in onStop, and repeat and shuffle choices persist in shared preferences.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons, and it is handed to
 * PlaylistAdapter as both the row click listener and the row context menu listener, so row taps
 * arrive in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio239034 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds -1 until onCreate replaces it with ThemeColors.getDefault; the id is later passed to
     * ThemeColors.getName to build a share text when nothing else is available.
     */
    int themeId = -1;
    /**
     * Set only from onToolbarSwatchReady when the swatch gives a color other than -1, and painted
     * onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * Static, so every instance of this screen asks the same helper whether an up-navigation
     * parent is reachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the helper reports a reachable parent for the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The candidate parent activity class names come from a string array resource rather than
        // from code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The recycler view in this layout is used without a null check in onCreate, so the layout
        // must contain R.id.recycler; the other controls are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist this screen lists and edits; it may be null until a build or a load finishes,
     * is replaced on manager broadcasts, and is swapped for the service's own instance when both
     * match on connection.
     */
    private Playlist activePlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next adapter setup or service connection starts the first track and then
     * clears the flag; onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action; the spinner methods act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Comes from Playlist.isExpandable over the track type and track file arrays; it selects
     * manager-driven loading in onCreate, saving in onStop and refreshing in onRestart.
     */
    private boolean playlistExpandable;
    private static final boolean enabled;

    /**
     * Taken from the binder in playerConnection; null before the first connection and after
     * onDestroy, so every caller checks it.
     */
    private AudioService audioService;
    /**
     * Set once onServiceConnected has run; bindRequested below keeps onStart and playTrack from
     * binding twice while a connection is still on its way, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Bound only when the player type is PODCAST; while it is null, download and delete actions
     * are sent as intents that start the cache service instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The most recent reconciliation task; onStop cancels it so it does not post results to a
     * stopped screen.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * True while the track info dialog (id 2) is up; onSaveInstanceState reads the dialog's scroll
     * offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for id 2 and then used by onPrepareDialog, onSaveInstanceState
     * and updateTrackInfoView to reach the dialog's fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved on state save and applied again once the
     * description is shown; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The item whose details are being looked up; non-null while dialog 3 is running a lookup, and
     * saved as a parcelable so a recreated screen starts the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    Loadable trackInfoTask;
    /**
     * Declared volatile so reads from other threads see the latest value; isNewHtml skips a live
     * stream fetch for a uri equal to it.
     */
    volatile String lastBadHtml;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private Cache cache;

    /**
     * These two remember which sound type and which list row a permission flow is for, across the
     * system permission prompt and the system settings screen; -1 means none pending, and every
     * path that finishes or abandons the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Replaced in onStart by PodcastPreferences.getPlayerType; only PODCAST turns on the cache
     * service binding and its receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one showing
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, which ends the
     * seekUpdater chain because that runnable skips work while the field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text handed to setTitleText; it is saved and restored with the instance state and
     * compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Both colors are recomputed by applyTheme and used as SRC_IN filters: active for the
     * transport buttons, labels and enabled mode icons, inactive for modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags gate the context menu entries and both share paths; this class never changes
     * them after initialisation.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks only act once the current time label has been found; each tick shows or hides
            // it by the flag and then flips the flag, so visibility alternates tick by tick.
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
     * Starts false, so the first tick after startBlinking hides the time label and the second
     * shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Registered in onStart only for the podcast player, for the cache's status, loaded,
     * downloaded, already-in-cache and error actions; every action, including those without a
     * branch of their own, ends with the adapter being given the current cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.activity = Audio239034.this;
                cacheStatusTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text comes from the broadcast's extra; showToast ignores a null or
                // empty message, so a missing extra shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && activePlaylist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(activePlaylist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter is null until setupAdapter has run; setupAdapter hands the cache to the
            // adapter again itself, so a broadcast that comes first loses nothing.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop, so none of these reach a stopped screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The broadcasts describe the service's own playlist; when there is no service or its
            // playlist does not match the one shown here, the whole broadcast is ignored so this
            // screen's controls keep showing the idle state.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing means a new track is starting: the title comes from the service,
                    // the pause button shows, blinking stops, and the seek bar and current time
                    // return to zero.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTitleText(trackName);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and makes the current time blink until the next
                    // Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Playing goes through updateSeekBar, which reads duration and position from
                    // the service and starts the one-second seekUpdater chain.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On Stopped the title is blanked unless it already shows the no_track text,
                    // so a "no track" message survives a stop while a track name does not.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // All rows are rebound after every state change so each row's playing or paused
                // marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string; a non-empty text that
                // arrives while the service is stopped is blanked unless no_track is showing, e.g.
                // stopped with statusText "" turns any incoming track name into "".
                String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without the extra leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * Listens for the outcome actions of SetRingtoneService and is registered and unregistered
     * together with the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Reacts to Audio239034_PlaylistManager's loaded, not-loaded, expanded, saved and error
     * broadcasts, taking the result playlist from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Starts true and turns false only under the condition below, which is checked against
            // activePlaylist before it is replaced.
            boolean samePlaylistPlaying = true;
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, this is false when there is no service, or
                // when the service holds a playlist that does not match the one shown; a service
                // with a null playlist counts as the same, which also keeps audioService non-null
                // for the setPlaylist call further down.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(activePlaylist)) {
                    samePlaylistPlaying = false;
                }

                // The modes are read from preferences before the new playlist is taken, so the
                // user's saved repeat and shuffle choices override whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static slot; when that is null nothing on
                // screen changes.
                Playlist playlistUsed = Audio239034_PlaylistManager.getCurrentPlaylist();
                if (playlistUsed != null) {
                    activePlaylist = playlistUsed;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    // Syncing before setupAdapter carries the service's current track index into
                    // the new playlist, so the list opens with the right row marked.
                    syncPlaylist(activePlaylist);
                    setupAdapter();
                    updateModeIcons();
                    // The loaded playlist, now carrying the preferred modes, is written back
                    // through the manager right away.
                    savePlaylistState();
                    // The service is given the new instance again with startIndex 0; syncPlaylist
                    // has already handed it over when a service exists, and this repeats it with
                    // the same instance.
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload the time label resumes blinking when the service holds this
                    // playlist in the paused state.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so a fresh one is built by
                // expansion; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for PLAYLIST_LOADED: false only with no service, or with a service
                // whose non-null playlist does not match the one shown.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(activePlaylist)) {
                    samePlaylistPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistUsed = Audio239034_PlaylistManager.getCurrentPlaylist();
                if (playlistUsed != null) {
                    activePlaylist = playlistUsed;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(activePlaylist);
                    setupAdapter();
                    updateModeIcons();
                    // Unlike the loaded branch there is no savePlaylistState here; expandPlaylist
                    // asks the manager to save after expanding.
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops once expansion has finished, also when the manager produced no
                // playlist.
                stopRefreshAnimation();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A present STATUS extra must name a PlaylistStatus constant or valueOf throws;
                // among the statuses only ERROR_EXPANDING gets a reaction, which stops the
                // spinner.
                String statusName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio239034_activity_title);
        // The stub is replaced by the music_controls layout once; a null stub means the controls
        // are already in place or absent, and the lookups below tolerate both.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated view keeps the id given in its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout. That lookup
            // only succeeds if the root of the music_controls layout carries that id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            // inflate returns the inflated root; the null branch hides the stub rather than
            // leaving an empty placeholder.
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; they are also looked up lazily there if still null.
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
        // Previous, next, shuffle and repeat clicks all go to onClick, which tells them apart by
        // view id; missing buttons simply get no listener.
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the recycler's own size, which lets the RecyclerView skip
        // relayout of itself when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value already set before onCreate is kept; only the -1 sentinel is replaced with the
        // default theme.
        if (themeId == -1) {
            themeId = ThemeColors.getDefault(this);
        }
        boolean handledOrientationChange = false;
        // Every key read here must match the one written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still running at save time counts as a handled orientation change, which
            // below keeps the saved playlist from being reused.
            handledOrientationChange = (trackInfoItem != null ? true : handledOrientationChange);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once instead of waiting for the next service
            // broadcast.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen never inherits a pending auto-play from its previous instance.
        refreshPending = false;
        // When the manager is idle this screen starts a load or builds the playlist itself; while
        // it is loading or expanding, its later broadcast delivers the playlist instead.
        if (!Audio239034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239034_track_types,
                    R.array.Audio239034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a plain start the saved playlist may be reused if it is younger than
                // 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day; while the info dialog or
                // its lookup was active the maximum age passed is 0.
                boolean allowLoadFromSavedPlaylist = (!showingTrackInfo && !handledOrientationChange);
                loadPlaylist((allowLoadFromSavedPlaylist ? 86400000L : 0L));
            }
            else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays with the persisted modes, and shown without going
                // through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239034/playlist_719654_605300_239034";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio239034_track_files,
                        R.array.Audio239034_track_titles,
                        R.array.Audio239034_track_descriptions,
                        R.array.Audio239034_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                activePlaylist = resourceExpander.build();
                setupAdapter();
            }
        }
        else {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239034_track_types,
                        R.array.Audio239034_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner; if the menu is not built yet,
            // startRefreshAnimation only sets startProgressWhenReady for onCreateOptionsMenu.
            boolean isExpanding = Audio239034_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in the contentAdLayout view of the main layout.
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // displayRotation keeps its -1 default when the window manager gives no display.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The int literal 0xffffffff equals -1, so applyTheme takes its themed branch and takes
        // activeColor from the toolbar theme's text color rather than using a literal white.
        applyTheme(0xffffffff);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the lookup progress dialog; any
     * other id goes to the superclass. Each dialog is built once per id until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.c.a builder;
        switch (id) {
            case 2:
                // Inflated with no parent; the view is kept in trackInfoView so onPrepareDialog
                // can fill it and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.c.a(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The click listener and the cancel listener both clear
                                // showingTrackInfo, so however the dialog is closed, its scroll
                                // offset is no longer saved.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.b();
                break;
            case 3:
                // Id 3 is an indeterminate progress dialog shown while a lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops the task, forgets the item and
                        // discards the dialog, so a later showDialog(3) builds a fresh dialog and
                        // onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Runs before every showing of a managed dialog: for id 2 it copies the trackInfo fields into
     * the view, and for id 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The fields are filled only while info is meant to be showing and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View label;
                View label2;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider line and a text; all three are shown only for non-empty text
                // and set to GONE otherwise, so no empty heading remains.
                label = trackInfoView.findViewById(R.id.artist_heading);
                label2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                label2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                label2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                label2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                label2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted because the description text was only just set and
                        // the view has not been laid out yet; scrolling at once could be limited
                        // by the old content height.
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
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The item was stored by the context menu handler or restored from saved state.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml;
                    // otherwise empty info is shown directly without network work.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The listener is built from this activity and the item, and the fetch
                        // task receives the stream uri as its only argument; the task is kept in
                        // trackInfoTask so it can be cancelled.
                        MetadataFetchTask.ResultListener listener = new Audio239034$16(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio239034$17(this, item);
                    // Asset tracks are read through an AssetFileDescriptor, other tracks by uri
                    // through FileInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String fileName = item.uri;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String subFolder = activePlaylist != null ? activePlaylist.folder : null;
                            String filePath = fileName;
                            if (subFolder != null && !"".equals(subFolder)) {
                                filePath = subFolder + "/" + fileName;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (final IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // empty info is shown through the handler, which replaces the progress
                            // dialog with the info dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TrackInfo2 trackInfo = TrackInfo2.empty();
                                        showTrackInfo(item, trackInfo);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to look up, for example when the lookup state was cleared before a
                // recreation, removal of the progress dialog is posted so it runs after this
                // prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true for a non-null uri different from lastBadHtml; a null uri gives false. With
     * lastBadHtml null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String testHtml) {
        if (testHtml != null
            && !testHtml.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share sentence for an item: the title, optional details in parentheses, and the
     * uri for remote items, all formatted into the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Worked example: title "Song", no artist, album "Best", year "1999" give "Song
                // (Best, 1999)"; with only an artist "A" the result is "Song (A)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item gets a space and its uri appended, so the shared text points at
                // the stream or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // Without a title the uri is used alone; an item with neither title nor uri yields
                // an empty title inside the format.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
        }
        // Even an empty title goes through the listening_to format, so the result is that string's
        // text around an empty argument.
        return getString(R.string.listening_to, title);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getTypeLabel names ringtone,
     * notification sound and alarm sound; a denial or an empty grant array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound; the request code and row are stored
     * first because the prompt's answer arrives later in onRequestPermissionsResult.
     */
    private void requestSoundPermission(
            final int requestCode,
            final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemIndex;
        int permissionCheck = android.support.v4.content.a_2.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first; its
            // positive button requests the permission with pendingRequestCode, which equals
            // requestCode here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio239034.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system prompt is shown directly, with the same request
                // code that onRequestPermissionsResult maps to a sound type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already granted: the sound is set at once with the same code-to-type mapping as
            // onRequestPermissionsResult, so code 3 becomes type 4.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Explains the need first; its positive button opens the system write-settings screen for this
     * package with request code 50, and onActivityResult checks again and continues into the
     * storage permission.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Sets the item at itemIndex as the given sound type; each precondition that fails shows its
     * own long toast and stops.
     */
    private void setAsSound(int itemIndex, int type) {
        String sdCardState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the message names the sound type through
        // getTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            AudioItem item = null;
            if (activePlaylist != null) {
                if (activePlaylist.isValidIndex(itemIndex)) {
                    item = activePlaylist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams are refused, since only finite tracks can serve as sounds.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds remain allowed.
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist folder and the type; its
                            // outcome comes back as a SetRingtoneService broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The click listener is given to the builder twice and the listeners passed in tell the
        // choices apart by their which argument; the cancel listener clears the pending request
        // when the dialog is cancelled.
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(okListener)
                .b(okListener)
                .a(cancelListener)
                .b()
                .show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone entry stays on
        // offer; only PHONE_TYPE_NONE reports false.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                // Types other than 1, 2 and 4 throw; every caller in this class passes one of
                // those three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Plays the list row at position; the local current index is set first so the row is marked
     * even when there is no service yet.
     */
    private void playTrack(int position) {
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position nothing is
        // sent to the service.
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(activePlaylist);
                audioService.startIndex = 0;
                // Auto-play is turned off and the track index goes with the play intent, so the
                // service starts exactly this row.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the title view makes the next updateSeekBar look it up again and write
                // the service's now-playing text into it.
                trackTitleView = null;
                // When not bound yet, the play intent also serves for binding, and
                // onServiceConnected then refreshes the seek bar.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Connection to AudioService: on connect it adopts or hands over the playlist, refreshes the
     * seek bar and icons, and starts a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; from here on audioService
            // stays set until onDestroy.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time label blink as soon as the screen
            // connects.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (activePlaylist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks is given this screen's playlist without starting
                // playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(activePlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (activePlaylist.matches(currentPlaylist)) {
                    // When both lists match, the screen adopts the service's instance so its
                    // current index and playback state show in the rows.
                    activePlaylist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes on disconnect; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound from onStart in podcast mode only.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Loading the cache file is queued at once; its LOADED broadcast later runs
            // CacheStatusTask.
            audioCacheService.queueLoad("Audio239034_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cache = null;
        }
    };

    /**
     * Checks the radio items in the shuffle and repeat submenus from the persisted modes; any
     * shuffle mode other than SEQUENTIAL checks shuffle on, and an unexpected repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the shuffle mode to the local and the service playlists, persists it under
     * PLAYLIST_MODE, updates the icon and toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The local list is shuffled before the service's list is looked at, so the
                // comparison below sees the new order.
                activePlaylist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            boolean differentPlaylist = false;
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = false;
                if (activePlaylist != null) {
                    // When the service's playlist already has the same order as the newly shuffled
                    // local one, it is not shuffled again; otherwise, or with no local playlist,
                    // it shuffles on its own.
                    sameTracks = currentPlaylist.hasSameOrder(activePlaylist);
                }
                else {
                    differentPlaylist = true;
                }
                if (differentPlaylist || !sameTracks) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right afterwards already
                // reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, persists it under
     * REPEAT_MODE, updates the icon and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (activePlaylist != null) {
            activePlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The menu item's group id selects the action and its item id carries the list row, as
     * onCreateContextMenu adds them; an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int groupId = item.getGroupId();
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Sound entries first need the write-settings permission and then the
                        // storage permission; each step records the pending request so the flow
                        // can continue after system screens.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (activePlaylist != null) {
                            AudioItem audioItem = activePlaylist.getItem(itemPosition);
                            if (audioItem != null) {
                                String shareText = getListeningText(audioItem);
                                // When no listening text results, the share falls back to
                                // listening_to with the theme's name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (activePlaylist != null) {
                        AudioItem change = activePlaylist.getItem(itemPosition);
                        if (change != null) {
                            change.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the lookup when
                            // dialog 3 is shown.
                            trackInfoItem = change;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (activePlaylist != null) {
                        AudioItem change = activePlaylist.getItem(itemPosition);
                        if (change != null
                                && change.isDownloadable()
                                && !change.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(change.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", change.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (activePlaylist != null) {
                        AudioItem change = activePlaylist.getItem(itemPosition);
                        if (change != null
                                && change.isDownloadable()
                                && !change.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(change.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", change.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one the entry
                    // does nothing.
                    if (activePlaylist != null && audioCacheService != null) {
                        AudioItem change = activePlaylist.getItem(itemPosition);
                        if (change != null) {
                            audioCacheService.cancelDownload(change.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the selected row.
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current track on this
                    // same playlist.
                    if (audioService != null
                            && activePlaylist != null
                            && activePlaylist.matches(audioService.getPlaylist())
                            && activePlaylist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null
                            && activePlaylist != null
                            && activePlaylist.matches(audioService.getPlaylist())
                            && activePlaylist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Group 18 stores 0 for the row's uri in the cache service and, when the row
                    // is the service's current track, also seeks the player to 0; the rows are
                    // redrawn only when something was stored.
                    boolean markedPlayed = false;
                    if (audioService != null && activePlaylist != null) {
                        if (activePlaylist.matches(audioService.getPlaylist())
                                && activePlaylist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String fileName = activePlaylist.getUri(itemPosition);
                                audioCacheService.putInt(
                                        fileName,
                                        0);
                            }
                            markedPlayed = true;
                        }
                        else if (audioCacheService != null) {
                            String fileName = activePlaylist.getUri(itemPosition);
                            audioCacheService.putInt(
                                    fileName,
                                    0);
                            markedPlayed = true;
                        }

                        if (markedPlayed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (activePlaylist != null) {
                        AudioItem change = activePlaylist.getItem(itemPosition);
                        if (change != null) {
                            if (audioCacheService != null) {
                                // Deleting the cached file goes through the bound service, or
                                // otherwise through a DELETE intent that starts the cache service.
                                audioCacheService.deleteFile(change.uri);
                            }
                            else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", change.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the long-press menu for a row; an invalid position or a missing playlist leaves the
     * menu empty. The group ids 6, 1, 2, 3 and 4 match the cases in onContextItemSelected, and the
     * position travels as the item id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (activePlaylist != null && activePlaylist.isValidIndex(position)) {
            AudioItem item = activePlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry is offered only on devices with telephony, matching the
                // refusal in setAsSound.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 returns from the system write-settings screen; the result code is ignored
     * and the permission is checked again directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With write access granted, the flow continues to the storage permission for
                    // the stored request and row.
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        requestSoundPermission(pendingRequestCode, pendingItemPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row, the playback state and the current track are written to the
        // activity preferences on every pause.
        savePreferences();
        retainingInstance = false;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the item lets a recreated screen restart the lookup and lets onCreate pass a
        // maximum age of 0 when loading the playlist.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestart() {
        // On return from the stopped state, an expandable playlist is refreshed by the manager's
        // status: EXPANDED expands again, SAVED reloads the saved file when it is under a day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239034_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a changed preference takes effect
        // without recreating the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; the connection arrives later in
        // playerConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so the next onStart registers it again.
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
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache service is bound only when not already bound, since cacheBound stays true
            // until onStop unbinds.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (audioCacheServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // If the service is not connected yet, this disables the seek bar, and onServiceConnected
        // runs updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No extra save is queued while the manager is already saving or expanding.
        if (playlistExpandable && !Audio239034_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding resets bindRequested too, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart; seekUpdater
        // and the receivers skip work while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio239034 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio239034 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio239034 activity) {
        if (activity.trackInfoView != null) {
            // Expects the inflated info view to contain R.id.scrollview; the lookup result is used
            // without a null check.
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * Runs off the main thread over the whole playlist, reading the activity's playlist and
     * services, and returns a Boolean telling whether any cache entry was changed.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Must be set before execute; AudioCacheServiceReceiver sets it right after construction.
         */
        Audio239034 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged;
            if (activity.activePlaylist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run and apply to every item in the loop.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item matters only when the service plays this playlist;
                    // otherwise AudioItem.empty() is what each item is compared against.
                    boolean currentPlaylist = activity.activePlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.activePlaylist.size();
                    cacheChanged = false;
                    // The loop ends early once the task is cancelled; entries already changed stay
                    // changed.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean sameAsCurrentItem = item.isSameAs(currentItem);
                            // Only uris the cache already knows are checked here; unknown uris can
                            // still be marked below when they are the current item.
                            if (activity.audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // Clears the downloaded flag unless the cached file is still usable.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(fileName))) {
                                    activity.audioCacheService.putBoolean(fileName, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on, for
                                // downloadable non-live items only.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !sameAsCurrentItem)) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is reset to STOPPED;
                                    // e.g. track 2 marked PLAYING while the service plays track 5
                                    // becomes STOPPED.
                                    activity.audioCacheService.putEntry(
                                            fileName,
                                            CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item's entry follows the service: playing from a stream
                            // gives STREAMING, other playing gives PLAYING, paused gives PAUSED,
                            // and a stopped service leaves the entry unchanged.
                            if (currentPlaylist && sameAsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(
                                                fileName,
                                                CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.putEntry(
                                                fileName,
                                                CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(
                                            fileName,
                                            CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player only the downloaded flags are checked against the
                    // files on disk.
                    int size = activity.activePlaylist.size();
                    cacheChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.contains(fileName)
                                    && activity.audioCacheService.getItem(fileName).downloaded
                                    && !(cacheEnabled && activity.isCached(fileName))) {
                                activity.audioCacheService.putBoolean(fileName, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.activePlaylist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                cacheChanged = false;
            }
            // The flag is boxed because the task's generic result type is Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolValue = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && boolValue) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reports this screen's type as "Audio".
        return "Audio";
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239034_activity_title);
    }

    private void startBlinking() {
        // The timer keeps toggling the time label until stopBlinking or onDestroy stops it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time label to be known; it is then forced visible so a stop in the
        // hidden half of a blink never leaves the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity; lookup callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the display rotation read in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239034_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239034_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio239034_PlaylistManager.class);
        // Before the service starts, the manager's current playlist is set to one carrying this
        // screen's id, the automatic expand mode and the persisted modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239034/playlist_719654_605300_239034";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio239034_PlaylistManager.setCurrentPlaylist(expander.build());
        // The resource arrays go by id, so the manager reads files, titles, descriptions and types
        // itself.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239034_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239034_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239034_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239034_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239034_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not save
        // again.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error stops it.
        startRefreshAnimation();
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this screen's playlist; otherwise it
            // is disabled and left as it is.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The maximum is the track duration, so progress values are positions in the
                    // same units.
                    seekBar.setMax(duration);
                    // The title is rewritten from the service only when the title view is not
                    // cached, as after playTrack or onStop.
                    if (trackTitleView == null) {
                        String trackName = audioService.getNowPlayingText();
                        setTitleText(trackName);
                    }
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known, and the bar and label show 0 and 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTimeText(totalTime);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, the seekUpdater chain is started, refreshing the bar every
                    // 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; user drags seek the service only if this
                // playlist is still the service's at drag time, but the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
                // The buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // The bar is looked up only when the field is null, e.g. after onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startRefreshAnimation() {
        // With the menu item present the spinner starts now; otherwise the request is stored and
        // onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // A start that was still waiting for the menu is dropped as well.
        startProgressWhenReady = false;
    }

    private void setCurrentTimeText(String time) {
        // The label is looked up lazily and cached; when the layout lacks it, the text is silently
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so the saved state still carries
        // the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setupAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as context and listeners; later calls
            // only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        activePlaylist,
                        R.layout.audio_list_row_audio239034);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            // The list scrolls back to the row that savePreferences stored under listIndex,
            // defaulting to the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending auto-play starts the first track when the service is stopped, or paused on
            // a different playlist; either way the request is then cleared.
            if (refreshPending && activePlaylist != null && audioService != null) {
                boolean samePlaylistPlaying = activePlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !samePlaylistPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The preference wins; an absent key gives OFF, and a stored name that is not a
            // RepeatMode constant makes valueOf throw. The fallbacks below run only when no
            // preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (activePlaylist != null) {
                repeatMode = activePlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and any unknown mode show the plain repeat icon in the inactive color; ONE_TRACK
            // switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon in the active
            // color.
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
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The same rules as getRepeatMode apply, with SEQUENTIAL as the default for an absent
            // key.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (activePlaylist != null) {
                shuffleMode = activePlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only recolors it with the active color.
                case SHUFFLE:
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
     * Both icons are refreshed from the persisted modes, not from the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the given playlist to the service, keeping the position of the track it is playing.
    private void syncPlaylist(Playlist playlist) {
        // Nothing happens without a service or a playlist to hand over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist skips the index transfer and simply receives the new
            // one at the end.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set activePlaylist to the given playlist beforehand, so this asks
                // whether the service's list matches the new one; when it does, its index is
                // already right.
                if (!servicePlaylist.matches(activePlaylist)) {
                    // A service on an unrelated playlist makes the method return without handing
                    // anything over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is used when it still points at the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so its rows show the
                // right marker.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239034_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239034_playlist.json");
        // The manager saves its static current playlist, so it is set to this screen's playlist
        // before the service starts.
        Audio239034_PlaylistManager.setCurrentPlaylist(activePlaylist);
        startService(intent);
    }

    private void savePreferences() {
        if (layoutManager != null) {
            int completePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0
            // is stored instead.
            if (completePosition == -1) {
                completePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completePosition);
                    if (activePlaylist != null) {
                        // These values go to this activity's own preferences, separate from the
                        // shared AudioActivity file that holds the modes.
                        editor.putString("playerState", activePlaylist.playbackState.name());
                        editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Despite the name, this is true whenever the service holds a matching playlist, also
        // while it is paused or stopped.
        return (audioService != null) && (activePlaylist != null)
                && activePlaylist.matches(audioService.getPlaylist());
    }

    private boolean isCached(String fileName) {
        // True only for a non-empty uri whose local path from the cache service names an existing
        // file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getString(fileName)).exists();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while playing this screen's
        // playlist, play in every other case.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyTheme(int foregroundColor) {
        // -1 asks for the toolbar theme's text color; when no toolbar theme resolves, activeColor
        // keeps its current value.
        if (foregroundColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        }
        else {
            activeColor = foregroundColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color derived from it when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
        }
        // Transport buttons and time labels use the active color; the shuffle and repeat
        // indicators start in the inactive color until their update methods recolor them.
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
     * Called when a lookup finishes, possibly off the main thread; the lookup state is cleared at
     * once and the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded first, then the fields are filled, the
                    // scroll reset and the info dialog shown.
                    removeDialog(3);
                    setTrackInfoFields(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoFields(AudioItem item, TrackInfo2 trackInfo) {
        // Only the exact instance returned by TrackInfo2.empty() counts as no metadata; any other
        // instance is read as stream metadata.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            // A song title is added after two line breaks: item "Radio" with song "Tune" shows
            // "Radio", a blank line, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String onlineText = null;
            // A non-zero status reads as online, zero as offline.
            if (trackInfo.status != 0) {
                onlineText = getString(R.string.metadata_status_online);
            } else {
                onlineText = getString(R.string.metadata_status_offline);
            }
            // The stream section has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = onlineText + newLine
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners,
                    trackInfo.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so their dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean canWriteSettings() {
        // Below API level 23 the write-settings permission is granted at install, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run writes the position to the bar and label and schedules itself 1000 ms later
            // only while the service is playing; a pause, stop, missing service or a null seekBar
            // ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may pass for no row, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar when enabled and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // The refresh item exists only when needRefreshAction is true; a spinner request made
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so its result is not shown to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Clearing the service reference makes later callbacks take their no-service paths.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives the item
            // after the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat changes from the menu need a playlist; without one the item passes to the
                // superclass.
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so setupAdapter restores it
                // when the refreshed list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track message.
                String errorText = getString(R.string.no_current_track);
                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The share text prefers the service's now-playing text, unless it is the no_track
                // string, plus the uri of a remote current item; then the local current item; then
                // the theme name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (activePlaylist != null
                        && activePlaylist.getCurrentIndex() != -1) {
                    shareText = getListeningText(activePlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 keeps the controls' current background; the text color always goes to
        // applyTheme, where -1 means the theme's color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this screen's playlist and starts it at the local
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(activePlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackPosition = 0;
                    if (activePlaylist != null) {
                        trackPosition = activePlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackPosition);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // only the local selection moves and the rows are redrawn, without playing
                // anything.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (activePlaylist != null) {
                        activePlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (activePlaylist != null) {
                        activePlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // toasting each new mode.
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    static final boolean enabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    static {
        enabled = true;
    }
}
