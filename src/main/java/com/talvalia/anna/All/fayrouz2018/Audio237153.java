/*
 * Drives a playlist screen for audio tracks. The list is built directly from resource arrays or,
 * when it is expandable, obtained through the Audio237153_PlaylistManager service; it is shown in
 * a RecyclerView and handed to a bound AudioService for playback. onStart binds the audio service,
 * and in podcast mode also AudioCacheService, then registers the broadcast receivers; onStop
 * undoes all of this. The receivers turn service broadcasts into updates of the seek bar, title
 * text, play/pause buttons and list rows, sharing the fields playlist, audioService and
 * audioCacheService with the rest of the class. Long-pressing a row opens actions that set a track
 * as a ring, notification or alarm sound after a two-step permission flow, share it, manage its
 * cached copy, or show a track-info dialog filled by background tasks.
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
 * The activity serves as its own click listener, item-click listener and context-menu listener.
 * refreshList passes it to PlaylistAdapter in those roles, so taps on a row reach onItemClick and
 * long presses reach onCreateContextMenu.
 */
public class Audio237153 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Background pass over the playlist that reconciles each cache entry with the files on disk
     * and with what the player is doing. It reads the activity's fields from the worker thread and
     * returns whether it changed any entry, so the list is redrawn only when a pass actually
     * altered something.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(), because doInBackground dereferences it without a
         * check. AudioCacheServiceReceiver sets it right after constructing the task.
         */
        Audio237153 activity;

        /**
         * A cancelled AsyncTask gets this callback instead of onPostExecute, so a pass cancelled
         * by onStop never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The pass has two modes. With an AudioService bound, it also rewrites the PLAYING,
         * STREAMING and PAUSED marks to match the service. Without one, it only clears downloaded
         * flags whose files are gone. Neither mode touches the UI.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Set by every write to the cache service and returned as the task result, so
            // onPostExecute can skip the redraw when nothing changed.
            boolean didSomething = false;
            // Without a list or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both settings are read once per pass, so a change made while the loop runs only
                // takes effect on the next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueTracks = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {   // is correct playlist loaded in service?
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's item. The checks below also test
                    // correctPlaylist, so in that case no row is marked as playing.
                    boolean correctPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = correctPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Checking isCancelled between items lets the cancel(true) in onStop end a
                    // long pass early rather than finishing the whole list.
                    for (int i = 0; i < n && ! isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Only entries the cache already knows are checked for stale downloads
                            // and play marks. The playing-item block further down runs even when
                            // this test fails.
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clears a downloaded flag when caching is off or the file has
                                // vanished. For example, downloaded=true with cacheEnabled=false
                                // leads to putBoolean(uri, false). Because of short-circuiting,
                                // cachedFileExists is only called when caching is enabled.
                                if (cacheItem.downloaded && ! (cacheEnabled && activity.cachedFileExists(uri)))
                                {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    didSomething = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download only picks up entries already in the QUEUED state.
                                // The two false flags match the Cache Track menu action, unlike
                                // Download Track, which passes true as the third argument.
                                if (queueTracks && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on a row the service is not
                                    // currently playing, or on any row when the service plays
                                    // another list, is turned into STOPPED.
                                    if (!correctPlaylist || !isPlayingItem)
                                    {
                                        activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache contained the uri, so the playing
                            // row is always written with the service's current state.
                            if (correctPlaylist && isPlayingItem)
                            {   // correct playlist loaded
                                // isPlaying is tested before isPaused. A service that is neither,
                                // such as a stopped one, leaves the entry as the earlier steps set
                                // it. For example, a paused service gives this row PAUSED.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        didSomething = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        didSomething = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded flags are checked; play
                    // marks stay as stored until a pass runs with the service connected.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && ! (cacheEnabled && activity.cachedFileExists(uri)))
                            {
                                activity.audioCacheService.putBoolean(uri, false);
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask type passes Objects; onPostExecute casts it back to
            // Boolean.
            return new Boolean(didSomething);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the UI thread. The pass does not record which rows changed, so
            // notifyDataSetChanged redraws them all.
            Boolean didSomething = (Boolean)obj;
            if (! isCancelled() && didSomething && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for one item. For title "Song", artist "A" and year "1999" the core
     * becomes "Song (A, 1999)". A remote item then gets a space and its uri appended. An item with
     * an empty title uses its uri instead, and a null item gives an empty core.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and their order is fixed as artist, album, year, joined by ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Only items with a title reach this point, so an untitled remote item shows its
                // uri once, as the title, and does not get it appended a second time.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    title = item.uri;
                else
                    title = "";
            }
        }
        // The text is always wrapped in the listening_to format, even when it is empty, so callers
        // receive the formatted resource string rather than an empty one.
        return getString(R.string.listening_to, title);
    }

    /**
     * Registered only in podcast mode by onStart. LOADED starts a reconciliation pass and ERROR
     * shows a toast. Any other action that carries a true AUTOPLAY extra plays the track whose uri
     * is in FROM_URI. Every action, ERROR included, then hands the cache to the adapter.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
            {
                // The loaded entries are brought in line with the files and the player.
                cacheUpdateTask = new CacheUpdateTask();
                // Only the latest task is kept in cacheUpdateTask, and that is the one onStop
                // cancels.
                cacheUpdateTask.activity = Audio237153.this;
                cacheUpdateTask.execute();
            }
            else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
            {
                // showToast ignores a null or empty message, so an ERROR broadcast without text
                // shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            }
            else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
            {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Calling setCache on every broadcast makes the rows re-read their entry states after
            // each cache event.
            if (adapter != null)
                adapter.setCache(audioCacheService);
        }
    }

    /**
     * Maps AudioService broadcasts onto the music controls. State changes switch buttons, blinking
     * and the seek bar. Position broadcasts move the bar and the time text. Text broadcasts set
     * the title, and errors show their message in the title area.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String str = null;

            // All broadcasts are ignored while the service is playing another list, or when no
            // service or list is present, so these controls only follow this screen's own list.
            if (! isPlayingThisPlaylist())
                return;

            if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
            {
                str = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState, so the service must send the exact enum name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);

                switch (state)
                {
                    // The title is refreshed before playback starts, and the bar and the time are
                    // zeroed so the previous track's position is not shown during preparation.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // reset trackbar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared unless it already shows the no_track text, so a stopped
                    // player keeps that placeholder instead of going blank.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updateSeekBar re-reads the duration and restarts the once-a-second position
                    // updates, which stop whenever playback is not running.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused player shows the play button and starts blinking the current time
                    // until a Preparing, Stopped or Playing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows reflect the playback state, so every state change redraws them all.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra moves the bar to 0. The same value drives both the bar and
                    // the time text, keeping the two in step.
                    int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Resolves the text in three steps. An empty or missing text becomes no_track. A
                // real text arriving while the service is Stopped and the title is not already
                // no_track becomes blank. Any other text is shown as sent.
                str = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                if ((str == null) || (str.length() == 0))
                    str = getString(R.string.no_track);
                else
                {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && ! statusText.equals(getString(R.string.no_track)))
                    {
                        str = "";
                    }
                }
                setTrackTitle(str);
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
            {
                // An ERROR without a message leaves the title unchanged.
                str = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                if (str != null)
                {
                    setTrackTitle(str);
                }
            }
        }
    }

    /**
     * Receives the results of the playlist manager service. A loaded or expanded list replaces the
     * shown one and is handed to the player. A list that was not loaded triggers an expansion, and
     * an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String str = null;

            if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist = null;
                // Unlike the isPlayingThisPlaylist() method, this local flag counts a service that
                // holds no list yet as playing this one, so the new list is handed to it. It is
                // computed against the list shown before the swap.
                boolean isPlayingThisPlaylist = true;
                if (audioService == null)
                    isPlayingThisPlaylist = false;
                else
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && ! currentPlaylist.isSameAs(playlist))
                        isPlayingThisPlaylist = false;
                }

                // The modes come from the preferences and overwrite whatever modes the loaded list
                // carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The list is passed through a static field of the manager rather than through the
                // intent. A null means there is nothing new, and the screen keeps its current
                // list.
                newPlaylist = Audio237153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // applyPlaylist runs before refreshList so the current index and playback
                    // state it copies from the service are already set when the rows are drawn.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch writes the list back. The expanded branch does not,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // A service that held this list, or no list, now plays the new instance
                        // from the start index.
                        audioService.startIndex = 0;  // start from start
                    }
                    updateSeekBar();
                    // Here the method, not the local flag, is called. It requires the service to
                    // hold a list equal to this one, so only a paused playback of this list
                    // resumes the blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no stored list is usable, the list is rebuilt from its sources; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Does the same swap as the loaded branch but skips the save and the blink check,
                // and always ends the refresh progress.
                Playlist newPlaylist = null;
                boolean isPlayingThisPlaylist = true;
                if (audioService == null)
                    isPlayingThisPlaylist = false;
                else
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && ! currentPlaylist.isSameAs(playlist))
                        isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                newPlaylist = Audio237153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;  // start from start
                    }
                }
                // Runs even when no new list arrived, so the progress started by expandPlaylist
                // always ends here.
                hideRefreshAction();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.ERROR".equals(action))
            {
                str = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (str != null)
                {
                    // valueOf throws for a STATUS that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the screen, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status)
                    {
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
     * Receives the results of the service that sets sounds. Neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set in onCreate, which requires R.id.recycler to exist; many methods dereference it without
     * a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * -1 means not resolved yet. onCreate fills it once from ThemeColors.getDefault, and the share
     * fallbacks pass it to ThemeColors.getName.
     */
    int defaultColor = -1;
    private int toolbarColor;

    // controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * -1 means no request is pending. This field holds the request code 1, 2 or 3 for ringtone,
     * notification or alarm. It survives the trip to the system write-settings screen so
     * onActivityResult can resume the request.
     */
    private int pendingWriteRequestCode = -1;
    /**
     * Holds the index of the track the pending request refers to, not a sound type.
     * requestSettingsPermission and requestStoragePermission store the index here.
     */
    private int pendingRequestType = -1;

    /**
     * Re-read in every onStart. Only PODCAST binds the cache service and registers its receiver.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the shown one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * applyThemeColors, called at the end of onCreate, overwrites themeColor when it is given a
     * colour or when the toolbar theme resolves.
     */
    private int themeColor = -536870913;
    /**
     * Always reassigned by applyThemeColors, first to themeColor and then to the theme's secondary
     * text colour when that resolves.
     */
    private int accentColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect. It guards unbindService in
     * onStop and the bind in playTrackAt.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop. Together with serviceBound it keeps
     * onStart from binding a second time while a bind is pending.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showAudioNotificationAction = true;
    private boolean showShareAction = true;
    /**
     * The last title passed to setTrackTitle, kept even when no view shows it. It is saved in the
     * instance state and compared with the no_track text.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; stopBlinking makes the time view visible no matter what this
     * holds.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Track-info callbacks post their dialog work
     * through it so the work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Keeps the service's binder reference, then sorts out which list plays. A service with no
        // list is given this one without autoplay. A service already holding an equal list makes
        // this screen adopt the service's instance. A service holding another list is left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder is cast to ServiceBinder and the reference is read without a null check.
            // The code below relies on it being set.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // update seekBar; maybe start updating progress bar
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {   // service is in pre-initialized state
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist))
                {
                    // Adopting the service's instance keeps the index and playback state the rows
                    // show identical to what the player uses.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;  // start from start
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // refreshPending asks for the first track to start once a service is available; it
                // is cleared so this happens only once.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, which take priority over the
            // service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // After this, the Download, Cache, Cancel, Reset and Delete actions call the service
            // directly instead of sending intents.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // Starts loading the stored cache entries. The cache service's LOADED broadcast is
            // what starts CacheUpdateTask.
            audioCacheService.queueLoad("Audio237153_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioCacheService keeps its last reference; only the bound flag and cacheItemHolder
            // are reset.
            cacheServiceBound = false;
            cacheItemHolder = null;
        }
    };

    private Cache cacheItemHolder;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheUpdateTask cacheUpdateTask;

    // toggles the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Applies the current flag and then flips it, so successive ticks alternate between
            // visible and invisible. BlinkTimer decides how often this runs.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio237153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only when the navigation helper finds it for the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        // A running track-info task is cancelled with interruption and its item dropped, and the
        // blink timer is stopped so its runnable no longer touches the time view.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkHandler != null)
        {
            blinkHandler.stop();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Non-expandable lists are built in onCreate and need nothing here. An expandable list
        // reacts to the manager's stored status: EXPANDED expands again, and SAVED reloads the
        // stored copy if it is at most a day old.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio237153_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved when stopping unless the manager is still saving or expanding, which
        // avoids starting a second write while another is in progress.
        if (playlistExpandable)
        {
            if (! Audio237153_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // A reconciliation pass must not write entries after the cache service is unbound just
        // below, so it is cancelled first.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Each unbind and unregister is guarded and its reference cleared, so onStart can register
        // fresh receivers and bind again when the screen returns.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both views are looked up again lazily by setTrackTitle and updateSeekBar.
        // currentTimeView and totalTimeView keep their references.
        trackTitleView = null;
        seekBar = null;

        // Also resets progressOnReady, so a refresh still running when the screen left does not
        // restart the progress through onCreateOptionsMenu.
        hideRefreshAction();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read first because the podcast branch below depends on it.
        podcastMode = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding)
        {   // bind to AudioService
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, the same type the play
            // button sends.
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // The podcast player keeps remote tracks in the download cache.
        if (podcastMode == PlayerType.PODCAST)
        {
            if (! cacheServiceBound)
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

            if (audioCacheServiceReceiver == null)
            {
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

        // The service is usually not connected yet, so this mostly disables the bar;
        // onServiceConnected calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and the list's playback state at every pause, so refreshList
        // can restore the scroll position later.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wires the music controls and the list, restores the track-info and refresh state, then
        // gets the playlist. It asks the manager to load an expandable list, builds a fixed list
        // directly from resource arrays, or, while the manager is busy, waits for its broadcast.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio237153_activity_title);

        boolean restoringTrackInfo = false;

        // using a ViewStub takes care of rotating the UI when the music controls
        // are included
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated root keep the id set in its own
            // layout. That id is the one onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held and given this activity as its click
        // listener; a layout without a button simply skips it.
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (null != button)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which lets it skip relayouts on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = ThemeColors.getDefault(this);

        // The same keys are written by onSaveInstanceState. restoringTrackInfo becomes true when a
        // dialog was showing or a fetch was under way, and this changes the cache age used below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any autoplay request from an earlier instance is dropped.
        refreshPending = false;

        // While the manager is idle, expandability is decided afresh from the track types and
        // files arrays.
        if (! Audio237153_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237153_track_types, R.array.Audio237153_track_files);
            if (playlistExpandable)
            {   // request playlist be reloaded
                // use cached playlist if only 1 day old
                needRefreshAction = true;
                // A fresh start accepts a stored list up to 86400000 ms old. While the track-info
                // dialog is showing or being restored, a limit of 0 ms is passed instead.
                long maxAge = (! showingTrackInfo && ! restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed list is built synchronously from the resource arrays with the stored
                // modes and shown at once; no manager round trip is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio237153/playlist_719654_605300_237153";
                expander = expander.withResources(this, R.array.Audio237153_track_files, R.array.Audio237153_track_titles,
                        R.array.Audio237153_track_descriptions, R.array.Audio237153_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // With saved state the flags were already restored above; only a fresh start has to
            // compute them. The list itself will arrive through the manager's broadcast.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio237153_track_types, R.array.Audio237153_track_files);
            }
            if (Audio237153_PlaylistManager.isExpanding(this))
            {   // start progress
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 tells applyThemeColors to take the text colour from the toolbar theme;
        // onToolbarSwatchReady later reapplies with a real colour.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        // The item is written only while a fetch is pending; onCreate reads a missing key as null.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read while the dialog's view exists, so it is captured
        // here and restored by onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is restored first in onCreate, so the title reappears before any service
        // broadcast arrives.
        savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is always placed on the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable lists. Keeping its reference lets
        // showRefreshAction act on it, and a progress requested before the menu existed is started
        // now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row fits fully, for example when a single row is taller than the
            // list, so the start of the list is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)    // nothing can be completely visible
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name and the current track as an
                        // index, and both are written with a synchronous commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code requestSettingsPermission uses for the system write-settings
            // screen. If settings can now be written, the stored request continues with the
            // storage step; otherwise it is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingWriteRequestCode != -1) && (pendingRequestType != -1))
                        requestStoragePermission(pendingWriteRequestCode, pendingRequestType);
                }
                else
                {
                    pendingWriteRequestCode = -1;
                    pendingRequestType = -1;
                }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Selects a track and starts it. The list's index is set first, then the row's item is fetched
     * from the adapter. Only when both an item and a service exist is the service given the list
     * and sent the play action with TRACK_INDEX. Otherwise only the index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // get selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = adapter.getItem(index);
        if (selectedItem != null && audioService != null)
        {   // start/pause/resume service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action and the class both come from the service instance, so the intent
            // targets whichever service is bound.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again instead of writing
            // to an old one.
            trackTitleView = null;  // it will be re-fetched, be sure that it is the correct view
            // start updating progress bar
            if (! serviceBound)
            {
                serviceBinding = true;
                // When not yet bound, the same play intent is used for the bind, and
                // onServiceConnected will update the seek bar.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    // ==========================================================================
    // implement interfaces
    // ==========================================================================
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;

            int id = v.getId();
            // Play sends the list's current index, or 0 without a list, together with player type
            // 0, matching the bind intent from onStart.
            if (id == R.id.play)
            {   // start/pause/resume service
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next)
            {
                // When the service plays this list, skip and rewind go to the service. Otherwise
                // only the shown index moves and the rows are redrawn; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {   // just change track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {   // just change track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle is based on the stored mode: SEQUENTIAL switches to SHUFFLE, and any
                // other value switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // toggle shuffle mode
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // that names the new mode.
                switch (repeat)
                {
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

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        // The same preferences file stores both modes; setRepeatMode and setPlaylistMode write the
        // keys read here.
        SharedPreferences audioPrefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (null != audioPrefs)
        {
            String repeatStr = audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that is not a RepeatMode. The fallback chain below
            // applies only when no preferences object is returned.
            repeat = Playlist.RepeatMode.valueOf(repeatStr);
        }
        if (null == repeat)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
    {
        // The mode is applied to the service, the shown list, the indicator and the preferences,
        // in that order, so every place that reads it agrees.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIndicator(repeat);
        SharedPreferences audioPrefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (null != audioPrefs)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (null != editor)
            {
                // commit writes synchronously, so an immediate getRepeatMode already sees the new
                // value.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (null != audioPrefs)
        {
            String playlistMode = audioPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a ShuffleMode; a missing key gives
            // SEQUENTIAL.
            shuffle = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (null == shuffle)
        {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }


    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toastText)
    {
        // Switching to SHUFFLE reshuffles the shown list each time; switching to SEQUENTIAL only
        // changes the mode field.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's list isSameAs the shown one, only the shown list is shuffled,
                // so one logical list is not shuffled twice.
                boolean isCurrentPlaylist = (playlist != null) && currentPlaylist.isSameAs(playlist);
                if (! isCurrentPlaylist)
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences audioPrefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (null != audioPrefs)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (null != editor)
            {
                // Stored by name under PLAYLIST_MODE, which getShuffleMode and
                // onPrepareOptionsMenu read back.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------

    private void applyPlaylist(Playlist newPlaylist)
    {
        // Hands a new list to the service while keeping the track that is playing. If the
        // service's list does not match the shown one, only a list equal to the new one is
        // touched. The playing track is then found in the new list and made its current index.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.prepare();
            // Compared with the playlist field, not newPlaylist. The receivers assign the field to
            // the new list just before calling this.
            if (! currentPlaylist.matches(playlist))
            {
                if (! currentPlaylist.isSameAs(newPlaylist))
                    // not the standard audio playlist
                    return;
                // is currently playing track still the current track?
                int itemIndex = currentPlaylist.getCurrentIndex();
                // An index of -1, or a current item that differs from the service's item, means
                // the index cannot be trusted. The service's item is then searched by identity and
                // then by uri. For example, a track at index 3 of the old list that now sits at 5
                // yields setCurrentIndex(5).
                if (itemIndex == -1 || ! AudioItem.areSame(currentPlaylist.getItem(itemIndex), audioService.getCurrentItem()))
                {   // try to find what is now current track in new list
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack == null)
                        itemIndex = -1;
                    else
                    {
                        itemIndex = newPlaylist.indexOf(currentTrack);
                        if (itemIndex == -1)
                            itemIndex = newPlaylist.indexOfUri(currentTrack.uri);
                    }
                }
                // isValidIndex keeps -1 from being set when the track is not in the new list, so
                // the new list keeps its own index.
                if (newPlaylist.isValidIndex(itemIndex))
                    newPlaylist.setCurrentIndex(itemIndex);
            }
            // The list receives the service's playback state so rows and savePreferences report
            // what the player is really doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;  // start from start
    }

    // ==========================================================================
    // metadata
    // ==========================================================================
    private boolean needRefreshAction;
    /**
     * True when the resource track types and files make the list expandable. It decides between
     * the manager and direct building and is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Records that showRefreshAction ran before the menu existed; onCreateOptionsMenu then starts
     * the progress and clears it.
     */
    private boolean progressOnReady;
    /**
     * Null when the menu has no refresh item or has not been created yet; showRefreshAction and
     * hideRefreshAction skip the item then.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    protected boolean retainingInstance;
    /**
     * Asks for the first track to start once a list and a service are present; onCreate clears it,
     * and refreshList and onServiceConnected clear it after acting.
     */
    private boolean refreshPending;

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio237153_PlaylistManager.class);

        // The seed list carries only the id, the modes and the owner class, without resource
        // arrays. It is stored in the manager before the service starts, and the array ids go
        // along in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio237153/playlist_719654_605300_237153";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio237153_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237153_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237153_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237153_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237153_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237153_playlist.json");
        // Asks the manager to save the expanded list to the same file loadPlaylist reads, which is
        // why the expanded branch of the receiver does not save it.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.LOAD",
                null, this, Audio237153_PlaylistManager.class);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237153_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver either
        // shows the list or falls back to expandPlaylist.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.SAVE",
                null, this, Audio237153_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237153_playlist.json");
        // The list is handed over through the manager's static field, the same channel
        // getCurrentPlaylist reads after a load.
        Audio237153_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId())
        {
            // The share text comes from the first source available. First the service's
            // now-playing text, with the uri added for a remote item, when the service has a
            // track. Then the list's current item through buildNowPlayingText. Finally a message
            // naming the default colour.
            case R.id.share:
                {
                    String message = "";

                    if ((audioService != null) && audioService.hasTrack())
                    {   // is a track playing?
                        String title = audioService.getNowPlayingText();
                        // The no_track placeholder is not treated as a title, so a stopped player
                        // does not share it.
                        if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, title);
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null)
                        {
                            if (item2.isRemote())
                            {
                                if (message.length() > 0)
                                    message += " ";
                                message += item2.uri;
                            }
                        }
                    }
                    else if (playlist != null)
                    {
                        int track = playlist.getCurrentIndex();
                        // -1 means the list has no current track and the message stays empty,
                        // which leads to the fallback below.
                        if (track != -1)
                            message = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    // An empty message falls back to the label returned by ThemeColors.getName.
                    if (message.length() == 0)
                        message = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));

                    // The chooser intent is only built here; it is started after the switch, once
                    // handled is known.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it when the expanded list arrives.
                savePreferences();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Neither shuffle item sets handled, so the item is also passed on to the
                // superclass.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items only act, and only count as handled, when a list exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (intent != null)
            startActivity(intent);

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist()
    {
        // False when the service or the list is missing or when the service holds another list.
        // The seek bar, play/pause buttons, next/prev and broadcast filtering all depend on it.
        boolean isCurrent = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return isCurrent;
    }

    private void showRefreshAction()
    {
        // Without a menu item the request is remembered in progressOnReady, and
        // onCreateOptionsMenu starts the progress once the item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
            progressOnReady = false;
        }
        else
            progressOnReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Cleared in both cases, so a later menu creation does not restart the progress.
        progressOnReady = false;
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so the title survives into the instance state even while
        // the view is missing.
        statusText = title;
        // The view is looked up lazily, because onStop and playTrackAt clear the reference.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    private void stopBlinking()
    {
        // Nothing happens while the time view is missing; otherwise the timer stops and the view
        // is left visible, whatever phase the blink was in.
        if ((blinkHandler != null) && (currentTimeView != null))
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // Resets both the bar and the time text, the same pair the Preparing state zeroes.
        setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String uri)
    {
        // An empty or null uri, or no bound cache service, counts as no file. The path is the
        // string the cache stores for that uri.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getString(uri)).exists();
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is disabled unless the service plays this list, so drags cannot seek a track
            // from another list.
            if ((audioService == null) || ! isPlayingThisPlaylist())
                seekBar.setEnabled(false);
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the duration, so progress and duration share one unit
                    // and a position maps straight onto the bar.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    // -1 means the service has no position, so the bar and the time show the
                    // start.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormatter.format(total));
                    else
                        setTotalTimeText("0:00");

                    // While playing, the once-a-second updater is scheduled; it keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser)
                    {
                        // fromUser is false for programmatic setProgress calls, so only real drags
                        // seek. The time text follows the drag even when this list is not the one
                        // playing.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar2) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar2) {}
                };
                seekBar.setOnSeekBarChangeListener(changeListener);
                // The buttons are set from the service directly each time the bar is set up, so
                // they match after a reconnect or a rotation.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run reads the position once; it is posted again only while the service is still
            // playing, so a pause or stop ends the chain.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows the current list. The adapter is created on the first call and only given the new list
     * afterwards. The saved scroll position is then restored, and a pending autoplay starts the
     * first track.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio237153));
                // The rows show the cache entries' states, also when the cache was loaded first.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // The position stored by savePreferences; 0 on first use.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or is paused on another list,
                // so a paused track of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistInService))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE tints the icon with the theme colour; SEQUENTIAL and any other mode reset
            // the icon and tint it with the accent colour.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            // OFF and unknown modes use the plain icon in the accent colour, ONE_TRACK uses the
            // repeat-one icon in the theme colour, and ALL_TRACKS uses the plain icon in the theme
            // colour.
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a track as a system sound once storage permission is held. It needs mounted external
     * storage, refuses live streams, and refuses ringtones on a device without telephony.
     * Otherwise it passes the item, its folder and the type to SetRingtoneService, whose results
     * arrive at SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                // An invalid index leaves audioItem null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && (type == 1))
                    {
                        Toast.makeText(this,  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to their names and throws for any other value.
     * requestStoragePermission and onRequestPermissionsResult translate request code 3 into type
     * 4.
     */
    private String getSoundTypeName(int type)
    {
        String name = null;

        switch (type)
        {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    // ==========================================================================
    // toolbar
    // ==========================================================================
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no background colour; the controls keep their background, but the text colour
        // is still applied.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout bg = (LinearLayout) findViewById(R.id.music_controls);
            if (bg != null)
                bg.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Colours the music controls. -1 takes the text colour of the toolbar theme; any other value
     * is used as is. The accent used for the shuffle and repeat indicators is the theme's
     * secondary text colour derived from that colour, or the same colour when the theme does not
     * resolve.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        }
        else
            themeColor = color;
        // The accent starts equal to the theme colour so it has a value even when the toolbar
        // theme id is 0.
        accentColor = themeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(themeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        // The indicators get the accent here, but updateShuffleIndicator and updateRepeatIndicator
        // recolour them by mode the next time they run.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(themeColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Exactly one radio item is checked from the stored mode: SEQUENTIAL checks off,
                // and any other mode checks on.
                int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem i = submenu.findItem(id);
                if (i != null)
                {
                    i.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // ONE_TRACK and ALL_TRACKS check their own items; OFF and any unknown mode check
                // off.
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem i = submenu.findItem(id);
                if (i != null)
                {
                    i.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present, so only a reported
        // PHONE_TYPE_NONE disables the ringtone option.
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 apps need no special permission to write system settings, so the check
        // passes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices, such as a row whose position is no longer valid, are ignored.
        if (index >= 0)
        {
            playTrackAt(index);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    private void showToast(String s)
    {
        if ((s != null) && (s.length() > 0))
        {
            // The toast is created once with empty text and reused; setText then swaps the message
            // of the shown toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Each menu item encodes its action in the group id and the track in the item id;
     * onContextItemSelected reads both back. The track-info item is added only when the row has an
     * item, and the ringtone item only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem info = playlist.getItem(index);
            if (info != null)
            {
                menu.setHeaderTitle(info.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneAction && hasTelephony())
            {   // in telephone mode
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showAudioNotificationAction)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id is the track index set in onCreateContextMenu, not a resource id.
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Each sound action first needs permission to write settings, which applies on API
                // 23 and later; with it, the storage check follows directly, otherwise the user is
                // asked to allow setting changes. Group 3 maps to request code 3, which ends as
                // sound type 4.
                case 1: // Ringtone
                    if (showRingtoneAction)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    handled = true;
                    break;
                case 2: // Notification
                    if (showNotificationAction)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    handled = true;
                    break;
                case 3: // Alarm
                    if (showAlarmAction)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    handled = true;
                    break;
                // Shares one row. The text comes from buildNowPlayingText and is replaced by the
                // default-colour message if empty.
                case 4: // Share
                    if (showAudioNotificationAction)
                    {   // get selected item
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem info = playlist.getItem(index);
                            if (info != null)
                            {
                                String message = buildNowPlayingText(info);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                case 6: //  Track Info
                    if (playlist != null)
                    {   // get selected item
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            item2.type.isLiveStream();
                            // showDialog(3) shows the progress dialog, and onPrepareDialog then
                            // calls onDetermineNextState, which reads this field to start the
                            // fetch.
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11: //  Download Track
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            // Only downloadable, non-live items are fetched. With the cache
                            // service bound the third argument is true; otherwise the DOWNLOAD
                            // intent asks for AUTOPLAY, which makes AudioCacheServiceReceiver play
                            // the track when its broadcast carries that extra.
                            if (item2.isDownloadable() && ! item2.type.isLiveStream())
                            {
                                if ((audioCacheService != null))
                                {
                                    audioCacheService.download(item2.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12: //  Cache Track
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            // Same as Download Track but without playing afterwards: the third
                            // argument is false, and so is the AUTOPLAY extra.
                            if (item2.isDownloadable() && ! item2.type.isLiveStream())
                            {
                                if ((audioCacheService != null))
                                {
                                    audioCacheService.download(item2.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // Cancel download or caching
                {
                    // Cancelling needs a bound cache service; without one the item is only marked
                    // handled.
                    if (playlist != null && (audioCacheService != null))
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                            audioCacheService.cancelDownload(item2.uri);
                    }
                    handled = true;
                    break;
                }
                case 14: // Play
                {
                    // Play and Queue both start the track immediately through playTrackAt.
                    playTrackAt(index);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: //  Queue Track for Play
                {
                    playTrackAt(index);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 16: // Pause
                {
                    if (audioService != null && playlist != null)
                    {   // get selected item
                        // Pause and stop act only on the row that is the current track of the list
                        // the service is playing; long-pressing any other row does nothing.
                        boolean correctList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (correctList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: // Stop
                {
                    if (audioService != null && playlist != null)
                    {   // get selected item
                        boolean correctList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (correctList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 18: // Reset
                {
                    boolean refreshNeeded = false;
                    if (audioService != null && playlist != null)
                    {   // get selected item
                        // For the playing row the player seeks to 0 and the stored position is
                        // reset to 0. For any other row only the stored position is reset, which
                        // needs a bound cache service. The rows are redrawn when something
                        // changed.
                        boolean correctList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (correctList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if ((audioCacheService != null))
                            {
                                String uri = playlist.getUri(index);
                                audioCacheService.putInt(uri, 0);
                            }
                            refreshNeeded = true;
                        }
                        else
                        {
                            if ((audioCacheService != null))
                            {
                                String uri = playlist.getUri(index);
                                audioCacheService.putInt(uri, 0);
                                refreshNeeded = true;
                            }
                        }
                        if (refreshNeeded)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: // Delete cached file
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent starts the service with the uri.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(item2.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 a progress popup while the info is
     * fetched. Cancelling the popup cancels the task and removes the dialog, so the next
     * showDialog(3) creates it again and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog popup;

        switch (id)
        {
            case 2: // show metadata
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog by button clears showingTrackInfo, so later
                                // saves no longer record it as showing.
                                showingTrackInfo = false;
                            }
                        })
                    .a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .b();
                break;
            case 3: //  get metadata
                popup = new ProgressDialog(this);
                dialog = popup;
                popup.setMessage(getString(R.string.getting_track_info));
                popup.setIndeterminate(true);
                // cancel fetching metadata
                popup.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Everything is cleared only when a task is running; a popup cancelled
                        // without a task stays as a managed dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio237153.this.removeDialog(3);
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
     * Runs each time a managed dialog is shown. For 2 it fills every section from the trackInfo
     * fields and hides a section's heading, line and text when its value is empty. For 3 it starts
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // populate dialog with trackinfo
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                // show artist info in view
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // show album info in view
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // show year info in view
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // show shoutcast info in view
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // show track description in view
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the view has been laid out;
                            // scrolling earlier would have no content height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {   // start reading the track info
            // Because onPrepareDialog runs on every showDialog(3), each showing of the popup
            // starts a fetch for trackInfoItem.
            onDetermineNextState(dialog);
        }
    }

    private void onDetermineNextState(Dialog dialog)
    {
        // Chooses how to get the info. A live stream fetches HTML metadata only when its url
        // differs from the last failed one and otherwise shows empty info at once; a file is read
        // locally. Without an item the popup is removed.
        AudioItem item = trackInfoItem;
        if (item != null)
        {
            if (item.type.isLiveStream())
            {
                if (hasHtmlChanged(item.uri))
                    onFetchTrackHtml(item);
                else
                    showTrackInfoDialog(item, TrackInfo2.empty());
            }
            else
            {
                onReadFileInfo(item);
            }
        }
        else if (handler != null)
        {
            // Posted, so the removal runs after the current onPrepareDialog call has returned.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                }
            });
        }
    }

    private Loadable trackInfoTask;
    private AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * volatile, so a value written on another thread is seen when hasHtmlChanged reads it on the
     * UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Reads tag info from a track. Assets are opened from the APK, prefixed with the list's
     * folder; other uris go to FileInfoTask. The listener receives the result and, when an asset
     * cannot be opened, an empty info dialog is shown.
     */
    private void onReadFileInfo(final AudioItem item)
    {
        trackInfoItem = item;
        TrackInfoListener listener = new Audio237153$17(this, item);
        if (item.isAsset())
        {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            trackInfoTask = task;
            try
            {
                String path = item.uri;
                String dir = playlist != null ? playlist.folder : null;
                // For example, folder "music" and uri "a.mp3" give the asset path "music/a.mp3";
                // an empty or null folder leaves the uri unchanged.
                if ((dir != null) && ! "".equals(dir))
                {
                    path = dir + "/" + path;
                }
                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Clearing the task and item before posting keeps onDestroy and the popup's cancel
                // listener from acting on a task that never started.
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    });
                }
            }
        }
        else
        {
            FileInfoTask task = new FileInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] {item.uri});
        }
    }

    private boolean hasHtmlChanged(String url)
    {   // check to see if html has changed since last try
        // A null url counts as unchanged, so a live stream without a uri shows empty info instead
        // of fetching.
        return (url != null) && ! url.equals(lastBadHtml);
    }

    /**
     * Can be called from a task's callback: the task references are cleared at once, and the
     * dialog work is posted to the handler's thread. There the popup is removed, the fields are
     * filled, and dialog 2 is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // Real stream info puts the song under the item title with a blank line
                    // between them, for example "Radio", blank line, "Live Set". It also builds
                    // the status and listener lines. No info, or the empty instance, gives just
                    // the title and no stream text.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = ((trackInfo.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; the saved offset only applies to a dialog
                    // restored after a rotation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio237153.this.showDialog(2);
                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    private void onFetchTrackHtml(final AudioItem item)
    {
        // Stored so onDestroy and the popup's cancel listener can drop it while the fetch runs.
        trackInfoItem = item;
        // execute AsyncTask in separate thread in anticipation of network connection
        MetadataFetchTask task = new MetadataFetchTask(new Audio237153$16(this, item));
        trackInfoTask = task;
        task.execute(new String[] { item.uri });
    }

    /**
     * Asks the user to allow this app to change system settings. Yes opens the system screen for
     * this package with request code 50, and onActivityResult resumes the stored request. No or
     * cancel clears the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int index)
    {
        pendingWriteRequestCode = requestCode;
        pendingRequestType = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                            startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // No
                    default:
                        pendingWriteRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingWriteRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Sets the sound directly once storage permission is held. Without it, the user either sees an
     * explanation first or is asked straight away; the answer arrives in
     * onRequestPermissionsResult with the same request code, and the index stays pending until
     * then.
     */
    private void requestStoragePermission(final int requestCode, final int index)
    {
        pendingWriteRequestCode = requestCode;
        pendingRequestType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {   // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {   // show an explanation to the user, then request the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                // Uses the stored code, which equals requestCode unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio237153.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingWriteRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // No
                            default:
                                pendingWriteRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingWriteRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {   // no explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {   // permission has been granted
            switch (requestCode)
            {
                // Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4, the types
                // getSoundTypeName accepts.
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // Cleared after a direct grant, because no result callback will follow.
            pendingWriteRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * The granted permission leads to setAsSound with the stored track index. Whatever the
     * outcome, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {   // If request is cancelled, the result arrays are empty
                // An empty results array means the request was interrupted, which is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, 1);
                }
                break;
            }
            case 2:
            {   // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, 2);
                }
                break;
            }
            case 3:
            {   // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingWriteRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(listener)
            .b(listener)
            .a(cancelListener)
            .b()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing and only while the service holds this list; in
        // every other case the play button shows. For example, playing=true with another list
        // shown displays play.
        boolean button1IsPlay = playing && isPlayingThisPlaylist();
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
        {
            if (button1IsPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
        {
            if (button1IsPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237153 activity)
    {
        // Empty strings rather than nulls, so onPrepareDialog hides each section and shows the
        // no-title text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237153 activity)
    {
        // onPrepareDialog scrolls the description to this offset, so 0 starts a new track's info
        // at the top.
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237153 activity)
    {
        if (activity.trackInfoView != null)
        {
            // Uses the same scrollview id whose offset onSaveInstanceState stores.
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
