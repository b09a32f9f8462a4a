/*
 * Runs an audio playlist screen. It builds or loads a list of tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, skip and seek requests to a bound AudioService as intents. Three
 * broadcast receivers are registered in onStart and unregistered in onStop, and they carry the
 * answers back: playback state and position from the audio service, load and expand results from
 * the playlist manager service, and download progress from the cache service, which is bound only
 * for the podcast player type. The playlist field is shared by all of them, and each loaded or
 * expanded list replaces it before syncServicePlaylist hands it to the service. Shuffle and repeat
 * modes live in shared preferences and are read back each time they are needed.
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
 * The activity is the row click and context menu listener for its own PlaylistAdapter, which
 * refreshPlaylistAdapter builds with this activity passed for both roles.
 */
public class Audio238598 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Inner receiver for the cache service's broadcasts, so it reads and writes the activity's
     * playlist, cache service and cleanup task fields directly. Whatever the action, it ends by
     * giving the adapter the current cache service so the rows can redraw their download state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache broadcasts use a different action prefix from the audio service ones, and
            // these strings must match the filter built in onStart exactly or the branch never
            // runs.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheCleanupTask = new CacheCleanupTask();
                // The activity is assigned before execute because doInBackground reaches every
                // field through this reference.
                cacheCleanupTask.activity = Audio238598.this;
                // The reference is kept in cacheCleanupTask so that onStop can cancel the task.
                cacheCleanupTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast only shows its message, and showToast skips a null or empty
                // message.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter is null until refreshPlaylistAdapter has run, which needs a playlist
            // first.
            if (playlistAdapter != null) {
                // Passes whatever audioCacheService holds now, which is null until
                // cacheServiceConnection has connected.
                playlistAdapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls only while the service holds the same
     * playlist as this screen. Broadcasts about any other list are dropped whole, so playback
     * started from another screen never moves this seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the STATE extra is
                    // missing, so the sender must always fill it with a constant's name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Paused shows the play button and starts the blink timer, which then
                        // toggles the current time label on each tick.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // restarts the 1 s polling. The blink is stopped and the label forced
                        // visible, because the timer may have left it hidden mid-toggle.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            break;
                        // Preparing a new track shows the pause button before sound starts, takes
                        // the title straight from the service and resets the bar and label to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so it may have to be found by id again here.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            // The title is cleared only when it is not already the no-track text,
                            // so a placeholder set by an empty now-playing text survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row can reflect the
                    // service's new state.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    SeekBar localSeekBar = seekBar;
                    if (localSeekBar != null) {
                        // A missing position extra reads as 0. The same value drives the bar and,
                        // through TimeFormatter, the label, so both use one unit.
                        int pos = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        localSeekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track placeholder. A non-empty text
                    // is blanked while the service is stopped and the current title is not that
                    // placeholder, which matches the Stopped case above.
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Of the remaining actions only ERROR gets here, and TRACK_CHANGED does
                    // nothing. A null message leaves the current title as it is.
                    String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread after the cache index loads. It walks every playlist item and
     * brings its cache entry in line with the files on disk and with what the audio service is
     * doing. It returns true when any entry changed, and onPostExecute then redraws the list. It
     * reads the activity's fields directly from the worker thread and stops at the next item once
     * cancelled.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Must be set before execute, since every step of doInBackground goes through it.
         */
        Audio238598 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean cachesChanged = false;
            // With no playlist or no cache service nothing is checked, and the result stays false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // needVerifyFiles comes from the cache setting and lets verifyAudioFileExists
                // vouch for a downloaded entry. continueDownload comes from the auto download
                // setting and restarts QUEUED entries.
                boolean needVerifyFiles = CacheSettings.isCacheEnabled();
                boolean continueDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem activeItem;
                if (activity.audioService != null) {
                    // activeItem is the service's current track only when the service holds this
                    // same list; otherwise it is AudioItem.empty(), and isActiveItem compares each
                    // item with that.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel from onStop ends the walk at
                    // the next item.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the item's uri.
                            String key = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem entry = activity.audioCacheService.getItem(key);
                                // putBoolean(key, false) runs for a downloaded entry unless
                                // needVerifyFiles is true and verifyAudioFileExists finds the file
                                // at the path the cache maps the uri to.
                                if (entry.downloaded && !(needVerifyFiles && Audio238598.verifyAudioFileExists(activity, key))) {
                                    activity.audioCacheService.putBoolean(key, false);
                                    cachesChanged = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // A QUEUED entry with auto download on is downloaded again if the
                                // item is downloadable and not a live stream. Any other entry that
                                // shows PLAYING or STREAMING is reset to STOPPED unless it is the
                                // service's active item in this list.
                                if (!continueDownload || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isSamePlaylist || !isActiveItem) {
                                            activity.audioCacheService.putEntry(key, CacheItem.CacheState.STOPPED);
                                            cachesChanged = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // The third argument corresponds to the AUTOPLAY extra in the
                                    // context menu's download intents (true for group 11, false
                                    // for group 12), so a resumed download does not start
                                    // playback.
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            // The active item is marked from the service's live state whether or
                            // not it had a cache entry: playing gives STREAMING or PLAYING, paused
                            // gives PAUSED, and a stopped item is left as it is.
                            if (isSamePlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.STREAMING);
                                        cachesChanged = true;
                                    } else {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.PLAYING);
                                        cachesChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(key, CacheItem.CacheState.PAUSED);
                                    cachesChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only file checking runs, and play-state
                    // entries are left untouched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(needVerifyFiles && Audio238598.verifyAudioFileExists(activity, key))) {
                                activity.audioCacheService.putBoolean(key, false);
                                cachesChanged = true;
                            }
                        }
                    }
                }
            }
            // doInBackground always returns a non-null Boolean, so the unboxing in onPostExecute
            // cannot throw.
            return new Boolean(cachesChanged);
        }

        /**
         * Nothing is undone on cancel. Changes already written to the cache service stay, and the
         * list is not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a task that finished uncancelled, changed something, and
         * while the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist as this screen's list, NOT_LOADED starts an expand, and ERROR with
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isAudioServicePlaylistNew is set when the service has no list or holds one that is
            // the same as the old playlist field. It is computed before the field is replaced, and
            // in both cases the service takes the new list below.
            boolean isAudioServicePlaylistNew = false;
            if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        isAudioServicePlaylistNew = true;
                    }
                }
                // The stored modes override whatever the loaded list carries, so the user's last
                // choice wins.
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                // The manager hands its result over through a static. When it is null, the screen
                // and the service are left unchanged.
                Playlist loadedPlaylist = Audio238598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // syncServicePlaylist runs before the adapter refresh so that the service's
                    // current track index is carried into the new list first.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // After a load the list is written back through the manager. The EXPANDED
                    // branch skips this because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (isAudioServicePlaylistNew) {
                        // audioService is non-null here, because isAudioServicePlaylistNew is only
                        // set inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // When the restored list is paused in the service, the time label blinks just
                    // as it does for a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from the track resources
                // and the refresh progress is shown.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        isAudioServicePlaylistNew = true;
                    }
                }
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio238598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isAudioServicePlaylistNew) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress shown by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this point; SAVED needs no action.
                String statusName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * between onStart and onStop.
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

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned. From 23
     * on, Settings.System.canWrite reports whether the user has granted it.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private static boolean firstLaunch;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper;

    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved in onSaveInstanceState and compared with
     * the no-track string to decide when a stop clears the title.
     */
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Binding is
     * asynchronous, so nearly every control checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Follows cacheServiceConnection's callbacks and guards the bind in onStart and the unbind in
     * onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Bound only for the podcast player type, so it stays null for streaming. The context menu's
     * cache actions then fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is null while unregistered, and onStart registers a new receiver only
     * when its field is null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The last cleanup task started by a LOADED broadcast, kept so onStop can cancel it.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Inflated view of the track info dialog (id 2). onSaveInstanceState reads its scroll position
     * from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved across recreation and applied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the texts for the track info dialog. onPrepareDialog hides the
     * heading, rule and text of each one that is null or empty, and all of them are kept in the
     * saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows. It is saved as
     * a Parcelable so that a recreated activity knows a fetch was running.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    Loadable trackInfoTask;
    /**
     * Compared by isNewTrackInfo, so a live stream whose uri equals it skips the metadata fetch.
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the manager service. It decides whether
     * onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both a playlist and the service are available (see
     * onServiceConnected and refreshPlaylistAdapter). onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * Set while a configuration change keeps this instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, or when the menu has no refresh item. Until then
     * showRefreshAction only records the request in progressRefreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress request made before the menu item existed. onCreateOptionsMenu replays it, and it
     * survives recreation through the saved state.
     */
    private boolean progressRefreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It also makes onCreate pass maxAge 0 when it
     * reloads the saved list.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own object
     * when both are the same list, so later index changes act on that shared object.
     */
    private Playlist playlist;
    private Cache cacheSession;
    /**
     * The view fields are found lazily by id. onStop nulls seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset. onCreate fills it from ThemeColors.getDefault, and both share paths pass it
     * to ThemeColors.getName when there is no track text.
     */
    int shareStringIndex = -1;

    /**
     * The pending pair records which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * list position wait on a permission step; -1 means nothing is pending. The pair carries the
     * request across the settings screen and the runtime permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read in onStart from PodcastPreferences. Only PODCAST binds the cache service.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Kept until applyThemeColors sets it from the toolbar theme or the swatch's title color.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Tints the shuffle and repeat indicators in their off states. applyThemeColors derives it
     * from the theme's secondary text color.
     */
    private int accentColor = -536870913;

    /**
     * serviceBound follows the connection callbacks. serviceStarted records that a bind was
     * already requested, so onStart and playTrackAt do not bind twice before the callback arrives.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the context menu entries and the share action. All are true here, and each is
     * checked both when the menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, the main
     * thread, so runnables posted here run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Once bound, the seek bar, the pause blink and the mode indicators are brought up to date
        // and the two playlists are reconciled.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service holds no tracks, it takes this screen's list without autoplay. If it
            // holds the same list, the screen switches to the service's object so both share one
            // current index, and the adapter is pointed at it. A different non-empty list in the
            // service keeps playing.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // A refresh that was waiting for the service plays the first track now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // queueLoad starts reading the cache index file. The LOADED broadcast that
            // AudioCacheServiceReceiver handles then runs the cleanup task.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad("Audio238598_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag so onStop does not unbind a connection the system has already
            // dropped.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the label if blinkVisible was true and hides it otherwise, then
                // flips the flag, so the label alternates on every tick.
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
     * Reads the service position, shows it on the bar and the label, and reposts itself 1000 ms
     * later while the service reports playing. Once playback stops it stops reposting, and
     * updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // The fields are copied to locals so that the checks and the uses below see the
                // same objects.
                AudioService localService = audioService;
                SeekBar localSeekBar = seekBar;
                if (localSeekBar != null) {
                    int pos = localService.getPosition();
                    // -1 means the service has no position. The bar gets -1, which setProgress
                    // clamps to its minimum, and the label shows 0:00.
                    if (pos != -1) {
                        localSeekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        localSeekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (localService.isPlaying()) {
                        localSeekBar.postDelayed(Audio238598.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    static {
        // Class-wide fields, set once when the class loads and shared by every instance.
        firstLaunch = true;
        navigationHelper = new AndromoActivity.NavigationHelper();
    }

    /**
     * Lowercases the type name and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the path the cache maps
     * it to exists on disk. It is static so that CacheCleanupTask can call it with its activity
     * reference from its worker thread.
     */
    static boolean verifyAudioFileExists(Audio238598 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getString(uri)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238598_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows a short toast for a non-empty message and ignores null or empty ones.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                // The toast is made once with empty text and its text is swapped on later calls.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Always stores the text in statusText, even when the view cannot be found, so it can be saved
     * and restored.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) (findViewById(R.id.track_title)));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }
    /**
     * The time views are found by id on first use and cached in their fields.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) (findViewById(R.id.time_current)));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) (findViewById(R.id.time_total)));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * With the menu item present, the support library call acts on it now and the pending flag is
     * cleared. Otherwise progressRefreshPending is set, and onCreateOptionsMenu repeats the call
     * once it has found the item.
     */
    private void showRefreshAction() {
        MenuItem menuitem = refreshMenuItem;
        if (menuitem != null) {
            android.support.v4.view.g.b(menuitem);
            progressRefreshPending = false;
        } else {
            progressRefreshPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a progress request made before the
     * menu existed is dropped as well.
     */
    private void hideRefreshAction() {
        MenuItem menuitem = refreshMenuItem;
        if (menuitem != null) {
            android.support.v4.view.g.a(menuitem);
        }
        progressRefreshPending = false;
    }

    /**
     * Builds the share line: the title, then the non-empty artist, album and year in brackets
     * joined by commas, and for remote items a space and the uri. For example title "T", artist
     * "A" and year "Y" give "T (A, Y)". Without a title only the uri, or an empty string, is used.
     * The result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // Only titled remote items get the uri appended; untitled items already use the
                // uri alone below.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the uri alone is used, with no details in brackets.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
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
     * Runs its checks in this order: external storage mounted, a playlist, a valid index, not a
     * live stream, and for ringtones a phone radio. The first check that fails shows a long toast
     * and stops. Otherwise SetRingtoneService is started with the item, the playlist folder and
     * the ringtone type.
     */
    private void setAsSound(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem localItem;
                if (playlist.isValidIndex(index)) {
                    localItem = playlist.getItem(index);
                } else {
                    localItem = null;
                }
                if (localItem != null) {
                    if (localItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", localItem);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE. A missing telephony manager
     * counts as available.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String retval;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return retval;
    }
    /**
     * Builds a playlist without track resources (onCreate adds them with withResources), hands it
     * to the manager through its static current playlist, and starts the EXPAND action with the
     * resource array ids the manager reads tracks from. PlaylistManagerReceiver handles the reply.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.EXPAND", (android.net.Uri) null, getApplicationContext(), Audio238598_PlaylistManager.class);
        Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);

        // Same id as in onCreate, so both routes build the same list.
        localExpander.id = "Audio238598/playlist_719654_605300_238598";
        localExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localExpander.shuffleMode = loadShuffleMode();
        localExpander.repeatMode = loadRepeatMode();
        localExpander.ownerClassName = getClass().getName();
        // The list travels through a static rather than the intent, so it is set before the
        // service is started.
        Audio238598_PlaylistManager.setCurrentPlaylist(localExpander.build());
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238598_track_files);
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238598_track_titles);
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238598_track_descriptions);
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238598_track_types);
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238598_playlist.json");
        // Asks the manager to save the expanded list to the same file that the LOAD action reads.
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        // Shows the progress now, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row saved by savePlaybackState and handles a pending refresh.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238598);
                recyclerView.setAdapter(adapter);
                // A cache that loaded before the list was made shows in its rows too.
                adapter.setCache(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is the first fully visible row saved in onPause, or 0 when nothing is
                // saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean hasPlaylist = false;
                Playlist localPlaylist = audioService.getPlaylist();

                if ((playlist.isSameAs(localPlaylist))) {
                    hasPlaylist = true;
                }

                // && binds tighter than ||, so this plays track 0 when the service is stopped, or
                // when it is paused on a different list. A pause on this same list is kept.
                if (audioService.isStopped() || audioService.isPaused() && !hasPlaylist) {
                    playTrackAt(0);
                }

                // The refresh counts as handled whether or not a track was started.
                refreshPending = false;
            }
        }
    }

    /**
     * The list to save goes through the manager's static, and the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.SAVE", (android.net.Uri) null, this, Audio238598_PlaylistManager.class);
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238598_playlist.json");
        Audio238598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service already holds a list that does not match the playlist field but is the
        // same as loadedPlaylist, the loaded list's current index is moved onto the service's
        // current item. A service list that is neither makes the method return without changes.
        // Every other path gives the service loadedPlaylist, stamped with the service's playback
        // state.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int loadedPlaylistIndex = audioServicePlaylist.getCurrentIndex();
                    // The service list's own index is used only when its item is the service's
                    // current item; otherwise the item is looked up by object and then by uri. For
                    // example, the service on item X at index 4 of its list, with X at index 2 of
                    // the loaded list, gives 2.
                    if (loadedPlaylistIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(loadedPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            loadedPlaylistIndex = loadedPlaylist.indexOf(audioServiceCurrentItem);
                            if (loadedPlaylistIndex == -1) {
                                loadedPlaylistIndex = loadedPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        } else {
                            loadedPlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(loadedPlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(loadedPlaylistIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time a list is handed to the service, as at every
            // setPlaylist call in this class.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when the service holds the same list as this screen, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean flag = false;
        if (audioService != null) {
            Playlist playlist1 = playlist;
            if (playlist1 != null && playlist1.isSameAs(audioService.getPlaylist())) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio238598.navigationHelper.isReachable(this, "material");
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle icon and tint it with accentColor. SHUFFLE
     * only changes the tint, to toolbarTextColor, and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    localImageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF and unknown modes use the plain repeat icon with accentColor. ONE_TRACK switches to the
     * repeat-one icon, and it and ALL_TRACKS finish with the toolbarTextColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, reshuffling each when
     * SHUFFLE is chosen. It then stores the mode name under PLAYLIST_MODE and shows the message if
     * there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        // The service's list gets the mode even when it is a different playlist from this
        // screen's.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling the same list twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.matches(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so a loadShuffleMode call right after sees the new value.
        // The file name must match the one the load methods read.
        SharedPreferences localSharedPreferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                localEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode, while shuffle is set on the
     * service's playlist object. The name is stored under REPEAT_MODE in the same preferences
     * file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences localSharedPreferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", repeatMode.name());
                localEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default. The fallbacks to the playlist and the
     * service apply only when no preferences object came back, and valueOf throws on a stored name
     * that is not a constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode retval =null;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            retval = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }
    /**
     * Same scheme as loadShuffleMode with OFF as the default. The onClick and menu handlers read
     * the mode from here rather than from the playlist.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode retValue = null;
        SharedPreferences preferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String s = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retValue = Playlist.RepeatMode.valueOf(s);
        }

        if (retValue == null) {
            if (playlist != null) {
                retValue = playlist.repeatMode;
            } else if (audioService != null) {
                retValue = audioService.getRepeatMode();
            } else {
                retValue = Playlist.RepeatMode.OFF;
            }
        }

        return retValue;
    }

    /**
     * Moves this list's current index to pos, gives the list to the service without autoplay and
     * sends the service's play action with TRACK_INDEX. If the service is not bound yet it also
     * binds; if it is bound, the seek bar is refreshed at once. Nothing is sent when the adapter
     * has no item at pos or the service is not connected.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // recyclerView is set in onCreate and used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), (android.net.Uri) null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", pos);
            startService(intent);
            // Cleared so that updateSeekBar reads the new title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                // The play intent doubles as the binding intent, and serviceStarted marks the bind
                // as requested until the connection callback arrives.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows pause only when playing is true and the service holds this list; every other case
     * shows play. The two buttons always take opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = false;
        if (playing && isPlayingThisPlaylist()) {
            playingThis = true;
        }
        boolean showPause = playingThis;
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The click listener tells the buttons apart by which, and the cancel listener covers
     * dismissal without a button press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    /**
     * Stores the pending type and index, then asks. Positive opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; negative, any
     * other button and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // "package:" plus the package name points the settings screen at
                                // this app.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
        });
    }

    /**
     * With storage write access granted, setAsSound runs at once for sourceType 1, 2 or 3, and the
     * pending pair is cleared. Otherwise sourceType becomes the permission request code, so
     * onRequestPermissionsResult maps codes 1 to 3 back to the sound type and takes the position
     * from pendingPermissionIndex.
     */
    private void requestRingtonePermission(final int sourceType, final int selectedItemIndex) {
        pendingPermissionType = sourceType;
        pendingPermissionIndex = selectedItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first, and only its
            // positive button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still equals sourceType while the
                                        // dialog is open, so the request code is the sound type.
                                        ActivityCompat.requestPermissions(Audio238598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sourceType);
            }
        } else {
            switch (sourceType) {
                case 1:
                    setAsSound(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action; an id of -1
     * goes to the superclass. Groups 1 to 3 start the sound setup, 4 shares, 6 opens track info,
     * and 11 to 19 are playback and cache actions. An unknown group returns the superclass result,
     * and every known one reports the item handled even when nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access the settings screen comes first, and
                        // onActivityResult then continues with requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // An empty share line falls back to listening_to filled with the
                                // theme name.
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getName(this, shareStringIndex))
                                        : nowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean dirty;
                        // For the service's current track of this same list, the service also
                        // seeks to 0. In both branches the cache's int value for the uri is set to
                        // 0 and the rows are redrawn. Without a cache service, and for a row that
                        // is not the current one, nothing changes.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            dirty = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            dirty = true;
                        } else {
                            dirty = false;
                        }

                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause applies only to the service's current track of this same list; on any
                    // other row nothing happens.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), (android.net.Uri) null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                case 15:
                    // Groups 15 and 14 both play the chosen row.
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 14:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 17:
                    // Stop, like pause, acts only on the service's current track of this same
                    // list.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), (android.net.Uri) null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // the service is started with a DELETE intent carrying the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent3  = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", (android.net.Uri) null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intent3);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are downloaded. With the cache
                        // unbound, the request and its AUTOPLAY flag go by intent, and
                        // AudioCacheServiceReceiver plays the track when a broadcast carries
                        // AUTOPLAY true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // The same download without autoplay: the track is only stored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",  (android.net.Uri) null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stored so that onPrepareDialog for dialog 3 knows which item to
                            // fetch. showDialog(3) shows the progress dialog and runs
                            // onPrepareDialog, which starts the fetch.
                            gettingTrackItem = audioItem;
                            showDialog(3);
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

    /**
     * True for any non-null uri that differs from lastBadHtml; null is never new.
     */
    private boolean isNewTrackInfo(String source) {
        boolean retval = false;
        if (source != null && !source.equals(lastBadHtml)) {
            retval = true;
        }
        return retval;
    }

    /**
     * Called when a fetch finishes, possibly off the UI thread. It clears the task fields at once,
     * then posts to uiHandler to remove the progress dialog, fill the info fields and show dialog
     * 2. Live stream info adds the song title under the item title and a status block; without
     * info only the title and description are set.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // info is compared with TrackInfo2.empty() by reference, not with equals.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline and any other value as online. Each following
                        // line fills a format string from the info's listener counts and bitrate,
                        // joined by the platform line separator.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so that onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a dialog it has already created but runs onPrepareDialog
                    // every time, and that is where these fields reach the views.
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A backgroundColor of -1 keeps the controls' current background. A titleColor of -1 makes
     * applyThemeColors read the text color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * toolbarTextColor comes from textColor, or for -1 from the toolbar theme. accentColor is the
     * theme's secondary text color and falls back to toolbarTextColor. The controls get
     * toolbarTextColor and the shuffle and repeat indicators get accentColor; the indicator update
     * methods may change both later.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme does not set the attribute, and the earlier color is kept.
            if (toolbarThemeRef != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRef));
            }
        } else {
            toolbarTextColor = textColor;
        }

        accentColor = toolbarTextColor;
        int toolbarThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRef != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRef), toolbarTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action that
     * onContextItemSelected switches on. The ringtone entry also needs a phone radio, and an
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by view id. Play gives this list to the service and plays its current index, or 0
     * without a list. Prev and next go to the service only while it holds this list; otherwise
     * they move this list's index and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK
     * to ALL_TRACKS and back to OFF, starting from the stored mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), (android.net.Uri) null, this, audioService.getClass());
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), (android.net.Uri) null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), (android.net.Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                if (viewId == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        // isPlayingThisPlaylist is true only with a non-null audioService, so the
                        // service can be used here without another check.
                        Intent skipIntent = new Intent(audioService.getRewindAction(), (android.net.Uri) null, this, audioService.getClass());
                        startService(skipIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (viewId == R.id.next) {
                        if (isPlayingThisPlaylist()) {
                            Intent skipIntent = new Intent(audioService.getSkipAction(), (android.net.Uri) null, this, audioService.getClass());
                            startService(skipIntent);
                        } else if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (viewId == R.id.indicator_shuffle) {
                            Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            } else {
                                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                        } else {
                            if (viewId == R.id.indicator_repeat) {
                                Playlist.RepeatMode currentMode = loadRepeatMode();
                                switch (currentMode) {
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
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and restores the saved track info and refresh
     * state. It then picks the playlist source: an expandable list is loaded through the manager
     * service, and a plain one is built straight from resources. While the manager is already
     * busy, only the flags and the progress are restored. Theme colors are applied last, once all
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean retainedTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio238598_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Other methods read recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (shareStringIndex == -1) {
            shareStringIndex = ThemeColors.getDefault(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // "LastBad7Html" must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // A fetch that was running when the activity was recreated makes the reload below
                // pass maxAge 0.
                retainedTrackInfo = true;
            }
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
            boolean startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            progressRefreshPending = startProgress;
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // Checking the manager first avoids starting a second job after recreation while one is
        // still running.
        if (!Audio238598_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238598_track_types, R.array.Audio238598_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day, the age the saved list may have. It becomes 0 while
                // track info is showing or was being fetched.
                long maxAge = !showingTrackInfo && !retainedTrackInfo ? 86400000L : 0;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio238598/playlist_719654_605300_238598";
                expander = expander.withResources(this, R.array.Audio238598_track_files, R.array.Audio238598_track_titles, R.array.Audio238598_track_descriptions, R.array.Audio238598_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A non-expandable list is built in place and shown at once, without the manager
                // service.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the saved flags are already restored, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238598_track_types, R.array.Audio238598_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio238598_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady may repaint the
        // controls later with swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to LOAD the saved JSON file, passing the greatest age it may have.
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply, and NOT_LOADED leads to an
     * expand.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent localIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.LOAD", null, this, Audio238598_PlaylistManager.class);
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238598_playlist.json");
        localIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(localIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps share as an always-shown action with its icon, or removes it. The refresh item is kept
     * only while needRefreshAction is set, and a progress request that came before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                int shuffleModeItem = R.id.shuffle_mode_on;
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = R.id.shuffle_mode_off;
                }
                MenuItem shuffleMode = shuffleMenu.findItem(shuffleModeItem);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                int repeatModeItem;
                switch (currentRepeatMode) {
                    case OFF:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMode = repeatMenu.findItem(repeatModeItem);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestRingtonePermission, and a grant
     * runs setAsSound for the stored position. The pending pair is cleared in every case,
     * including a denial or another request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
     * now granted and a request is pending, the storage permission step follows; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share uses the service's now playing text and, for remote items, the uri while the service
     * has a track; otherwise it uses this list's current item. Refresh saves the scroll and track
     * state before expanding. Mode choices return false so the superclass also sees them, and
     * repeat choices without a playlist go to it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean showUri = audioItem.isRemote();
                        if (showUri) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, shareStringIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), (android.net.Uri) null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                retval = false;
                break;
        }

        if (!retval) {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    /**
     * Saves the list position and playback state each time the screen loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row (0 when there is none) for refreshPlaylistAdapter to
     * scroll back to, plus the list's playback state name and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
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
     * Saves what onCreate reads back, under the same keys. The scroll position is taken from the
     * live dialog only while track info shows; otherwise no scroll value is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (gettingTrackItem != null) {
            saveState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * On returning to a stopped screen with an expandable list, a list the manager has only
     * EXPANDED is expanded again and a SAVED one is reloaded if it is under a day old. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio238598_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the audio service once, with serviceStarted guarding repeated binds, registers the
     * receivers, binds the cache service only for the podcast player, and then refreshes the seek
     * bar. onStop nulls every receiver field, so each start registers new receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The START action with PLAYER_TYPE 0 is the binding intent that the service's onBind
            // receives.
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            // A broadcast with no categories still matches a filter that lists CATEGORY_DEFAULT,
            // so this category does not exclude plain broadcasts.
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
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (streamType == PlayerType.PODCAST) {
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                // These actions must match the strings compared in AudioCacheServiceReceiver.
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

        // Called last, so the controls reflect the service if it is already connected.
        updateSeekBar();
    }

    /**
     * Releases what onStart took. It saves an expandable list unless the manager is already saving
     * or expanding, cancels the cleanup task, unbinds both services, unregisters the receivers and
     * drops cached views so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio238598_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCleanupTask != null) {
            // cancel(true) may interrupt the worker thread, and the loop in doInBackground stops
            // at its next isCancelled check.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceStarted is reset together with serviceBound so that the next onStart binds
            // again.
            serviceStarted = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Finds the bar again. While the service holds this list it sets the maximum to the duration,
     * sets position and both time labels, starts 1 s polling while playing, attaches the seek
     * listener and updates the buttons; otherwise it only disables the bar. The title is read from
     * the service only when trackTitleView was cleared.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasItem = audioService.hasTrack();
                if (hasItem) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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
                    // Polling starts only while the service plays, and seekBarUpdater keeps itself
                    // going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. setProgress calls from the updater and from broadcasts
                // arrive with fromUser false and only move the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Id 2 builds the track info dialog around a new trackInfoView, and closing it by button or
     * cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog; its cancel stops
     * the fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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
     * For id 2 it fills each section from the trackInfo fields, hides the heading, rule and text
     * of empty ones, and restores the scroll after layout. For id 3 it starts the fetch for
     * gettingTrackItem: live streams use MetadataFetchTask unless isNewTrackInfo rejects the uri,
     * assets open a descriptor under the playlist folder, and other items use FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // post waits for layout, because the scroll view has no content height
                            // before that and a scroll would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackItem = item;
                        MetadataFetchTask.ResultListener handler = new Audio238598$16(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(handler);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoListener handler = new Audio238598$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(handler);
                        trackInfoTask = assetTask;
                        try {
                            String assetFileName = item.uri;
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "f" and uri "a.mp3" open "f/a.mp3".
                            if (assetDirectory != null && !"".equals(assetDirectory)) {
                                assetFileName = assetDirectory + "/" + assetFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException localIOException) {
                            localIOException.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(handler);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the progress dialog is removed on the next loop turn,
                // after showDialog has returned.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Cancels any info fetch, stops the blink timer so it no longer changes the label, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio238598 activity) {
        // With every field empty, onPrepareDialog shows the no-title text and hides every other
        // section.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238598 activity) {
        // Only the stored value changes here; it reaches the view when onPrepareDialog or
        // updateTrackInfoView next applies it.
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio238598 activity) {
        // The scroll view is used without a check, so the track info layout must contain
        // R.id.scrollview.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
