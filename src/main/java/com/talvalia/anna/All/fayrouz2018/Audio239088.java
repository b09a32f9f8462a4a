/*
 * Shows an audio playlist in a RecyclerView with music controls (play, pause, previous, next,
 * shuffle, repeat and a seek bar) and drives a bound AudioService. In podcast mode it also uses an
 * AudioCacheService for downloads. A playlist manager service loads, expands and saves the
 * playlist as a JSON file. onStart binds the services and registers the broadcast receivers, and
 * onStop saves, unbinds and unregisters them, so bindings and receivers live only between those
 * two calls. The playlist is either built from array resources in onCreate or delivered later
 * through PlaylistManagerReceiver, after which setupTrackList gives it to the adapter and
 * syncServicePlaylist gives it to the player. Ringtone actions pass write-settings and storage
 * permission checks before SetRingtoneService does the work, and track info is fetched by
 * background tasks behind a progress dialog that is then replaced by an info dialog.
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
 * <p>
 * A screen/activity that lets the user select a playlist/track to listen to.
 */
public class Audio239088 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this activity; it is read only by
     * isParentReachable, with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * The theme color.
     */
    int themeColor = -1;

    private static boolean firstLaunch = true;

    /**
     * Flags for showing/hiding context menu items.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled, each of these flags is checked twice: when onCreateContextMenu decides
     * whether to add its item, and again when onContextItemSelected handles it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Flag for showing/hiding share menu item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set from onToolbarSwatchReady when a real swatch color (not -1) arrives, and painted onto
     * the music controls background there.
     */
    private int toolbarColor;

    /***
     * Used to track request codes when checking for new permissions at runtime.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the selected playlist item when checking for new permissions at runtime
     * for setting ringtones.
     */
    private int pendingRingtoneType = -1;

    /**
     * Set when a non-configuration instance is being retained.
     */
    private boolean retainingConfig;

    /**
     * The preferred stream type for this podcast.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Null until it is built from resources in onCreate or delivered by the playlist manager's
     * broadcast, so most handlers check it before use. onServiceConnected may replace it with the
     * player's own instance when the two match, after which the list and the player share current
     * index and state.
     */
    private Playlist playlist;

    /**
     * Flag indicating that playback should start from the beginning once the track list is set up.
     */
    private boolean refreshPending;

    /**
     * Whether the current playlist should be expandable and saveable.
     */
    private boolean playlistExpandable;
    /**
     * Kept so showToast can reuse one Toast, which makes a new message replace the text of the one
     * already showing instead of queuing another toast.
     */
    private Toast toast = null;

    // default text and icon color for active and inactive indicators and main button icons,
    // unless updated in applyThemeColors()
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * True from cacheServiceConnection's connect callback until it disconnects or onStop unbinds;
     * onStart checks it so the cache service is not bound twice.
     */
    private boolean cacheBound;
    /**
     * bindRequested is set as soon as bindService is called, before the connection callback
     * arrives, so a second onStart in that window does not bind again; onStop clears both flags
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding; every caller checks it for null.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheServiceConnection; null until the podcast-mode binding
     * connects, which the download and delete actions handle by sending intents instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created when the cache broadcasts LOADED and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Cache cacheObserver;

    /**
     * Content view of the track info dialog.
     */
    private View trackInfoView;

    /**
     * Used to save scroll position in track info dialog across orientation changes.
     */
    int trackInfoScrollY;

    /**
     * Track info dialog text fields.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is requested or running. It is saved as a parcelable so
     * the fetch restarts after recreation, and it is cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * Asynchronous task fetching track information.
     */
    Loadable pendingTrackInfoTask;
    /**
     * Saved and restored with instance state. isNewBadHtml compares a live stream's uri against
     * it, and an equal uri skips the metadata fetch. It is volatile, so a write from any thread is
     * visible to reads on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Flag indicating whether the refresh action button is present.
     */
    private boolean needRefreshAction;

    /**
     * Flag indicating whether to show the refresh progress as soon as the refresh action is available.
     */
    private boolean startProgressWhenReady;

    protected RecyclerView recyclerView;
    /**
     * Also used to save the first fully visible row under the "listIndex" preference and to scroll
     * back to it in setupTrackList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action button
     */
    private MenuItem refreshMenuItem;

    /**
     * The current player view status text.
     */
    private String statusText;

    /**
     * Looked up again in each updatePlaybackUi call and cleared in onStop. Its max is the player's
     * duration, so progress and position are in the same units.
     */
    private SeekBar seekBar;
    /**
     * The text view that displays the current position in the track.
     */
    private TextView currentTimeView;
    /**
     * The text view where the total track time gets displayed.
     */
    private TextView totalTimeView;

    /**
     * The text view where the track title gets displayed.
     */
    private TextView titleView;
    /**
     * Play and pause are shown one at a time by updatePlayPauseVisibility; both are looked up
     * lazily whenever the field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation captured in onCreate; it stays -1 when there is no display.
     */
    private int lastRotation = -1;

    /**
     * Flag indicating whether the user is trying to view track info.
     */
    boolean showingTrackInfo;

    /**
     * Visibility toggled by the blinking current time view.
     */
    private boolean timeVisible = false;

    /**
     * When the player connects, this reconciles the activity's playlist with the player's and
     * refreshes the controls and indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceReference; the cast requires the
            // binder to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar and buttons reflect playback even
            // when no playlist has been loaded yet.
            updatePlaybackUi();
            // A paused player starts the blinking of the current time, as the Paused broadcast
            // does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the player already holds a non-empty playlist, the activity adopts it only
                // if the two match, and otherwise leaves the player on its other playlist. An
                // empty or absent player playlist is replaced with this activity's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance makes the list and the player share one
                        // current index and one playback state.
                        playlist = servicePlaylist;
                        // startIndex 0 and auto-play off keep the hand-off from making the player
                        // start or seek to a saved position on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // refreshPending asks for playback from the first track once both playlist and
                // player are ready; it is cleared either here or in setupTrackList, whichever runs
                // with both present.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound only in podcast mode; on connection it asks the cache to load its saved index.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Loads the cache index from "Audio239088_cache.dat"; a LOADED broadcast is what
            // AudioCacheServiceReceiver answers by starting CacheSyncTask.
            audioCacheService.queueLoad("Audio239088_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Background pass that brings the cache entries of this playlist's tracks in line with the
     * files on disk and with the player's state, then redraws the list if any entry was written.
     * The activity field must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {

        /**
         * Read without a null check in doInBackground and onPostExecute, so it must be assigned
         * before the task starts.
         */
        Audio239088 activity;

        @Override
        protected final Boolean doInBackground(Void... dummy) {

            // Set whenever an entry is written, so onPostExecute redraws the list only when
            // something changed.
            boolean changed = false;

            // With no playlist or no cache service, nothing is touched and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();
                final int size;
                boolean currentTrack = false;
                AudioItem current = null;

                // Two branches: with a player, the entries also receive playing, streaming or
                // paused states; without a player, only the downloaded flag is corrected.
                if (activity.audioService != null) {

                    // is the player configured to play this playlist?
                    currentTrack = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the player is on another playlist, AudioItem.empty() becomes the
                    // comparison target. running then matters only together with currentTrack,
                    // which is false in that case.
                    if (currentTrack) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) stops it
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean running = item.isSameAs(current);
                            CacheItem cacheItem = null;

                            // only perform work on tracks that have an entry
                            if (activity.audioCacheService.contains(uri)) {

                                // Tracks without an entry skip these repairs, but they can still
                                // be marked active in the block below, which runs outside this
                                // check.
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // Removable entries get putBoolean(uri, false), unless caching
                                // is on and the file still exists on disk.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isFileCached(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, entries still QUEUED are given back to
                                // download; live streams and non-downloadable items stay queued.
                                if (queue && (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        // track still queued and queue is enabled, (re-)queue it
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!currentTrack || !running)) {

                                    // if audio is marked as playing but it isn't the player's current track, reset its status to stopped
                                    activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs for the player's current track whether or not it has an entry.
                            // The entry is set to STREAMING, PLAYING or PAUSED to match the
                            // player; a stopped player leaves it unchanged here.
                            if (currentTrack && running) {

                                // set currently playing track to active
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // no player: only update removable entries
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem current2 = activity.playlist.getItem(i);
                        if (current2 != null) {
                            String uri = current2.uri;
                            CacheItem cacheItem = null;

                            // only perform work on tracks that have an entry
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded && !(cacheEnabled && activity.isFileCached(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The redraw is skipped if the task was cancelled, if nothing changed, or if the list
            // is gone. notifyDataSetChanged redraws every row, since any of them may have changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. The outcome is read from canWriteSettings rather than from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handle the result of the write settings screen
        if (requestCode == 50) {

            // got permission!
            if (canWriteSettings()) {

                // The pending code and index were stored by requestWriteSettingsPermission; if
                // either was reset in the meantime, nothing happens.
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {

                    // set the ringtone (request write permission if necessary)
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {

                // did not get permission
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // normal back behavior
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons by sending action intents to the AudioService. Previous
     * and next move the player only when it is on this playlist; otherwise they move only this
     * playlist's current index.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int vid = view.getId();

            if (vid == R.id.play) {
                // Without a bound player, play, pause and stop do nothing.
                if (audioService != null) {
                    // The player is pointed at this playlist before the play intent is sent. The
                    // intent carries the playlist's current index (0 without a playlist) and
                    // PLAYER_TYPE 0, as in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                // isCurrentPlaylistPlaying also guarantees audioService is non-null, so the
                // service calls in this branch are covered.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Only the list's current index moves; notifyDataSetChanged redraws the
                        // rows to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else {
                    // the player is not on this playlist, so advance it without starting playback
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
            } else if (vid == R.id.indicator_shuffle) {
                // A tap switches between the two shuffle modes and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Builds the controls and the list and restores the track info and refresh state. It then
     * either starts loading an expandable playlist through the playlist manager or builds a static
     * playlist directly.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio239088_activity_title);

        // The music controls are inflated into the stub; if inflation returns null, the stub is
        // hidden so no empty space remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated view keeps the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and gets this activity as its click
        // listener, so onClick dispatches by view id.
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

        ImageButton prev = null;
        prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = null;
        next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = null;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = null;
        repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so the layout set by setContentView must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change, since its own size does not depend on them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // When no theme color is set, the default is used; ThemeColors.getName of it fills share
        // messages that have no track text.
        if (themeColor == -1) {

            themeColor = ThemeColors.getDefault(this);
        }

        // whether track info is being shown or fetched
        boolean createdAsm = false;

        // Restores what onSaveInstanceState wrote; the keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // createdAsm is true when a track info fetch was underway or the info dialog was open;
            // in that case the saved playlist is loaded without the one-day limit below.
            createdAsm = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view through setTitle, which also
            // keeps statusText.
            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation; only code paths that set it later can cause playback from the
        // first track.
        refreshPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist.
        // Otherwise Playlist.isExpandable, given the track types and files arrays, decides between
        // loading a saved playlist and building a static one.
        if (!Audio239088_PlaylistManager.isLoadingOrExpanding(this)) {

            // determine whether playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239088_track_types, R.array.Audio239088_track_files);

            // An expandable playlist shows the refresh action and is loaded from the saved copy.
            // The age limit is 86400000 ms, that is 24 hours, when no track info state was
            // restored, and 0 otherwise. PlaylistManagerReceiver continues the flow on
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {

                // show the refresh action icon
                needRefreshAction = true;

                // limit the age of the saved playlist unless track info is being shown
                boolean force = !showingTrackInfo && !createdAsm;

                // go ahead and try to load the playlist
                startPlaylistLoad((force) ? 86400000L : 0L);
            } else {
                // build the playlist from static resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The id and the four resource arrays are the same values expandPlaylist uses for
                // this activity.
                builder.id = "Audio239088/playlist_719654_605300_239088";
                Playlist.PlaylistExpander builder2 = builder.withResources(this, R.array.Audio239088_track_files,
                        R.array.Audio239088_track_titles, R.array.Audio239088_track_descriptions, R.array.Audio239088_track_types);
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the new playlist starts
                // in the user's last modes.
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = getRepeatMode();
                builder2.ownerClassName = getClass().getName();
                // setupTrackList needs the playlist set first, since it passes the field to the
                // adapter.
                playlist = builder2.build();

                // update view
                setupTrackList();
            }
        } else {

            // remember whether the playlist is expandable
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags come from the saved state
                // instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239088_track_types, R.array.Audio239088_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expanding, the refresh action shows progress; if the menu is not built yet,
            // showRefreshProgress only sets startProgressWhenReady.
            if (Audio239088_PlaylistManager.isExpanding(this)) {

                // display the refresh progress while expanding
                showRefreshProgress();
            }
        }

        // when using hardware keys to adjust volume, default to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ad views
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember current display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants; lastRotation stays -1 without
        // a display.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active color from the toolbar theme;
        // onToolbarSwatchReady may call it again later with a real color.
        applyThemeColors(-1);
    }

    /**
     * Dialog id 2 is the track info dialog built around audio_track_info, and id 3 is the
     * indeterminate progress dialog shown while info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == 2) {
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog, onSaveInstanceState and showInfoLayout can reach
            // the dialog's fields and its scroll view.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog, by its button or by cancelling, clears
                            // showingTrackInfo, so the dialog is neither refilled nor restored
                            // after recreation.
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
        } else if (id == 3) {
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and uses removeDialog
            // rather than dismiss, so onCreateDialog builds a fresh dialog the next time.
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    // When no task is pending, cancelling leaves the fields and the dialog as they
                    // are.
                    if (pendingTrackInfoTask != null) {

                        pendingTrackInfoTask.cancel(true);
                        pendingTrackInfoTask = null;
                        trackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: for id 2 it fills the fields from the trackInfo
     * strings, and for id 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The dialog can be prepared again after recreation; its fields are filled only while
            // showingTrackInfo is set.
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                // The scroll position is restored only when the description, the long field, is
                // shown. post() waits until layout has run, so scrollTo has content to move over.
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {

                    // restore the saved scroll position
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
        } else if (id == 3) {
            // Captured as final so the error Runnable below can still use the item after
            // trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live sources use MetadataFetchTask. Other items use AssetTrackInfoTask for assets
                // and FileInfoTask for everything else.
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows empty
                    // info at once. Any other uri starts MetadataFetchTask with the Audio239088$16
                    // listener.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio239088$16(this, item));
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Audio239088$17 is the listener used by both the asset task and the file
                    // task.
                    TrackInfoListener listener = new Audio239088$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTrackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when the folder
                            // is non-empty; for example, folder "music" and uri "a.mp3" give
                            // "music/a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            // openFd throws an IOException when the asset cannot be opened, which
                            // the catch below turns into an empty info dialog.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            // On failure the dialog still completes: empty info is shown through
                            // the handler, so the dialog swap happens after onPrepareDialog has
                            // returned.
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
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows or hides one section of the track info dialog.
     *
     * @return True if the section's text view was filled in.
     */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // trackInfoView must already exist, which means dialog 2 has been created, before this is
        // called.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // A null or empty value hides the heading, the line and the text, so the dialog shows no
        // empty sections. The method returns true only when the text view exists and was filled.
        if ((value != null) && (value.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share action is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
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

        // refreshMenuItem is kept only while the refresh action exists, so the progress helpers
        // can find it. A progress request saved earlier in startProgressWhenReady is carried out
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels the track info fetch so its listener does not act on a destroyed activity, stops
        // the blinker, and drops the service reference; unbinding has already happened in onStop.
        super.onDestroy();

        // cancel any pending track info task
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        trackInfoItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        audioService = null;
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {

            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean processed = false;

        // The share text is the player's now-playing text when the player has a track, with the
        // item's uri added if the item is remote. Otherwise the text is built from the playlist's
        // current item. When both yield nothing, a listening_to message with ThemeColors.getName's
        // result is sent instead.
        if (itemId == R.id.share) {

            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {

                String track = audioService.getNowPlayingText();

                // The no_track placeholder is never shared as a title.
                if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track);
                }

                // append the track's uri if it should be shared
                AudioItem item2 = audioService.getCurrentItem();

                if ((item2 != null) && item2.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            String message = (text.length() == 0) ? getString(R.string.listening_to, ThemeColors.getName(this, themeColor)) : text;
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            myIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(myIntent);

            processed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent eservice = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(eservice);
            }

            processed = true;
        } else if (itemId == R.id.refresh) {

            // List position and playback state are saved before re-expanding, so setupTrackList
            // can scroll back to the same row when the expanded playlist arrives.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            processed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat choices are handled only when a playlist exists; otherwise the item goes
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // goto_current_track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action. Groups 1 to
     * 4 and 6 are the ones onCreateContextMenu adds; for example, group 2 with id 5 sets track 5
     * as the notification sound.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation"})
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        // get selected playlist item
        int itemId = item.getItemId();
        // -1 as the item id means no playlist index is attached, so the superclass handles the
        // item.
        if (itemId != -1) {

            switch (item.getGroupId()) {

                // Groups 1 to 3 share one path: if system settings can be written, the flow goes
                // straight to the storage permission step; otherwise write-settings permission is
                // requested first. The group number doubles as the request code that
                // onRequestPermissionsResult matches later.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    // Shares the text built for the chosen row, not for the current track; a
                    // missing playlist or item shows an error toast instead.
                    if (shareEnabled) {

                        // share track
                        Intent myIntent = null;

                        if (playlist != null) {

                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {

                                String text = buildNowPlayingText(item2);
                                String message = (text.length() == 0) ? getString(R.string.listening_to, ThemeColors.getName(this, themeColor)) : text;

                                myIntent = new Intent(Intent.ACTION_SEND);
                                myIntent.setType("text/plain");
                                myIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (myIntent != null) {
                            startActivity(myIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
                // starts the fetch.
                case 6:
                    // track info
                    if (playlist != null) {

                        final AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {

                            item2.type.isLiveStream();

                            trackInfoItem = item2;

                            showDialog(3);
                        }
                    }
                    break;

                // The download goes to the bound cache service directly, or through a DOWNLOAD
                // intent that starts the service when it is not bound. The autoplay flag asks for
                // playback once the download is done, which AudioCacheServiceReceiver acts on.
                case 11:
                    // download and autoplay
                    if (playlist != null) {

                        final AudioItem item2 = playlist.getItem(itemId);
                        // Missing items, non-downloadable items and live streams are ignored.
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {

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

                case 12:
                    // download without autoplay
                    if (playlist != null) {

                        final AudioItem item2 = playlist.getItem(itemId);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens, but the
                // item still counts as processed.
                case 13:
                    // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {

                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected track.
                case 14:
                    // play track
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // play track
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only if the player is on this playlist and the selected row is its
                // current track; group 17 uses the same test for stop.
                case 16:
                    // pause playback if the selected item is the current one
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {

                        audioService.startIndex = 0;

                        // tell service not to attempt to seek to saved position
                        audioService.setAutoPlay(false);

                        Intent eservice = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(eservice);
                    }
                    break;

                case 17:
                    // stop playback if the selected item is the current one
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {

                        audioService.startIndex = 0;

                        // tell service not to attempt to seek to saved position
                        audioService.setAutoPlay(false);

                        Intent eservice = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(eservice);
                    }
                    break;

                // For the current track the player is also seeked to 0, and the stored value under
                // the track's uri is set to 0 when the cache is bound. For any other track, only
                // the stored value is reset, which requires the cache service.
                case 18:
                    // reset the saved position of the track
                    if ((audioService != null) && (playlist != null)) {
                        boolean needViewUpdate;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                            audioService.startIndex = 0;

                            // tell service not to attempt to seek to saved position
                            audioService.setAutoPlay(false);

                            // seek to beginning of track
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(itemId), 0);
                            }
                            needViewUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(itemId), 0);
                            needViewUpdate = true;
                        } else {
                            // Nothing changed, so the list is not redrawn.
                            needViewUpdate = false;
                        }

                        if (needViewUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent that starts the service.
                case 19:
                    // delete cached file
                    if (playlist != null) {

                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item2.uri);
                            } else {
                                final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass's answer directly, bypassing the processed
                // flag.
                default:
                    return super.onContextItemSelected(item);
            }

            processed = true;
        }

        return processed || super.onContextItemSelected(item);
    }

    /**
     * Adds menu items whose item id is the playlist index and whose group id selects the action;
     * nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int itemId) {

        if ((playlist != null) && playlist.isValidIndex(itemId)) {

            AudioItem item = playlist.getItem(itemId);

            if (item != null) {
                // Track info is offered only when the item exists; otherwise the generic menu
                // title is used.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // show menu items based on whether the option is enabled and supported by the device
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each time the menu is shown, this checks the submenu entries that match the current shuffle
     * and repeat modes, so they follow changes made with the toolbar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // update shuffle/repeat mode selection
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                int resId = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                int resId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /***
     * In Android 6.0+ (API 23+), check for new permission requests at runtime.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm request codes passed by
        // requestStoragePermissionAndSet; pendingRingtoneType holds the selected playlist index at
        // this point.
        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared whatever the outcome, so a later result cannot reuse
        // them.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When returning to an expandable playlist, an EXPANDED status expands it again and a SAVED
     * status reloads the saved copy with the one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio239088_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                startPlaylistLoad(86400000L);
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

    /**
     * Marks that an instance is being retained across a configuration change; the superclass's
     * value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. trackInfoItem is stored only when set, since
     * onCreate treats its absence as no fetch underway.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog so it can be restored after rotation.
        if (showingTrackInfo && (trackInfoView != null)) {

            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                trackInfoScrollY = container.getScrollY();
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

    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        // streamType is read from the podcast preferences on every start and decides below whether
        // the cache service is bound.
        super.onStart();

        // get player type from preferences
        streamType = PodcastPreferences.getPlayerType(this);

        // make sure we're bound to the audio service
        if (!serviceBound && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if needed. The START action and the PLAYER_TYPE
            // extra travel with the bind intent.
            bindRequested = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receiver for audio player broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered once per start; onStop unregisters it and
            // sets it to null, so the null check prevents double registration.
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
            IntentFilter filter2 = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter2);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.ERROR");
            filter4.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter4);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (streamType == PlayerType.PODCAST) {
            // Only the podcast player type binds the cache service and listens for its broadcasts.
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

        // if player is active, update the views;
        // otherwise they will get updated when service is bound
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio239088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel any outstanding cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) lets the loop's isCancelled check stop the task, and onPostExecute then
            // skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only when bound, since unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // View references are dropped so the next start looks them up again; a null titleView also
        // makes updatePlaybackUi refill the title from the player.
        titleView = null;
        seekBar = null;

        // Puts the refresh action back and clears startProgressWhenReady; onCreate and onRestart
        // start the progress again when expanding.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means there is no swatch, so the background stays as it is, but the colors are still
        // reapplied; a titleColor of -1 makes applyThemeColors use the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // set the background color on the music controls view
            LinearLayout vg = (LinearLayout) findViewById(R.id.music_controls);
            if (vg != null) {
                vg.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks external storage, the selected item and the device before handing
     * the ringtone change to the SetRingtoneService.
     *
     * @param itemId The zero-based index of the selected playlist item.
     * @param type The ringtone type, such as ringtone, notification or alarm.
     */
    private void setRingtoneFromItem(int itemId, int type) {

        // check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // get playlist item at the selected row
            AudioItem item = null;
            // The checks run in order: external storage mounted, playlist present, valid index and
            // item, not a live stream, and for TYPE_RINGTONE a device with telephony. Each failure
            // shows its own toast.
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {

                    // check for live stream
                    if (item.type.isLiveStream()) {
                        String typeStr = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {

                        // defer actual work to service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Notification and alarm sounds do not need telephony. The service
                        // receives the item, the playlist folder and the type, and its
                        // RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // SD card required
            String typeStr = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTitle(String title) {

        // Keeps statusText equal to the shown title, so it can be saved and compared with
        // no_track; the view is looked up lazily.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String timeString) {

        // Looked up lazily, since onCreate does not fetch the time views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts playback of the selected index.
     *
     * @param index
     */
    private void playTrackAt(int index) {

        // The playlist's current index moves even when playback cannot start, so the choice is
        // kept.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is used without a null check. Playback starts only when the adapter yields
        // an item at the index and the player is bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // tell service not to attempt to seek to saved position
            audioService.setAutoPlay(false);

            // TRACK_INDEX names the track to play; the player has just been pointed at this
            // playlist.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(intent);

            // look up the title view again so updatePlaybackUi() refreshes the title
            titleView = null;

            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Gets repeat mode using best available information. Checks settings, then current playlist, then player.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // valueOf turns the stored name into the enum, with OFF.name() as the default when
            // nothing is stored; a stored name not in the enum makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The playlist, player and OFF fallbacks apply only when no preferences object was
        // returned, leaving mode null.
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
     * Gets playlist mode using best available information. Checks settings, then current playlist, then player.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Same order as getRepeatMode: the stored name under "PLAYLIST_MODE", with SEQUENTIAL
            // as the default.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Check if player is active and configured for the same
     * playlist we are showing.
     * @return True if playlist equality check succeeds, otherwise false.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the player is bound and configured for this playlist; it says nothing about
        // whether audio is actually playing.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /***
     * Returns a string label of the ringtone type to help with error message generation.
     *
     * @param type The ringtone type.
     * @return A user-friendly string label for the selected ringtone type.
     */
    private String getRingtoneTypeLabel(int type) {

        String typeStr;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:

                typeStr = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                typeStr = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:

                typeStr = getString(R.string.alarm_sound);
                break;

            // Any type other than the three RingtoneManager constants throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeStr;
    }

    /**
     * Returns whether system settings may be written. Always true below API 23.
     *
     * @return True below API 23 or if the permission is enabled.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        // Settings.System.canWrite exists from API 23 (M); below that, true is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Determines whether the device has telephony.
     *
     * @return True if there is no telephony manager or the phone type is not NONE.
     */
    private boolean hasTelephony() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, returns false.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /***
     * Displays the progress indicator in place of the refresh action,
     * or remembers to do so once the refresh action is available.
     */
    private void showRefreshProgress() {
        // If the menu is not built yet, the request is only remembered, and onCreateOptionsMenu
        // calls this again once refreshMenuItem exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /***
     * Restores the refresh action in place of the progress indicator.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewBadHtml(String uri) {

        // True for any non-null uri other than lastBadHtml; a null uri counts as not new. For
        // example, lastBadHtml "x" with uri "y" gives true.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /***
     * Updates views to reflect service playback state.
     * <p/>
     * If the player is not bound or is serving a different playlist,
     * disables the seek bar.
     */
    private void updatePlaybackUi() {

        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The controls go live only when the player is bound and on this playlist; otherwise
            // the seek bar is disabled and the buttons are left as they are.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // The max is the duration, so progress values are positions in the same units
                    // the player reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the player only when titleView was cleared, by onStop
                    // or playTrackAt, or never looked up.
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    // restore current play position
                    int pos = audioService.getPosition();
                    // A position of -1 means unknown; the bar then shows 0 and the label shows
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // show total file duration
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // keep the position updated while playing
                    if (audioService.isPlaying()) {
                        // seekUpdater is posted once here and reposts itself every second while
                        // the player plays.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // update playback position when user changes seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
                        // A new listener replaces the earlier one on each call. Only drags by the
                        // user seek the player, and only while it is still on this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // update displayed time
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sbar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaybackState() {

        // save current list view scroll position
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int appliedFirstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (appliedFirstPosition == -1) {
                appliedFirstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", appliedFirstPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so the values are on disk before
                    // expandPlaylist runs.
                    editor.commit();
                }
            }
        }
    }

    /***
     * Asks the playlist manager to load the saved playlist.
     *
     * @param ageMilliseconds The maximum age of the saved playlist in milliseconds.
     */
    private void startPlaylistLoad(long ageMilliseconds) {

        // PlaylistManagerReceiver expects PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in reply to this
        // load.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.LOAD", null,
                this, Audio239088_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239088_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /***
     * Asks the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239088_PlaylistManager.class);

        // The expander, built with this activity's id and current modes, becomes the manager's
        // current playlist before the intent with the resource arrays and the save file is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239088/playlist_719654_605300_239088";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio239088_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239088_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239088_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239088_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239088_track_types);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239088_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // hideRefreshProgress later undoes the progress shown below, on PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startService(intent);

        // update ui to reflect new status
        showRefreshProgress();
    }

    private void savePlaylist() {

        // save to disk
        Intent intent2 = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.SAVE", null,
                this, Audio239088_PlaylistManager.class);
        intent2.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239088_playlist.json");
        // The playlist is handed over through the manager's static current playlist rather than
        // the intent, so it is set before startService.
        Audio239088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent2);
    }

    /***
     * Creates the track list adapter for the current playlist, or hands the playlist
     * to the existing adapter.
     */
    private void setupTrackList() {

        // The adapter is created once and then only given new playlists, so the existing list
        // keeps its adapter across reloads.
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio239088);
                recyclerView.setAdapter(adapter);
            } else {

                // if adapter already exists, reassociate with new playlist
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was
                // saved.
                int appliedPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(appliedPosition);
                }
            }

            // start playback if a refresh was requested
            if (refreshPending && (playlist != null) && (audioService != null)) {

                boolean running = playlist.matches(audioService.getPlaylist());

                // if playback is stopped, or paused on another playlist,
                // start playing from the beginning
                if (audioService.isStopped() || (audioService.isPaused() && !running)) {
                    playTrackAt(0);
                }

                // Cleared whether or not playback started, so the request fires at most once.
                refreshPending = false;
            }
        }
    }

    /**
     * Points the given playlist at the player's current track and hands it to the player.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both the player and the new playlist. The new playlist becomes the player's
        // playlist in every path but one: when the player's playlist neither matches the shown
        // playlist nor is the same as the new one, it is left in place.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is reused if it still points at the player's current
                    // item. Otherwise that item is searched in the new playlist, first with
                    // indexOf and then by uri, and -1 means not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        // find the player's current item in the new playlist
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            currentIndex = newPlaylist.indexOf(playerItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index outside the new playlist leaves the playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the player's playback state, so the two agree after the
                // hand-off.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Visibility is forced back on because the blinker may stop while the time is hidden.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private boolean isFileCached(String uri) {
        // The cache's getString maps a uri to a local file path, and that file must still exist. A
        // null or empty uri, or an unbound cache, gives false.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * triggers an expansion, SAVED is ignored, and ERROR hides the progress after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // remember whether the player uses this playlist
                boolean playerPlaylistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // playerPlaylistMatches, computed above before the playlist is replaced, is true
                // when the player has no playlist or is on the old one, so the player follows the
                // new one below. The user's saved modes then override those the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio239088_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // update view
                    setupTrackList();
                    updateIndicators();

                    // The loaded playlist is saved right away through the manager.
                    savePlaylist();

                    if (playerPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A paused player on this playlist starts the blinking time again.
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // no saved playlist, so expand it
                expandPlaylist();

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // remember whether the player uses this playlist
                boolean playerPlaylistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio239088_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // update view
                    setupTrackList();
                    updateIndicators();

                    if (playerPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // restore refresh action button
                hideRefreshProgress();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.ERROR".equals(action)) {

                    String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name not in
                        // PlaylistStatus; only ERROR_EXPANDING has an effect here.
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
    }

    /**
     * Updates the title, buttons, seek bar and blinking from the player's STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts; TRACK_CHANGED is received
     * but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle broadcasts while the player is on this playlist
            if (isCurrentPlaylistPlaying()) {

                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // A missing STATE extra gives null, which valueOf rejects with a
                    // NullPointerException; an unknown name throws IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: the title comes from the player, the pause
                        // button is shown, blinking stops, and the seek bar and time are reset.
                        case Preparing:
                            if (audioService != null) {
                                setTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();

                            // reset seek bar and time view
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio239088.this.setCurrentTime("0:00");
                            break;
                        // Resets the controls and clears the title unless it already shows
                        // no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopBlinking();

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                                // reset player view status
                                setTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows, since the row marked as playing may
                    // have changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, or 0 if it is absent.
                        int seek = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.format(seek));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; real text is blanked while the player is
                    // stopped and the title is not no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {

                        // clear the text while the player is stopped
                        if (((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {

                            nowPlayingText = "";
                        }
                    }
                    setTitle(nowPlayingText);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a null message leaves the title as it
                    // is.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED starts a CacheSyncTask, ERROR toasts the message, and any other broadcast carrying a
     * true AUTOPLAY extra plays the track named by FROM_URI. Every broadcast then hands the cache
     * service to the adapter.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The activity is set before execute(), since doInBackground reads it.
                cacheSyncTask.activity = Audio239088.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // recyclerView is assumed present; the adapter gets the cache service even when it is
            // null.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Registered in onStart for both SetRingtoneService results; neither action changes anything
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted to it
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between VISIBLE and INVISIBLE; INVISIBLE keeps its space in
     * the layout, so the controls do not shift.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the player's position and reposts itself every 1000 ms while the player plays, and
     * stops once it no longer plays or the seek bar or the service is gone. A -1 position is
     * written to the bar unchanged while the label shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String timeString) {
        // Looked up lazily on first use; stopBlinking and the blinker need this field to be set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239088_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static parentChecker with the "material" key.
        return Audio239088.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fills in the track info dialog fields.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // Compared by reference against TrackInfo2.empty(). A status of 0 shows offline, and any
        // other value shows online.
        if ((info != null) && (info != TrackInfo2.empty())) {
            // The track title and the song title are joined by two line separators, so the song
            // appears as its own paragraph; for example, "Radio" and "Song" give "Radio", a blank
            // line, then "Song".
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds one line each for online status, current and unique listeners, peak
            // listeners, max listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so showTrackInfoField hides their
        // sections; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending task is cleared first, so the progress dialog's cancel listener finds
        // nothing to cancel. The dialog swap is posted because onPrepareDialog calls this directly
        // for a repeated live stream uri.
        pendingTrackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "Title (artist, album, year)" from the parts present, adds the uri for remote
        // items, or uses the uri alone when there is no title, and then wraps the text in
        // listening_to. For example, title "Song" with artist "A" and album "B" gives "Song (A,
        // B)".
        String nowPlayingText = "";
        if (item != null) {
            String uri = item.uri;

            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                // artist
                String artist = item.artist;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));

                // album
                String album = item.album;
                boolean hasAlbum = ((album != null) && (album.length() > 0));

                // year
                String year = item.year;
                boolean hasYear = ((year != null) && (year.length() > 0));

                // use what's available
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // append the uri if it should be shared
                if (item.isRemote()) {
                    // A space separates the uri from the title, as in the share action.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            } else if ((uri != null) && (uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the user to allow writing system settings and opens the settings screen if they agree.
     *
     * @param permissionRequestCode The permission code to associate with the settings request.
     * @param itemId The item in the playlist to use as the basis for the ringtone.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int itemId) {

        // The request code and item index are kept for onActivityResult, which resumes the
        // ringtone flow after the settings screen returns.
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the positive button opens the settings screen; the negative button, any
                // other button and cancelling all drop the pending request.
                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens this app's write-settings page, and the result
                        // comes back to onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Requests the storage permission if it is not granted, otherwise sets the ringtone
     * to the selected type (ringtone, notification sound, or alarm sound).
     *
     * @param permissionRequestCode The permission code to associate with the file storage request.
     * @param itemId The item in the playlist to use as the basis for the ringtone.
     */
    private void requestStoragePermissionAndSet(int permissionRequestCode, final int itemId) {

        // Storing the pending values first lets onRequestPermissionsResult know which item to use
        // when the result arrives.
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = itemId;

        // If permission is not granted, request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, a confirm dialog explains the request and only its
            // positive button asks for the permission; otherwise the permission is requested at
            // once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio239088.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }

            // The permissions result will be called back in onRequestPermissionsResult().
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }

        // otherwise perform the action without requesting permission
        else {

            // The permission is already granted: the request code picks the ringtone type
            // directly, and the pending values are cleared because no callback will come.
            switch (permissionRequestCode) {

                // ringtone
                case 1:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                // notification
                case 2:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // alarm
                case 3:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    private void showToast(String text) {
        // Null or empty text is ignored; one Toast is reused, so quick messages replace each other
        // instead of queuing.
        if ((text != null) && (text.length() > 0)) {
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
     * Saves the specified shuffle mode in the current playlist, in the player's playlist
     * and in the activity's settings.
     *
     * @param mode The shuffle mode enum value.
     * @param message A message to toast to the user indicating the mode, if any, otherwise an empty string or null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        // update current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to shuffle reshuffles the shown playlist; switching to sequential only
            // sets the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update player
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's playlist is shuffled only if there is no shown playlist or its
                // order differs from it, so an instance shared with the list is not shuffled
                // twice.
                boolean mismatch = (playlist == null) || !servicePlaylist.hasSameOrder(playlist);
                if (mismatch) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // save shuffle option in settings so it can be restored when we come back to this screen
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Saves the specified repeat mode in the player, in the current playlist
     * and in the activity's settings.
     *
     * @param mode The repeat mode enum value.
     * @param message A message to toast to the user indicating the mode, if any, otherwise an empty string or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // update player
        if (audioService != null) {
            // Unlike shuffle, the player gets the repeat mode through setRepeatMode rather than
            // through its playlist.
            audioService.setRepeatMode(mode);
        }

        // update current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save repeat option in settings so it can be restored when we come back to this screen
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // update shuffle indicator
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE keeps the current drawable and tints it with the active color; the other
            // modes reset the icon and tint it with the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        // update repeat indicator
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain icon and differ
            // only by the inactive or active tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies theme colors to the music controls. The inactive color is mixed from the
     * toolbar theme and the active color.
     *
     * @param textColor int The active color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {

        // With -1, the active color is the toolbar theme's text color when that theme attribute
        // resolves; otherwise activeColor keeps its earlier value.
        if (textColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            activeColor = textColor;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color,
        // derived from activeColor, when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }

        // update play/pause images
        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // update title text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // update track time color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // update next/prev image
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle and repeat indicators start out inactive
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // update total time color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     *
     * @param audioIsPlaying Whether the player is playing audio.
     */
    private void updatePlayPauseVisibility(boolean audioIsPlaying) {

        // Pause shows only when audio plays and the player is on this playlist, and play shows in
        // every other case, so exactly one of the two is visible when both exist.
        boolean readyToPause = (audioIsPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (readyToPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (readyToPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // The earlier track info is done with: its texts are emptied.
    void clearInfoFields() {
        // Empty strings make showTrackInfoField hide every section and make the title fall back to
        // track_has_no_title.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void updateProgress() {
        trackInfoScrollY = 0;
    }

    // Once the dialog has made the track info layout, it is scrolled to the kept position.
    void showInfoLayout() {
        if (trackInfoView != null) {
            // The scroll view is not null-checked, so the audio_track_info layout must contain
            // R.id.scrollview.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
