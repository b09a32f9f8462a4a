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
import android.content.res.AssetManager;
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
 * The activity registers itself as the adapter's item-click and context-menu listener and as the
 * click listener of every control button, so onItemClick, onCreateContextMenu and onClick below
 * receive rows by position and buttons by view id.
 */
public class Audio239080 
        extends AndromoActivity
        implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
    /**
     * Receives the cache service's broadcasts; onStart registers it only for the podcast player
     * type, and onStop unregisters it. Whatever the action, it ends by handing the current
     * cacheService to the adapter, so rows read their entries from the bound service even when
     * that service was bound after the adapter was made.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each LOADED broadcast starts a fresh CacheSyncTask; the field is simply overwritten,
            // and onStop cancels only the task the field holds at that moment.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The task reads playlist, cacheService, audioService and recyclerView through
                // this field from its worker thread, so the field has to be set before execute;
                // left null, doInBackground would fail on its first access.
                cacheSyncTask.activity = Audio239080.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // The message may be null or empty, in which case showToast shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter exists only after refreshListAdapter has run, which may be later than
            // the first cache broadcast; refreshListAdapter then sets the cache on the new adapter
            // itself.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }
    }
    /**
     * Brings stored cache entries in line with the files on storage and with the player, off the
     * main thread. doInBackground walks each playlist item, rewrites entries through cacheService
     * and returns whether any changed; onPostExecute then redraws the list once. Without a bound
     * player only stale downloaded flags are cleared; with one, queued downloads are started and
     * the playing state is moved to the track the service is actually on.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads and writes from the worker
         * thread without any locking; it must be set before execute.
         */
        Audio239080 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any entry is rewritten, so onPostExecute redraws the list at most
            // once per run and not at all when nothing changed.
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to compare, so the run
            // returns false and the list is left alone.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // Both settings are read once per run; a change made while the loop runs takes
                // effect only on the next sync.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // No player bound: only the downloaded flags can be checked, because there is no
                // current track to compare rows against.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    // Checking isCancelled between items lets the cancel(true) from onStop end the
                    // walk early; entries already rewritten stay rewritten.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Only urls the cache already knows are examined, and getItem is asked
                            // only after contains has confirmed the entry.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked downloaded is cleared when caching is off or
                                // when the path stored for the url no longer names an existing
                                // file. Example: caching on, entry downloaded, file removed from
                                // storage, so exists() is false and the entry gets false; with
                                // caching off the same entry is cleared even though its file is
                                // still there.
                                if (cacheItem.downloaded
                                        && !(cachingEnabled
                                                && (activity.cacheService != null
                                                    && (url != null && url.length() > 0)
                                                    && new File(
                                                            activity.cacheService.getString(url)).exists()))) {
                                    // Stores false for the url and records the change for the
                                    // single redraw at the end.
                                    activity.cacheService.putBoolean(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // matched is true only when the service's playlist is the same playlist as the
                    // activity's; only then does the service's current item decide which row is
                    // the live one, and otherwise every row is compared with AudioItem.empty().
                    Playlist localPlaylist = activity.audioService.getPlaylist();
                    boolean matched = activity.playlist.isSameAs(localPlaylist);
                    AudioItem currentItem = (matched) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Computed before the cache checks because the playback block at the
                            // end of the loop needs it whether or not the url is in the cache.
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Same stale-download check as in the branch without a player.
                                if (cacheItem.downloaded
                                        && ! (cachingEnabled
                                                && (activity.cacheService != null
                                                    && (url != null && url.length() > 0)
                                                    && new File(
                                                            activity.cacheService.getString(url)).exists()))) {
                                    activity.cacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry is downloaded now, but
                                // only when the item is downloadable and not a live stream;
                                // otherwise it stays queued. The two false arguments are the same
                                // ones the prefetch menu action passes.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    // Example: track 2 was playing and the service moved on to
                                    // track 5; track 2's entry still says PLAYING, sameTrack is
                                    // false for it, so it becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!matched || !sameTrack) {
                                            activity.cacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // For the service's current track the entry is set from the live
                            // player: playing while streaming gives STREAMING, playing otherwise
                            // gives PLAYING, paused gives PAUSED, and any other player state
                            // leaves the entry as it was. This block runs even for urls the cache
                            // did not report as contained, so putEntry is called for them too.
                            if (matched && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask hands onPostExecute a plain Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the flag returned by doInBackground.
            boolean changed = ((Boolean) result).booleanValue();
            // The whole list is redrawn, since the task does not record which rows changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
    /**
     * Turns the player service's broadcasts into changes of the controls, title, seek bar and
     * rows. Every broadcast is dropped unless the service's playlist is the same as the
     * activity's, so playback of another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // The STATE extra has to hold the name of a PlaybackState constant; valueOf
                    // rejects any other string.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing: the title is taken from the service, the pause button replaces
                    // play, blinking stops and the elapsed time reads 0:00 until playback reports
                    // progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resumeBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped: bar and elapsed time go back to zero and the title is blanked,
                    // except when it is null or already the no_track text, which then stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resumeBlinkTimer();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateSeekBar reads duration and position again and schedules
                    // seekBarUpdater, which from then on advances the bar each second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resumeBlinkTimer();
                        break;
                    // Paused: the pause button gives way to play and the elapsed time starts
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseBlinkTimer();
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws all rows from the updated state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // The position is in the same units as the service's getPosition and
                    // getDuration, which updateSeekBar uses for progress and maximum; it is shown
                    // at once rather than waiting for the next seekBarUpdater tick.
                    if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setTimeCurrent(TimeFormatter.format(position));
                        }
                    } else {
                        String trackTitle;
                        // An empty or missing text shows no_track. A real text is replaced by a
                        // blank title when the service is stopped and the title does not already
                        // show no_track, which keeps what the Stopped case left on screen.
                        // Example: player stopped, title still shows an old track name, a new text
                        // arrives, and the title becomes blank.
                        if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            trackTitle = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                            if (trackTitle == null || trackTitle.length() == 0) {
                                trackTitle = getString(R.string.no_track);
                            } else {
                                if (audioService != null
                                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                        && !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                    trackTitle = "";
                                }
                            }
                            setTrackTitle(trackTitle);
                        } else {
                            // TRACK_CHANGED is registered in onStart but changes nothing here; an
                            // ERROR broadcast puts its message in the title when one is given.
                            if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                                if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                                    trackTitle = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                                    if (trackTitle != null) {
                                        setTrackTitle(trackTitle);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives PlaylistManager's results for load, expand, save and error. A loaded or expanded
     * playlist replaces the field, gets the saved shuffle and repeat modes, is synced to the
     * player and shown; a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, while playlist is still the old list:
                // true when the service has no playlist or holds one the same as the old, which
                // means the new list should take over the player.
                boolean wasPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes are read first and stamped onto the new list, so the user's
                // choice wins over whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps its result in a static slot rather than in the broadcast; null
                // means there is nothing to show and every step below is skipped.
                Playlist currentPlaylist = Audio239080_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the adapter is refreshed, so the new list already carries the
                    // service's current index and playback state when rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back at once, now with the modes just
                    // applied.
                    savePlaylist();
                    // Hands the new list to the player even when syncServicePlaylist returned
                    // early because the two lists differed.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The seek bar is redrawn first; if the player turns out to be paused on this
                    // list, the blinking that marks a paused player is started again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseBlinkTimer();
                    }
                }
            } else {
                if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing usable was loaded, so the list is rebuilt from the resource arrays;
                    // the EXPANDED broadcast finishes the job.
                    expandPlaylist();
                } else {
                    if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same takeover rule as for a loaded list, again computed before the field
                        // is replaced.
                        boolean wasPlayingPlaylist = audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist currentPlaylist = Audio239080_PlaylistManager.getCurrentPlaylist();
                        if (currentPlaylist != null) {
                            playlist = currentPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshListAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            // The expanded list is not saved here; expandPlaylist already asks the
                            // manager to save after expanding.
                            if (wasPlayingPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // Placed outside the null check, so the spinner stops even when the
                        // manager produced no playlist.
                        stopRefreshSpinner();
                    } else if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        // Nothing to do.
                    } else {
                        String statusText;
                        // Only an expansion error stops the spinner; other statuses change
                        // nothing. The STATUS extra must be a PlaylistStatus constant name for
                        // valueOf to accept it.
                        if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.ERROR".equals(action)) {
                            statusText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                            if (statusText != null) {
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
                }
            }
        }
    }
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
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 each ask for the storage permission and, kept in pendingRequestCode,
     * choose the sound type once it is granted.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult continues the pending
     * storage request only when this code returns with the permission held.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu items carry the action as their group id and the row position as their item id;
     * onCreateContextMenu adds groups 6, 1, 2, 3 and 4, and onContextItemSelected also handles the
     * cache and playback groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_AUDIOCACHE_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_AUDIOCACHE_PREFETCH = 12;
    private static final int CONTEXT_MENU_GROUP_AUDIOCACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_MARK_AS_NOT_STARTED = 18;
    private static final int CONTEXT_MENU_GROUP_AUDIOCACHE_DELETE = 19;

    /**
     * Null until cacheConnection connects; written on the main thread and read by CacheSyncTask on
     * its worker thread.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate fills it from ThemeColors.getDefault; the share fallbacks turn it into a
     * name.
     */
    int appTitleResId = -1;
    /**
     * Each tick of the timer flips the elapsed-time view between visible and invisible; while that
     * view has not been looked up a tick does nothing, and blinkOn does not flip either.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * These switches gate the context menu entries and the share menu item; the shown code never
     * changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means no request is pending. The permission helpers store the action and row here because
     * the grant arrives later in a separate callback; each outcome, granted, denied or cancelled,
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again on every onStart; only PODCAST binds the cache service and registers its
     * receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set when a spinner is asked for before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources need expanding through PlaylistManager; it decides loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy it is the
     * same object the service holds, so index changes made by either are seen by both.
     */
    private Playlist playlist;
    /**
     * When true, the first track is started once the player is connected or the adapter refreshed,
     * and the flag is cleared; onCreate starts it false.
     */
    private boolean refreshPending;
    /**
     * Replaced by applyThemeColors from the toolbar theme or the swatch before any control is
     * tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; bindRequested is set when a bind starts, so
     * onStart and playTrack do not issue a second bindService while the first is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Created with the activity on the main thread, so runnables posted to it from the track info
     * tasks run on the main thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private boolean retainingInstance;
    
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private int displayRotation = -1;
    /**
     * The text last given to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and checked by the Stopped handling.
     */
    private String statusText;
    private static boolean sFirstRun = true;

    /**
     * Set on connect and cleared only in onDestroy; it stays set after unbinding in onStop, so
     * code that checks only for null still reaches the old reference between onStop and onDestroy.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
           
            // Connecting while the service is paused starts the blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                pauseBlinkTimer();
            }

            // The service may hold a different copy of the playlist, so reconcile the two.
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty list the same as ours, the activity adopts the
                // service's object so both share one current index; if it holds none or an empty
                // one, it gets ours. A different non-empty list is left playing, and this screen
                // keeps its own list.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                        
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                
                // A pending refresh starts the first track now that playTrack can reach the
                // service.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }

            }
            // Called after the reconcile step, so the indicators show the saved modes with the
            // connected service as fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Loads the saved cache entries from this file; AudioCacheServiceReceiver answers the
            // LOADED broadcast by starting a sync.
            cacheService.queueLoad("Audio239080_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Any pending cache request is dropped together with the connection.
            pendingRequest = null;
        }
    };
    private Cache pendingRequest;
    /**
     * These views are looked up lazily; onStop nulls seekBar and trackTitleView so the next start
     * finds them again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private int toolbarColor;
    /**
     * Created once by onCreateDialog and reused by onPrepareDialog and by the scroll saving in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    
    /**
     * The track info dialog's content, kept in fields so onSaveInstanceState can carry it across
     * recreation and onPrepareDialog can refill the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running lookup; cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo clears it when the lookup ends.
     */
    Loadable trackInfoTask;
    /**
     * A url that isNewHtml refuses, so live streams with this url skip the metadata fetch;
     * volatile so a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog is closed by its button or cancelled.
     */
    boolean showingTrackInfo;
    
    /**
     * Each receiver field is non-null exactly while its receiver is registered, between onStart
     * and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Runs on the main thread through seekBar.postDelayed and reposts itself every 1000 ms while
     * the service plays; once playback stops, or the service or bar is gone, it stops
     * rescheduling. A position of -1 is put on the bar as it is and shown as 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text as the title, then artist, album and year in parentheses joined by
     * commas, then the uri for remote items. Example: title Song, no artist, album Best, year 1970
     * gives "Song (Best, 1970)". An item without a title yields only its uri and a null item an
     * empty text; either way the result is wrapped in the listening_to string.
     */
    private String getTrackDescription(AudioItem item) {
        String trackShareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackShareText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackShareText += " (";
                    if (hasArtist) {
                        trackShareText += artist;
                        if (hasAlbum) {
                            trackShareText += ", " + album;
                        }
                        if (hasYear) {
                            trackShareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackShareText += album;
                        if (hasYear) {
                            trackShareText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackShareText += year;
                    }
                    trackShareText += ")";
                }
                // Only remote items get their uri appended, after a space.
                if (item.isRemote()) {
                    if (trackShareText.length() > 0) {
                        trackShareText += " ";
                    }
                    trackShareText += item.uri;
                }
                
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackShareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackShareText);
    }

    /**
     * Keeps the action and row in the pending fields, then acts at once when the storage
     * permission is already granted, or asks for it, first through a rationale dialog when the
     * system says one should be shown. A later grant arrives in onRequestPermissionsResult, which
     * reads the pending fields.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode still holds requestCode here, so the grant comes
                            // back to the matching case in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audio239080.this,
                                    new String[] { permission }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system request is shown directly with the same request
                // code.
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            }
        } else {
            // Already granted: the code picks the sound type, and the pending fields are cleared
            // because no later callback will need them.
            switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_STORAGE_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_STORAGE_ALARM_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks PlaylistManager to load the saved JSON playlist no older than maxAge; the answer comes
     * back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.LOAD", null, this,
                Audio239080_PlaylistManager.class);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239080_playlist.json");
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Called by the info tasks' listeners when a lookup ends. The task fields are cleared at once,
     * and the dialog work is posted to the handler so it runs on the main thread: the progress
     * dialog is removed, the fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Task is done -- get rid of references to item and task.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A missing result, or the TrackInfo2.empty() result compared by reference,
                    // shows only the item's title and no stream lines.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String LINE_SEP = System.getProperty("line.separator");
                        // A song title from the stream goes below the item title after a blank
                        // line. Example: item A and song B give A, two line separators, then B.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LINE_SEP + LINE_SEP + info.getSongTitle(); 
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines built from the stream figures: online or offline by whether
                        // status is non-zero, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = "" 
                                + (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + LINE_SEP
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LINE_SEP    
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEP
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEP
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are emptied on every call, so onPrepareDialog hides
                    // those sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Sets the mode on the activity's list and on the service's list, shuffling when the mode is
     * SHUFFLE, then updates the indicator, saves the mode and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // When the service's list is the same playlist as ours, only its mode is set here, so
            // it is not shuffled a second time; a different service list is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.isSameAs(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // PLAYLIST_MODE is the key getShuffleMode reads back; commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.example.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * SEQUENTIAL draws the shuffle icon in the accent color and SHUFFLE in the primary color; the
     * SHUFFLE case keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * OFF shows the repeat icon in accent color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Sets the mode on the service and on the activity's list, updates the indicator, saves the
     * mode under REPEAT_MODE for getRepeatMode, and shows the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.example.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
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
     * Callers pass one click listener that tells the buttons apart by its which argument, and a
     * cancel listener for dismissal without a button; each path either uses or clears the pending
     * request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this)
        .b(message)
        .a(onClickListener)
        .b(onClickListener)
        .a(onCancelListener)
        .b()
        .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is only shown while the service plays this activity's playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        
        // The buttons are looked up once and kept; after this method exactly one of the two found
        // buttons is visible.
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
     * Stores the pending action and row, then offers to open the system screen where changing
     * settings can be allowed. The result arrives in onActivityResult as REQUEST_WRITE_SETTINGS,
     * which resumes with handleStoragePermission when the permission is now held.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permIntent.setData(Uri.parse("package:com.example.fayrouz2018"));
                    startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
        
    }

    /**
     * Hands a new list to the player while keeping its place. When the service's list differs from
     * ours and is not the same playlist as the new one either, nothing is handed over. Otherwise
     * the service's current track is found again in the new list and made current there, and the
     * service's playback state is copied before the new list replaces the service's one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against the current field, not against newPlaylist; when it
                // holds, the index step is skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // First try the index the current track had before, else look the track up.
                    int startIndex = servicePlaylist.getCurrentIndex();
                    // The old index is kept only while it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by uri. Example: the service was on index 4 playing X, and X sits at
                    // index 6 in the new list, so indexOf gives 6 and that becomes current.
                    if (startIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(startIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem startItem = audioService.getCurrentItem();
                        if (startItem != null) {
                            startIndex = newPlaylist.indexOf(startItem);
                            if (startIndex == -1) {
                                startIndex = newPlaylist.indexOfUri(startItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which is rejected here, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(startIndex)) {
                        newPlaylist.setCurrentIndex(startIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all; startIndex is reset after each
            // hand-over, as everywhere else the list is given to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is made once with empty text and reused
     * afterwards.
     */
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
     * -1 means no color was given, so the primary color becomes the text color of the toolbar
     * theme, when one is set. The accent is the theme's secondary text color derived from the
     * primary, or the primary itself without a toolbar theme. Primary tints the buttons and time
     * texts; accent tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        
        accentColor = primaryColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
       
    }

    /**
     * Checks in order that external storage is mounted, that there is a list with an item at the
     * index, that the item is not a live stream, and, for ringtones only, that the device has a
     * phone; each failed check shows its own toast. Example: a device without a phone asking for a
     * notification sound passes, while asking for a ringtone gets the toast.
     */
    private void setTrackAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneSupport() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // sound type; its broadcasts go to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Looks the total-time view up once and keeps it.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
    
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    /**
     * Makes the position current in the activity's list even without a service; then, when the
     * adapter has an item there and the service exists, hands the list over and starts the play
     * action with that track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Nulling the title view makes updateSeekBar, which sets the title only when this view
            // is null, take the new now-playing text.
            trackTitleView = null;
            // When not bound, bind now and let onServiceConnected redraw the seek bar; only an
            // already bound player gets the redraw here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
            
        }
    }
    
    /**
     * Returns the text audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the three RingtoneManager types to their names; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        String name;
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
    
    /**
     * statusText is updated even when the view cannot be found, so the saved state and the Stopped
     * check see the last title.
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
     * Starts a fresh expansion: a playlist with the fixed id, the current modes and this class as
     * owner is placed in the manager's static slot, then the manager gets the resource array ids
     * and the JSON filename with saving after expansion, and the spinner starts. The outcome
     * returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239080_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239080/playlist_719654_605300_239080";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio239080_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239080_track_files);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239080_track_titles);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239080_track_descriptions);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239080_track_types);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239080_playlist.json");
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }
    
    /**
     * Creates the adapter the first time with this activity as click and context-menu listener;
     * later calls give the existing adapter the current list. The saved first row is then scrolled
     * into view, and a pending refresh may start playback.
     */
    private void refreshListAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239080));
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            // listIndex is written by savePlaylistState from the first fully visible row, so the
            // list returns to where it was left.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the player is stopped, or paused on a
            // different list; a player paused on this list is not restarted. The flag is cleared
            // either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean audioServiceHasThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceHasThisPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }
    
    /**
     * Reads REPEAT_MODE with OFF as default. valueOf never returns null and throws for a name that
     * is not a constant, so the fallbacks to the list, the service and OFF are reached only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.example.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(str);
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

    /**
     * Works like getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.example.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(str);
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
     * Saves the first fully visible row, 0 when none is fully visible, and, when a list exists,
     * its playback state and current index. Nothing is saved until onCreate has made the layout
     * manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    
    /**
     * True only when the service is connected and holds the same playlist as the activity; most
     * player controls and all player broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Before API 23 there is no separate settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Does nothing until the elapsed-time view has been looked up. Otherwise it stops the
     * blinking, leaving the time visible.
     */
    private void resumeBlinkTimer() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * A missing TelephonyManager counts as phone support; only a phone type of NONE rules
     * ringtones out.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
   
    
    /**
     * With the refresh item present the spinner starts now; without it the start is deferred, and
     * onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * The deferred start is cancelled too, so a later menu build does not start a spinner that is
     * no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets bar and elapsed time to zero without touching the maximum or the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }
    
    /**
     * Looks the bar up afresh each time. When the player holds this list, it enables the bar, sets
     * maximum, position and both time texts from the service, schedules seekBarUpdater while
     * playing, attaches the drag listener and sets the play and pause buttons; otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when no title view is held, as after
                    // playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    // No track: progress goes to 0 while both time texts keep their old values.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user count; they seek the player only while it
                        // holds this list, and the elapsed text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The manager reads the list from its static slot, so the list is placed there before the SAVE
     * action starts; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.SAVE", null, this,
                Audio239080_PlaylistManager.class);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239080_playlist.json");
        Audio239080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Paused playback is shown by blinking, so pausing starts this timer and resumeBlinkTimer
     * stops it again.
     */
    private void pauseBlinkTimer() {
        if (blinkController != null) {
            blinkController.start();
        }
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Items are added only for a valid row, each with the row position as item id, which
     * onContextItemSelected reads back. A row without an item gets the generic header and no info
     * entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem context = playlist.getItem(position);
            if (context != null) {
                menu.setHeaderTitle(context.title);
                menu.add(CONTEXT_MENU_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
            }  else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, which setTrackAsSound checks once more.
            if (ringtoneEnabled && hasPhoneSupport()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }   
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239080_activity_title);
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
    
    /**
     * Delegates to the shared static helper with the name material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * After the write-settings screen returns: with the permission now held, a pending storage
     * request continues; without it the pending request is dropped. Other codes go only to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
    
    /**
     * Routes the control buttons by view id. Play hands the activity's list to the service and
     * starts the play action at the list's current index, or at 0 when there is no list.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and Next drive the player when it holds this list; otherwise they only move
                // the list's current index and redraw the rows, without playing anything.
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(startIntent);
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(startIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message for
                // each step.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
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
     * The item id is the row position set in onCreateContextMenu, and -1 goes to the superclass.
     * Each known group acts on that row and counts as handled; an unknown group returns the
     * superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent startIntent;
            switch (menuItem.getGroupId()) {
            // Set custom ringtone.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs both permissions: without the settings permission the
                    // settings screen comes first, and its result leads on to the storage step.
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_STORAGE_RINGTONE, position);
                    } else {
                        handleWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, position);
                    }
                }
                break;
            // Set custom notification sound
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_STORAGE_NOTIFICATION_SOUND, position);
                    } else {
                        handleWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            // Set custom alarm sound.
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_STORAGE_ALARM_SOUND, position);
                    } else {
                        handleWriteSettingsPermission(REQUEST_STORAGE_ALARM_SOUND, position);
                    }
                }
                break;
            // Share
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String trackDescription = getTrackDescription(item);
                            // Falls back to the app's name when the description comes out empty.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, 
                                        ThemeColors.getName(this, appTitleResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            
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
            // Show track info.
            case CONTEXT_MENU_GROUP_SHOW_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        // Only the item is recorded here; onPrepareDialog for this dialog starts
                        // the lookup, and showTrackInfo later removes the progress dialog.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_AUDIOCACHE_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Plays through the cache: a bound service gets download with its last
                    // argument true, while without a binding the service is started with the
                    // AUTOPLAY extra, which AudioCacheServiceReceiver answers by playing the
                    // track.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item.uri);
                            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_AUDIOCACHE_PREFETCH:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                            // This break leaves the switch, skipping the intent path used when the
                            // cache service is not bound.
                            break;
                        }
                        startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                        startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item.uri);
                        startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                        startService(startIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_AUDIOCACHE_CANCEL:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Play
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and Stop act only when the row is the player's current track of this list;
                // other rows are left alone.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // Stop
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // Mark as not started.
            case CONTEXT_MENU_GROUP_MARK_AS_NOT_STARTED:
                // Seeks the player to the start when the row is its current track, and stores 0
                // for the row's uri in the cache; without a cache service only the current track
                // counts as a change. The rows are redrawn after any change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_AUDIOCACHE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Without a bound cache service the delete request is sent to the service
                        // as an intent instead.
                        if (cacheService == null) {
                            startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item.uri);
                            startService(startIntent);
                        } else {
                            cacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up controls, list and saved state, then chooses where the list comes from. With
     * PlaylistManager idle, an expandable list is loaded from its saved file and arrives through
     * PlaylistManagerReceiver, while a plain list is built straight from the resource arrays and
     * shown. With the manager busy, its running work will answer, and the spinner shows while it
     * expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio239080_activity_title);
        
        // The controls layout is inflated into the stub; the play, pause and other buttons looked
        // up below exist only after this.
        ViewStub titleBar = (ViewStub) findViewById(R.id.music_controls);
        if (titleBar != null) {
            titleBar.setLayoutResource(R.layout.music_controls);
            titleBar.setInflatedId(View.NO_ID);
            View inflatedView = titleBar.inflate();
            if (inflatedView == null) {
                titleBar.setVisibility(View.GONE);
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
        
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
       
        // The recycler view must exist in the layout; the layout manager is kept for scrolling and
        // for saving the first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appTitleResId == -1) {
            appTitleResId = ThemeColors.getDefault(this);
        }
        
        boolean launchedGetTrackInfo = false;
        // Restores what onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted lookup or an open info dialog both count as track info in progress.
            launchedGetTrackInfo = trackInfoItem != null || showingTrackInfo;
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
        }
        
        refreshPending = false;
        
        if (!Audio239080_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239080_track_types, R.array.Audio239080_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While no track info is in progress the saved file may be up to 86400000 ms old;
                // with info in progress 0 is passed.
                long maxAge = (!showingTrackInfo && !launchedGetTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built right here from the four resource
                // arrays, with the same id, modes and owner that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio239080/playlist_719654_605300_239080";
                builder = builder.withResources(this, R.array.Audio239080_track_files, 
                        R.array.Audio239080_track_titles, 
                        R.array.Audio239080_track_descriptions, 
                        R.array.Audio239080_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshListAdapter();
            }
        } else {
            // While the manager works, a fresh start still decides whether a refresh action is
            // needed; a restored start keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239080_track_types, R.array.Audio239080_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio239080_PlaylistManager.isExpanding(this)) {
                
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady tints again later
        // with the swatch's text color.
        applyThemeColors(-1);
    }
   
    /**
     * The info dialog inflates its content once into trackInfoView, and both its button and
     * cancelling clear showingTrackInfo. Cancelling the progress dialog cancels a running lookup
     * and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.c.a builder;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.c.a(this);
            dialog = builder.a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .b();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is forced into the action bar when visible. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested earlier is started once the item is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished lookup and stops blinking, then drops the service reference kept since
     * the last connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        if (blinkController != null) {
            blinkController.stop();
        }

        audioService = null;
        
    }
    
    /**
     * Share builds its text from the player's now-playing text, skipping no_track, and adds the
     * uri for a remote item; with no player track it uses the list's current item, and with
     * neither the app name. Example: a remote track with text T and uri U gives the listening_to
     * text for T, a space, then U.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Share
        case R.id.share:
            String trackDescription = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 
                        && !trackName.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, trackName);
                }
                AudioItem audioServiceItem = audioService.getCurrentItem();
                if (audioServiceItem != null && audioServiceItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioServiceItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDescription = getTrackDescription(playlist.getCurrentItem());
            }

            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to, 
                        ThemeColors.getName(this, appTitleResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first so refreshListAdapter can return to it once the
            // expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The shuffle items leave handled false, so the superclass also receives them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat items are applied only when a list exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and list state on every pause, so refreshListAdapter can later
     * restore the first visible row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }
    
    /**
     * Fills the info dialog each time it is shown: the title, or a no-title text, then artist,
     * album, year, stream figures and description, each with its heading and rule hidden when its
     * text is empty. For the progress dialog it starts the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistTextViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextViewLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTextViewHeading != null) {
                        artistTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistTextViewLine != null) {
                        artistTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTextViewHeading != null) {
                        artistTextViewHeading.setVisibility(View.GONE);
                    }
                    if (artistTextViewLine != null) {
                        artistTextViewLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                
                View albumTextViewHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumTextViewLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTextViewHeading != null) {
                        albumTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumTextViewLine != null) {
                        albumTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTextViewHeading != null) {
                        albumTextViewHeading.setVisibility(View.GONE);
                    }
                    if (albumTextViewLine != null) {
                        albumTextViewLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                
                View yearTextViewHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearTextViewLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTextViewHeading != null) {
                        yearTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearTextViewLine != null) {
                        yearTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTextViewHeading != null) {
                        yearTextViewHeading.setVisibility(View.GONE);
                    }
                    if (yearTextViewLine != null) {
                        yearTextViewLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastTextViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTextViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTextViewHeading != null) {
                        shoutcastTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextViewLine != null) {
                        shoutcastTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);

                    }
                } else {
                    if (shoutcastTextViewHeading != null) {
                        shoutcastTextViewHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastTextViewLine != null) {
                        shoutcastTextViewLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                
                View descriptionTextViewHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTextViewLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTextViewHeading != null) {
                        descriptionTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextViewLine != null) {
                        descriptionTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, which runs after the
                        // new description text has been set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { 
                                @Override
                                public final void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTextViewHeading != null) {
                        descriptionTextViewHeading.setVisibility(View.GONE);
                    }
                    if (descriptionTextViewLine != null) {
                        descriptionTextViewLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata, except a url equal to lastBadHtml, which
                // goes straight to showTrackInfo with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio239080$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio239080$17(this, item);
                    // Asset tracks are opened through the AssetManager, under the list's folder
                    // when it has one. Example: folder music and uri a.mp3 open music/a.mp3. An
                    // IOException drops the task and shows the info with an empty result.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor fileDescriptor = assets.openFd(path);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is read by FileInfoTask from its uri.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else {
                // Nothing to look up, so just dismiss the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; a repeat mode
     * without its own case checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode sortMode = getShuffleMode();
                menuItem = subMenu.findItem(sortMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                case OFF:
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * On a grant the pending row gets the chosen sound type, and a denial does nothing. The
     * pending fields are cleared after every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_STORAGE_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_STORAGE_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * For expandable lists only: an EXPANDED status is redone by expanding again and a SAVED
     * status by reloading the file; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239080_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
     * Marks that the instance is being carried over a configuration change; onPause sets the flag
     * false again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    /**
     * Writes under the keys onCreate reads. The info dialog's scroll is read from its live view
     * only while it is showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Binds to the player, registers the receivers and, for the podcast player type, binds the
     * cache service; onStop undoes each step. The seek bar is then redrawn from whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
       
        // Bind to the AudioService; unbound again in onStop().
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries player type 0, the same value the play button sends.
            Intent startIntent = new Intent("com.example.fayrouz2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for events from the AudioService. Gets unregistered in onStop().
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
        
        // Register for events from the SetRingtoneService. Gets unregistered in onStop().
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Register for events from PlaylistManager. Gets unregistered in onStop().
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // Binding is skipped while the cache connection is up.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

        updateSeekBar();
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver and drops the kept views so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            if (!Audio239080_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        
    }
    

    /**
     * A swatch color of -1 leaves the controls' background as it is; the text color always goes to
     * applyThemeColors, which treats -1 as a request for theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Supplies audio_main as the layout, which holds the stub and views that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio239080 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio239080 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio239080 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
