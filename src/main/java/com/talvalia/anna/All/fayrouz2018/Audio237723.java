/*
 * Shows a fixed set of audio tracks as a list and drives a separately running playback service
 * through intents. It mirrors that service's state in play and pause buttons, a seek bar, a
 * blinking current-time label and a title line. The playlist is either built at once from resource
 * arrays or loaded and expanded by a playlist manager service, whose broadcasts
 * PlaylistManagerReceiver adopts and reconciles with the list the playback service already holds.
 * AudioServiceReceiver turns player broadcasts into UI updates. With the podcast player type, a
 * cache service and CacheSyncTask keep each track's cache entry in line with the files on disk and
 * with what the player is doing. Services are bound and receivers registered in onStart and
 * released in onStop, so handlers must cope with audioService, audioCache or the cached views
 * being null.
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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter, so all of those callbacks land in methods of
 * this class and share its fields.
 */
public class Audio237723 extends AndromoActivity
                     implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids: onCreateContextMenu puts each entry in the group for its action and
     * uses the row position as the item id, and onContextItemSelected switches on the group to
     * choose the action and reads the position back from the id.
     */
    private static final int MENU_LIST_RINGTONE = 1;
    private static final int MENU_LIST_NOTIFICATION = 2;
    private static final int MENU_LIST_ALARM = 3;
    private static final int MENU_LIST_SHARE = 4;
    private static final int MENU_LIST_INFO = 6;
    private static final int MENU_LIST_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_LIST_DOWNLOAD = 12;
    private static final int MENU_LIST_CANCEL_DOWNLOAD = 13;
    private static final int MENU_LIST_PLAY = 14;
    private static final int MENU_LIST_START = 15;
    private static final int MENU_LIST_PAUSE = 16;
    private static final int MENU_LIST_STOP = 17;
    private static final int MENU_LIST_BEGINNING = 18;
    private static final int MENU_LIST_DELETE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches only this value,
     * and it differs from the codes 1 to 3 that go to the runtime permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each id once and
     * onPrepareDialog fills it in on every show.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    // Permission request codes for setting a sound
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The same values are stored in pendingType, and onRequestPermissionsResult maps 1, 2 and 3
     * back to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Turns broadcasts from the playback service into changes to the buttons, seek bar, time
     * labels and title. Every action is ignored unless the service is currently playing this
     * screen's playlist, so news about another playlist leaves this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist needs both audioService and playlist to be set, so broadcasts that
            // arrive before the service is bound are dropped.
            if (isPlayingPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException if the state extra is missing and
                    // IllegalArgumentException if it names no PlaybackState constant.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);
                    // Preparing means a new track is being loaded: the title is taken from the
                    // service, the pause button is shown, and the seek bar and current time go
                    // back to the start.
                    if (state == AudioService.PlaybackState.Preparing) {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blink alone could leave the label in its hidden phase, so
                        // it is made visible again each time the blink stops.
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } else if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } else if (state == AudioService.PlaybackState.Paused) {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // onStop clears seekBar, so a Stopped broadcast that arrives first after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it does not already hold the no-track
                        // text, so that message stays on screen after a stop.
                        if ((statusText != null) && (! statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    // Every state change redraws the rows so each one can show the current play
                    // state; recyclerView is set in onCreate, before any receiver is registered in
                    // onStart.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string; when the service is
                    // stopped and the title shows something else, the title is cleared instead of
                    // showing stale text.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                             (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (! statusText.equals(
                                getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title with its message; a missing message leaves
                    // the title unchanged.
                    String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    /**
     * Handles the cache service's broadcasts. It is registered in onStart only for the podcast
     * player type, and it hands the cache to the list adapter after every action it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheSyncTask();
                // The task reaches the playlist, cache and service through this reference, so it
                // has to be set before execute starts doInBackground.
                cacheTask.activity = Audio237723.this;
                cacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // showToast ignores a null or empty message, so an error broadcast without text
                // shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && (playlist != null)) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // setCache runs after every action this receiver gets, including status changes,
            // finished downloads and errors, so the rows are given the current cache each time.
            if (adapter != null) {
                adapter.setCache(audioCache);
            }
        }

    }

    /**
     * Receives the result broadcasts of SetRingtoneService; neither the success nor the error
     * action changes anything on this screen.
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
     * Adopts the playlist that the playlist manager service loaded or expanded and reconciles it
     * with the list held by the playback service, so the list on screen and the one being played
     * stay the same object or at least point at the same track.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist was read back: the manager left it in its static slot, from where
            // getLoadedPlaylist returns it.
            if ("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before playlist is replaced, so it records whether the
                // service was playing the old local list. It stays true when the service holds no
                // playlist at all, and is false when no service is bound.
                boolean playingPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (! servicePlaylist.isSameAs(playlist))) {
                        playingPlaylist = false;
                    }
                } else {
                    playingPlaylist = false;
                }
                // The modes stored in preferences are laid over those that came with the loaded
                // list, so the user's last choice wins over whatever was saved in the file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio237723_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (loadedPlaylist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sendPlaylist = true;
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            // Three cases: if the service's list already matches, the loaded list
                            // is sent as it is; if it is the same list but differs, the current
                            // index is recomputed; if it is a different list, sendPlaylist turns
                            // false and the service keeps its own.
                            if (! servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSameAs(loadedPlaylist)) {
                                    // The index starts as the service's own current index. If that
                                    // is -1, or the item there is not what the service is actually
                                    // playing, the playing item is looked up in the loaded list,
                                    // first as an item and then by URI; for example, a track at
                                    // index 3 of the service's older copy that the reloaded list
                                    // has at index 5 is found at 5.
                                    int index = servicePlaylist.getCurrentIndex();
                                    if ((index == -1) ||
                                            (! AudioItem.areSame(servicePlaylist.getItem(index),
                                                    audioService.getCurrentItem()))) {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            index = loadedPlaylist.indexOf(item);
                                            if (index == -1) {
                                                index = loadedPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    // An index of -1 or out of range is not applied, so the loaded
                                    // list keeps the index it came with.
                                    if (loadedPlaylist.isValidIndex(index)) {
                                        loadedPlaylist.setCurrentIndex(index);
                                    }
                                } else {
                                    sendPlaylist = false;
                                }
                            }
                            if (sendPlaylist) {
                                // The loaded list takes over the service's playback state so that
                                // what it reports matches what the service is doing.
                                loadedPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (sendPlaylist) {
                            audioService.setPlaylist(loadedPlaylist);
                            // startIndex goes back to 0 at every setPlaylist call in this class.
                            audioService.startIndex = 0;
                        }
                    }
                    // refreshList creates the adapter on the first call or swaps the new list into
                    // the existing one, then restores the saved scroll position.
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // savePlaylist also puts this list into the manager's static slot before the
                    // SAVE request, so the object the service writes is the one just adopted.
                    savePlaylist();
                    // When the service was playing the old local list, it is given the new object
                    // as well, so the list on screen and the one being played stay the same
                    // instance.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A list adopted while the service is paused would otherwise show a steady
                    // time label, so the blink is restarted.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the playlist is expanded anew from the
                // resource arrays; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion finished. The playlist is reconciled with the service exactly as for
                // PLAYLIST_LOADED, but not saved here, because expandPlaylist asks the manager to
                // save after expanding.
                boolean playingPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (! servicePlaylist.isSameAs(playlist))) {
                        playingPlaylist = false;
                    }
                } else {
                    playingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio237723_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (loadedPlaylist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sendPlaylist = true;
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (! servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSameAs(loadedPlaylist)) {
                                    int index = servicePlaylist.getCurrentIndex();
                                    if ((index == -1) ||
                                            (! AudioItem.areSame(servicePlaylist.getItem(index),
                                                    audioService.getCurrentItem()))) {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            index = loadedPlaylist.indexOf(item);
                                            if (index == -1) {
                                                index = loadedPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(index)) {
                                        loadedPlaylist.setCurrentIndex(index);
                                    }
                                } else {
                                    sendPlaylist = false;
                                }
                            }
                            if (sendPlaylist) {
                                loadedPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (sendPlaylist) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped whether or not a playlist came back.
                stopRefresh();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                // started; valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra(
                        "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings each cache entry in line with reality: it
     * clears the downloaded flag when the file is gone, starts queued downloads, and sets PLAYING,
     * STREAMING, PAUSED or STOPPED from what the service is doing. It returns a Boolean telling
     * onPostExecute whether any entry changed.
     */
    class CacheSyncTask extends AsyncTask<Object,Object,Object> {

        Audio237723 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // With no playlist or no cache nothing is touched and the result is false.
            if ((activity.playlist == null) || (activity.audioCache == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCache;
                }
            } else {
                // Both settings are read once per run, so a change made while the task runs takes
                // effect on the next run.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing some other list, playingList is false and no row
                    // is treated as the current one, so every PLAYING or STREAMING entry in this
                    // list is reset to STOPPED below.
                    boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int counter=0 ; (counter<count) && (! isCancelled()) ; counter++) {
                        AudioItem item = activity.playlist.getItem(counter);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentMatch = item.isSameAs(currentItem);
                            if (activity.audioCache.contains(uri)) {
                                CacheItem cache = activity.audioCache.getItem(uri);
                                // A downloaded entry keeps its flag only if caching is enabled and
                                // the file at the path stored for its URI exists; with caching
                                // disabled, every downloaded entry in the list has its flag
                                // cleared.
                                if (cache.downloaded) {
                                    boolean fileExists = false;
                                    if (keepCache) {
                                        if ((activity.audioCache != null) &&
                                                (uri != null) && (uri.length() > 0)) {
                                            String path = activity.audioCache.getString(uri);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (! fileExists) {
                                        activity.audioCache.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cache.state;
                                // With auto-download on, entries still queued are handed to the
                                // cache for download, but only for downloadable items that are not
                                // live streams.
                                if (useQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (! item.type.isLiveStream())) {
                                        activity.audioCache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if ((! playingList) || (! currentMatch)) {
                                        activity.audioCache.putEntry(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; when the service is
                            // stopped the entry keeps whatever it had.
                            if (playingList && currentMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCache.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded-file check runs and
                    // play states stay as they are.
                    int count = activity.playlist.size();
                    for (int counter=0 ; (counter<count) && (! isCancelled()) ; counter++) {
                        AudioItem item = activity.playlist.getItem(counter);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCache.contains(uri)) {
                                CacheItem cache = activity.audioCache.getItem(uri);
                                if (cache.downloaded) {
                                    boolean fileExists = false;
                                    if (keepCache) {
                                        if ((activity.audioCache != null) &&
                                                (uri != null) && (uri.length() > 0)) {
                                            String path = activity.audioCache.getString(uri);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (! fileExists) {
                                        activity.audioCache.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // view still exists.
            if ((! isCancelled()) && ((Boolean)result).booleanValue() &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Overwritten by applyThemeColor, which onCreate and onToolbarSwatchReady call; primaryColor
     * tints the main controls and texts, secondaryColor the shuffle and repeat indicators while
     * those modes are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private TextView titleView;
    /**
     * Views are looked up lazily and cached; onStop clears titleView and seekBar so the next
     * lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the last text passed to setTrackTitle, even when the view was missing; it is saved
     * across restarts and compared with the no-track string.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Set and cleared by cacheConnection; onStart binds the cache service only while it is false.
     */
    private boolean cacheBound = false;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressPending remembers
     * a spinner start requested before that item existed; refreshPending asks refreshList or
     * onServiceConnected to start the first track.
     */
    private boolean needRefreshAction;
    private boolean startProgressPending;
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * -1 means no request is pending. These carry a set-as-sound request across the permission
     * dialog, the write-settings screen and their callbacks, and every path clears them again.
     */
    private int pendingType = -1;
    private int pendingItem = -1;
    /**
     * True while the track info dialog is meant to be up; it is saved across restarts and makes
     * onPrepareDialog fill the dialog in.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    private boolean retainingInstance;
    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected, so onStart
     * and playTrack do not bind twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean blinkOn = false;
    private int displayRotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * -1 means unset; onCreate fills it from ThemeColors, and its name is the fallback text for
     * sharing.
     */
    int themeColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Both are null until their services are bound and connected, and every use checks for that.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * The list shown on screen; when the service already holds the same list, onServiceConnected
     * replaces this with the service's instance so both share one object.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private Cache cacheStore;

    // Track info messaging variables
    int trackInfoScrollY;
    /**
     * The texts the track info dialog shows; onPrepareDialog hides a section whose text is null or
     * empty, apart from the title, which falls back to a no-title message.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before the progress dialog is shown and
     * saved across restarts so the fetch can start again.
     */
    AudioItem trackInfoItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Loadable trackInfoTask;
    /**
     * Compared by hasChanged with a live stream's URI and kept across restarts in the saved state;
     * volatile so a read from another thread sees the latest write.
     */
    volatile String lastHtml;

    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick shows the label if blinkOn is set, hides it otherwise, then flips the
                // flag; since blinkOn starts false, the first tick hides the label and the second
                // shows it again.
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = ! blinkOn;
                    }
                }
            }
    );

    /**
     * STREAM until onStart reads the preference; only PODCAST binds the cache service and listens
     * to its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //----------------------------------------------------------------------------------------------

    private void applyThemeColor(int color) {

        // -1 asks for the text color of the toolbar theme; if that theme attribute does not
        // resolve, primaryColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is then derived from the toolbar theme when it
        // resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // The transport buttons and time texts take primaryColor, while the shuffle and repeat
        // indicators start in secondaryColor; updateShuffleIcon and updateRepeatIcon switch an
        // active mode to primaryColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Before Android M apps may write system settings without asking, so the answer is true; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it to the
     * JSON file. The freshly built list is put into the manager's static slot before the service
     * starts, and the manager answers with PLAYLIST_EXPANDED or ERROR, which stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio237723_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio237723/playlist_719654_605300_237723";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio237723_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237723_track_files);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237723_track_titles);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237723_track_descriptions);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237723_track_types);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237723_playlist.json");
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefresh();
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist no older than maxAge milliseconds;
     * 86400000 is 24 hours. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.action.LOAD",
                null, this, Audio237723_PlaylistManager.class);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237723_playlist.json");
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Shows the current playlist in the list and restores the scroll position that
     * saveListPosition stored.
     */
    private void refreshList() {

        if (recyclerView != null) {

            // The first call creates the adapter with this activity as all three of its listeners;
            // later calls only swap the playlist into it, so the adapter and its cache survive
            // reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                            R.layout.audio_list_row_audio237723));
                // A cache loaded before the playlist shows in the new rows too.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCache);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The index is the first fully visible row recorded by saveListPosition, or 0 when
                // nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A requested refresh starts the first track only if the service is stopped, or is
            // paused on another list; a list paused on this screen is left alone.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && (! playingList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE request, because the request
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.action.SAVE", null,
                this, Audio237723_PlaylistManager.class);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237723_playlist.json");
        Audio237723_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF. valueOf throws
     * for a stored name that is not a RepeatMode constant and never returns null, so the fallback
     * chain below runs only when prefs itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode =  Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state and current track are stored with the scroll index
                        // but are not read back anywhere in this class.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the options menu has not been built yet the start is only recorded in
     * startProgressPending, and onCreateOptionsMenu performs it once the refresh item exists.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Cleared even without a menu item, so a spinner requested before the menu existed is not
        // started later.
        startProgressPending = false;
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator,
     * stores the mode and shows an optional prompt.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String promptText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list takes the mode too; for SHUFFLE it is reshuffled only when its order
        // differs from the local list's, so an order just shuffled above is not shuffled a second
        // time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (! servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((promptText != null) && (promptText.length() > 0)) {
            showToast(promptText);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the indicator, stores it
     * under REPEAT_MODE and shows an optional prompt.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String promptText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((promptText != null) && (promptText.length() > 0)) {
            showToast(promptText);
        }
    }

    private void showToast(String promptText) {
        if ((promptText != null) && (promptText.length() > 0)) {
            // A single Toast is created with empty text and reused, each call replacing its text
            // before showing it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(promptText);
                toast.show();
            }
        }
    }

    /**
     * Plays the track at index: the local list is moved there, the item is looked up through the
     * adapter, and only with an item and a bound service is the list sent to the service with a
     * play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter)adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updateSeekBar set the title from the service again on
                // its next call.
                this.titleView = null;
                // If the binding was lost, the play intent is also used to bind again, and
                // onServiceConnected updates the seek bar once bound.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Shows a dialog titled with the given text. requestSoundPermission and requestWriteSettings
     * read BUTTON1 in the click listener as consent and any other button, or a cancel, as refusal.
     */
    private void showConfirmDialog(String title,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(title)
            .a(positiveListener)
            .b(positiveListener)
            .a(cancelListener)
            .b()
            .show();
    }

    /**
     * Builds the share text for an item. With a title it appends artist, album and year in
     * brackets as far as present, then the URI for remote items; for example title "Song", no
     * artist, album "B" and no year give "Song (B)". Without a title the URI alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artistText = item.artist;
                String albumText = item.album;
                String genreText = item.year;
                boolean hasArtist = ((artistText != null) && (artistText.length() > 0));
                boolean hasAlbum = ((albumText != null) && (albumText.length() > 0));
                boolean hasGenre = ((genreText != null) && (genreText.length() > 0));
                if (hasArtist || hasAlbum || hasGenre) {
                    text += " (";
                    if (hasArtist) {
                        text += artistText;
                        if (hasAlbum) {
                            text += ", " + albumText;
                        }
                        if (hasGenre) {
                            text += ", " + genreText;
                        }
                    } else if (hasAlbum) {
                        text += albumText;
                        if (hasGenre) {
                            text += ", " + genreText;
                        }
                    } else if (hasGenre) {
                        text += genreText;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uriText = item.uri;
                if ((uriText != null) && (uriText.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives a
     * restart through the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets a track as a sound once external storage may be written. Without the permission it
     * shows a rationale dialog or asks directly, using type as the request code; with it, it acts
     * at once and clears the pending request.
     */
    private void requestSoundPermission(final int type, final int position) {
        pendingType = type;
        pendingItem = position;
        int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON1:
                                    // The request code is pendingType, still holding type at this
                                    // point, so onRequestPermissionsResult can map it back to the
                                    // sound type.
                                    ActivityCompat.requestPermissions(Audio237723.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                case DialogInterface.BUTTON2:
                                default:
                                    pendingType = -1;
                                    pendingItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingItem = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // pendingType and pendingItem are cleared right after acting, including for an unknown
            // type that does nothing.
            switch (type) {
                case REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItem = -1;
        }
    }

    /**
     * Counts the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; with no
     * telephony manager at all the answer stays true.
     */
    private boolean isCellular() {
        boolean cellular = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            cellular = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return cellular;
    }

    /**
     * Hands a track to SetRingtoneService with its item, the playlist folder and the sound type,
     * after checking that external storage is mounted, the position is valid and the item is not a
     * live stream.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio237723.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is only set on a device with a phone type; notification and
                        // alarm sounds are allowed everywhere.
                        if ((isCellular()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(Audio237723.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(Audio237723.this,
                                           R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio237723.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio237723.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio237723.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a label, and every caller in this class passes one
     * of them; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both ending in primaryColor; OFF and any other mode show the plain drawable in
     * secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which does nothing if
     * the adapter has no item there.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for a long-pressed row; each entry's group is its action and its item id is
     * the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_LIST_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on a device with a phone type, matching the check in
            // setAsSound.
            if (allowRingtone && isCellular()) {
                menu.add(MENU_LIST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(MENU_LIST_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(MENU_LIST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(MENU_LIST_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when both the service and the local list exist and the service's list is the same
     * as this one.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingPlaylist;
    }

    /**
     * Exactly one of the two buttons is visible: pause when playing is true and the service plays
     * this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            if (isPlayingPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Builds the track info dialog, keeping its inflated view in trackInfoView for
     * onPrepareDialog, and the indeterminate progress dialog shown while info is being fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog by its button or by cancelling clears the
                            // flag, so a restart does not show it again.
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
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // removeDialog drops the dialog so the next showDialog builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the progress dialog it starts the fetch that fits the item and ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The sections are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            ScrollView scroller = (ScrollView)trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scroller != null) {
                                final ScrollView scroll = scroller;
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling earlier would be limited by the old
                                // content height.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // A live stream's metadata is fetched only when its URI differs from
                        // lastHtml and is not null; otherwise the dialog opens with empty info at
                        // once.
                        if (hasChanged(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            trackInfoItem = item;
                            MetadataFetchTask.ResultListener result = new Audio237723$16(this, item);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(result);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        TrackInfoListener result = new Audio237723$17(this, item);
                        // Asset tracks are read through a file descriptor from the APK assets,
                        // under the playlist folder when one is set; for example folder "music"
                        // and URI "a.mp3" open "music/a.mp3".
                        if (trackInfoItem.isAsset()) {
                            AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(result);
                            trackInfoTask = metadataTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (! "".equals(folder))) {
                                    path = folder + "/" + item.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                metadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is read by FileInfoTask from its URI.
                            FileInfoTask fileInfoTask = new FileInfoTask(result);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to fetch; the dialog is removed in a posted
                    // runnable rather than during its own prepare call.
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate comes first because the views looked up below must already be in the
        // content view.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio237723_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds it as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // The music controls are inflated from a stub; the stub is hidden if nothing came out.
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView may skip a layout pass
        // on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }
        boolean shouldCallTrackInfo = false;
        // State kept across a restart: the track info fetch or dialog, the title text, and the
        // refresh-spinner and menu flags.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog both mean the track info has to come back
            // after the restart.
            shouldCallTrackInfo = (trackInfoItem != null) || showingTrackInfo;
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
            startProgressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is neither loading nor expanding, an expandable list is requested from
        // the manager, while a fixed list is built at once from the resource arrays and shown.
        if (! Audio237723_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio237723_track_types, R.array.Audio237723_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                // maxAge goes from 24 hours to 0 when track info has to be shown again.
                if (showingTrackInfo || shouldCallTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio237723/playlist_719654_605300_237723";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio237723_track_files,
                        R.array.Audio237723_track_titles,
                        R.array.Audio237723_track_descriptions,
                        R.array.Audio237723_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy and its broadcast will bring the list; on a fresh start the
            // expandable flag is worked out again, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio237723_track_types, R.array.Audio237723_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio237723_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may apply a theme color
        // later.
        applyThemeColor(-1);
    }

    /**
     * Binds the playback service unless already bound or binding, registers the receivers that
     * onStop released, and, for the podcast player type, binds the cache service and listens to
     * its broadcasts.
     */
    @Override
    protected void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null,
                    this, AudioService.class);
            // The PLAYER_TYPE extra is 0 here even though playerType was just read from
            // preferences.
            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache connection's onServiceConnected queues the cache file for loading, and the
            // LOADED broadcast then starts a CacheSyncTask.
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
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage permission step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingItem != -1)) {
                    requestSoundPermission(pendingType, pendingItem);
                }
            } else {
                pendingType = -1;
                pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps each request code back to its sound type and acts only if the first permission was
     * granted; the pending request is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * On return to the screen an expandable list is brought up to date: an expanded list is
     * expanded again and a saved one reloaded with a 24-hour limit; other statuses leave it as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio237723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, releases both services and every receiver, and clears the cached views so they
     * are looked up again after the restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && (! Audio237723_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the track info fields and flags that onCreate reads back; the scroll position is
     * taken from the live dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops any running info fetch and the blink timer and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored each time the screen leaves the foreground, for
        // refreshList to restore.
        saveListPosition();
        retainingInstance = false;
    }

    //----------------------------------------------------------------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Keeps the bound service and reconciles playlists: an empty service gets this list, a
        // service already holding the same list hands back its own instance to be shown, and a
        // different list is left playing.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time label blink at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)){
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was bound starts the first track now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are updated from the stored modes after each connection.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause; no other method in this class reads it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only for a non-null value that differs from lastHtml, so a null URI always counts as
     * unchanged.
     */
    private boolean hasChanged(String html) {
        return ((html != null) && (! html.equals(lastHtml)));
    }

    /**
     * Fills the track info fields and opens the info dialog. The fetch state is cleared at once,
     * and the UI work is posted to the main handler because the result listeners pass their
     * results in here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // The comparison with TrackInfo2.empty() is by identity; with real info the
                    // song title goes under the item title after a blank line, for example "Radio"
                    // and "Tune" become "Radio", a blank line and "Tune".
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online, followed
                        // by the listener counts and bitrate, each on its own line.
                        String status = info.status != 0? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newline +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the bound cache service and asks it to load this screen's cache file; the LOADED
     * broadcast that follows starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCache.queueLoad("Audio237723_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheStore is only ever set to null in this class.
            cacheStore = null;
        }

    };

    /**
     * The screen title reported for analytics, also read after item clicks and play actions.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237723_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Forces the share item into the toolbar, keeps the refresh item only when the list can be
     * expanded, and starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // refreshMenuItem is kept for startRefresh and stopRefresh; without a refresh action it is
        // cleared so they only track the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * -1 means no toolbar background color; otherwise the music controls take it. The theme color
     * is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int themeColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * Handles the options menu; items not handled here, and the shuffle entries after they have
     * been applied, are passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // With a track in the service, the share text is its now-playing text plus the URI
                // of a remote item; otherwise it comes from the local list's current item, and the
                // theme's name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) &&
                            (! trackText.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = getNowPlayingText(item2);
                    }
                }
                if (text.length() == 0) {
                    String label = ThemeColors.getName(Audio237723.this, themeColor);
                    text = getString(R.string.listening_to, label);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // result false hands these items on to super after the mode has been set.
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat entries change nothing and are passed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored before expanding so refreshList can restore it
                // once the new list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio237723.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                result = false;
                break;
        }
        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Handles the control buttons: play sends the list and its current index to the service, pause
     * and stop send their actions, and previous and next use the service when it plays this list
     * or else move the local list's position.
     */
    @Override
    public void onClick(View view) {
        if ((view != null)) {
            int id = view.getId();
            if ((id == R.id.play)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if ((id == R.id.pause)) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if ((id == R.id.stop)) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if ((id == R.id.prev)) {
                // When the service plays another list, previous and next only move this list's
                // current position and redraw it; nothing is played.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio237723.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ((id == R.id.next)) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio237723.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ((id == R.id.indicator_shuffle)) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, as read from
                // preferences.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if ((id == R.id.indicator_repeat)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu choices; the item id carries the row position, and -1 or an unknown
     * group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_LIST_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting trackInfoItem before showDialog lets onPrepareDialog start
                            // the matching fetch.
                            this.trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case MENU_LIST_RINGTONE: {
                    if (allowRingtone) {
                        // The write-settings check comes first; requestSoundPermission then
                        // handles the storage permission.
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_LIST_NOTIFICATION: {
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case MENU_LIST_ALARM: {
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }
                    break;
                }
                // Shares the row's now-playing text, falling back to the theme's name; with no
                // playlist or no item only a message is shown.
                case MENU_LIST_SHARE: {
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String text = getNowPlayingText(shareItem);
                                if (text.length() == 0) {
                                    String label = ThemeColors.getName(Audio237723.this, themeColor);
                                    text = getString(R.string.listening_to, label);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio237723.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio237723.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case MENU_LIST_PLAY: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_LIST_START: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case MENU_LIST_PAUSE: {
                    boolean currentTrack = false;
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            currentTrack = true;
                        }
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_LIST_STOP: {
                    boolean currentTrack = false;
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            currentTrack = true;
                        }
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the service's current row this seeks to 0 and stores 0 for its URI in the
                // cache; for another row only the cache value is reset, and only then is the list
                // redrawn.
                case MENU_LIST_BEGINNING: {
                    if (audioService != null) {
                        boolean currentTrack = false;
                        if (playlist != null) {
                            boolean modified = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position)) {
                                currentTrack = true;
                            }
                            if (currentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                modified = true;
                                if (audioCache != null) {
                                    String uri = playlist.getUri(position);
                                    audioCache.putInt(uri, 0);
                                }
                            } else {
                                if (audioCache != null) {
                                    String uri = playlist.getUri(position);
                                    audioCache.putInt(uri, 0);
                                    modified = true;
                                }
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // With a bound cache the file is deleted directly; otherwise a DELETE intent
                // starts the cache service with the URI.
                case MENU_LIST_DELETE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCache != null) {
                                audioCache.deleteFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    } break;
                }
                // Only downloadable items that are not live streams are downloaded; without a
                // bound cache the request goes by intent with AUTOPLAY false.
                case MENU_LIST_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && item2.isDownloadable() && (! item2.type.isLiveStream())) {
                            if (audioCache != null) {
                                audioCache.download(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    } break;
                }
                // The AUTOPLAY extra is true here, and the cache receiver plays a track whose
                // broadcast carries that flag.
                case MENU_LIST_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && item2.isDownloadable() && (! item2.type.isLiveStream())) {
                            if (audioCache != null) {
                                audioCache.download(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    } break;
                }
                case MENU_LIST_CANCEL_DOWNLOAD: {
                    // A download can be cancelled only through a bound cache.
                    if ((playlist != null) && (audioCache != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCache.cancelDownload(item2.uri);
                        }
                    } break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Opens the system write-settings screen for this package. The answer comes back to
     * onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int position) {
        // The pending request is kept so onActivityResult can continue it once the settings screen
        // returns.
        pendingType = type;
        pendingItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON1: {
                            // BUTTON1 opens the settings screen for result; any other button or a
                            // cancel drops the pending request.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON2:
                        default:
                            pendingType = -1;
                            pendingItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingItem = -1;
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------

    private void updateSeekBar() {

        // The seek bar is looked up again on each call because onStop clears it, and is enabled
        // only while the service plays this list.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit as the service's getPosition.
                    seekBar.setMax(audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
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
                    // While playing, progressUpdater is posted to run in one second and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; user drags always update the time label but
                // seek only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingPlaylist()) {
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

                        }
                );
                // The buttons follow the service's own playing flag each time the seek bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and time label to the service's position once a second; it reschedules
     * itself only while playing, so pausing, stopping, losing the service or clearing seekBar in
     * onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237723 activity) {
        // Empty strings hide every optional section of the info dialog, and the title falls back
        // to the no-title message.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237723 activity) {
        // onPrepareDialog scrolls the description to trackInfoScrollY, so 0 puts it at the top.
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237723 activity) {
        // Unlike onPrepareDialog, this scrolls at once instead of posting the scroll.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
