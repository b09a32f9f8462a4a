/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with play, pause, seek,
 * previous/next, shuffle and repeat controls, and leaves playback to a bound AudioService and, for
 * the podcast player type, downloads to a bound AudioCacheService. The playlist is either built at
 * once from resource arrays in onCreate, or loaded, expanded and saved by the
 * Audio239056_PlaylistManager service, whose broadcasts hand the result back through a static
 * getter. onStart binds the services and registers the broadcast receivers. onStop saves the
 * playlist, unbinds and unregisters, so all service state reaches the screen between those two
 * calls. Shuffle and repeat modes are kept in shared preferences and pushed to both the local and
 * the service playlist. Context-menu actions such as setting a ringtone first pass write-settings
 * and storage permission checks and then start SetRingtoneService. Track details come from
 * background tasks and are shown in a progress dialog followed by an info dialog.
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
 * The activity is its own listener: onCreate wires each control button to onClick, and
 * setupPlaylistAdapter passes the activity to the PlaylistAdapter for row clicks and row context
 * menus.
 */
public class Audio239056 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned as the expander id both in onCreate's direct build and in expandPlaylist, so either
     * path gives the playlist the same id.
     */
    private static final String PLAYLIST_ID = "Audio239056/playlist_719654_605300_239056";
    /**
     * The same file name goes with the load, save and expand requests, so an expanded and saved
     * playlist is the one a later load reads back.
     */
    private static final String PLAYLIST_FILENAME = "Audio239056_playlist.json";
    /**
     * Passed as the max age on a normal start and in onRestart when the manager reports SAVED.
     * onCreate passes 0 instead while a track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // 24 * 60 * 60 * 1000

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting" progress dialog
     * (3) is shown first and is replaced by the info dialog (2) once showTrackInfo runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * In context menu items the group id picks the action and the item id holds the playlist
     * position. onContextItemSelected switches on the group and reads the item id as the track
     * index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Used as a group id like the others, even though its name says item.
     */
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_TRACK_RESUME = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_CACHE_RELEASE = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * The codes 1 to 3 serve both as runtime permission request codes and as the pending action.
     * setAsSound maps them to ringtone, notification or alarm once permission is granted.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen. It is kept apart from 1 to 3 so
     * that onActivityResult can tell the settings return from the other codes.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of the activity shares one helper. isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set only from a toolbar swatch other than -1, and then used as the background of the
     * inflated music controls.
     */
    private int mToolbarColor;
    /**
     * -1 means not yet loaded. onCreate replaces it with ThemeColors.getDefault, and the share
     * actions pass it to ThemeColors.getName for the fallback text.
     */
    int defaultColor = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state, so after recreation
     * onCreate shows the same title before the service reconnects.
     */
    private String mStatusText;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private Playlist mPlaylist;
    private Cache mCacheLoader;
    private View mTrackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the live view,
     * onPrepareDialog and prepareTrackInfoDialog scroll back to it, and showTrackInfo resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * The six mTrackInfo fields are written by showTrackInfo, read by onPrepareDialog and
     * round-tripped through the bundle. A null or empty field hides its section of the dialog.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /**
     * The item whose details are being fetched. Non-null means the progress dialog should start or
     * continue a fetch. It is cleared by showTrackInfo, by cancelling the dialog, by a failed
     * asset open and by onDestroy.
     */
    AudioItem mGettingTrackInfo;
    /**
     * The running fetch task, cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    Loadable mCurrentTask;
    /**
     * isNewHtml compares a live stream's uri with this value, and an equal uri skips the network
     * lookup. It is kept in the bundle under "LastBad7Html", a key that differs from the field
     * name.
     */
    volatile String lastBad8Html;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager. Then the
     * playlist arrives by broadcast, is saved in onStop and is reloaded or re-expanded in
     * onRestart.
     */
    private boolean usePlaylistLoader;

    /**
     * True from showTrackInfo until the info dialog is clicked or cancelled. onCreate uses it to
     * pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Records a request to start the refresh animation that came before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the refresh item stays in the options menu. It is set only on the
     * playlist-loader path and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or adapter setup plays track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until the menu is inflated with a refresh item, and null again when the item is
     * removed. The start and stop animation methods test it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * mPendingRequestCode and mPendingItemIndex remember a ringtone, notification or alarm request
     * across the permission dialogs. -1 means nothing is pending. Every ending path resets both to
     * -1.
     */
    private int mPendingRequestCode = -1;
    private int mPendingItemIndex = -1;

    /**
     * Reread from PodcastPreferences in each onStart. Only PODCAST binds the cache service and
     * registers the cache receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
     * the last one.
     */
    private Toast mToast = null;

    /**
     * Tint colors for the controls. applyThemeColors sets both before the indicators are painted.
     */
    private int mThemeColor = -536870913;
    private int mAccentColor = -536870913;

    /**
     * serviceBinding is set before bindService so that a second onStart or playTrackAt does not
     * bind again while a connection is pending. Both flags are cleared together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null until playerConnection connects, and set back to null in onDestroy. Most methods test
     * it for null before sending intents to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Both cache fields are set only on the podcast path. cacheBound gates unbinding in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. The null test in onStart prevents a double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean ringtoneMenuEnabled      = true;
    private boolean notificationMenuEnabled  = true;
    private boolean alarmMenuEnabled         = true;
    private boolean shareMenuEnabled         = true;
    private boolean shareActionEnabled       = true;

    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so that the
     * next updateSeekBar finds them again and rewrites the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Started by the cache LOADED broadcast and cancelled in onStop, which ends its loop between
     * items.
     */
    private CacheCheckTask cacheCheckTask;
    private boolean blinkVisible = false;

    /**
     * Created while the activity is built, so its posts run on that thread's looper. showTrackInfo
     * and onPrepareDialog use it to leave the dialog callbacks before removing dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at onCreate time. The display service is read only when a
     * display is returned.
     */
    private int displayRotation = -1;

    /**
     * On connect it keeps the service, refreshes the seek bar and restarts the blink if playback
     * is paused, then reconciles the playlists. If the service has none, it is given ours without
     * autoplay. If both are the same playlist, the activity adopts the service's instance so the
     * current index and playback state match what is playing. A different service playlist is left
     * alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Any other binder type throws ClassCastException
            // here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player makes the current-time label blink. Starting it here covers an
            // activity that opens while playback is already paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            Playlist servicePlaylist;
            if (mPlaylist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as unset, like a null one.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist has not been set, so set it now.
                    audioService.setPlaylist(mPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the playlists differ, mPlaylist stays as it is.
                    // isPlayingCurrentPlaylist is then false, so the seek bar and transport
                    // buttons treat the service as idle for this screen.
                    if (mPlaylist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist.
                        mPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Show the service's playlist in the adapter.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh plays the first track only after the service exists. Without
                // the connection, playTrackAt would find audioService null and do nothing.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is known, which
            // overrides the accent tint set by applyThemeColors.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * After binding, the cache is read from its own file. The service's LOADED broadcast then
     * starts CacheCheckTask through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio239056_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            mCacheLoader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so the paused position
     * flashes. Code that stops the timer also sets the label visible, so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position >= 0) {
            // Play the selected track
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the remaining context-sensitive menu titles.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        String message;
        AudioItem audioItem;
        int groupId;
        Intent intent = null;

        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                // Only the item is recorded and the progress dialog shown. onPrepareDialog chooses
                // and starts the fetch.
                case MENU_ITEM_TRACK_INFO:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            mGettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // A sound request first needs write-settings access and then storage
                        // access. For ringtone on row 4 without write-settings access, pending
                        // becomes (1, 4) and the settings screen opens. onActivityResult then
                        // continues with handleStoragePermission(1, 4).
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);
                        } else {
                            handleWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemId);
                        } else {
                            handleWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemId);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemId);
                        } else {
                            handleWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemId);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        if (mPlaylist != null) {
                            audioItem = mPlaylist.getItem(menuItemId);
                            if (audioItem != null) {
                                // buildTrackLabel wraps the label in the listening_to string. The
                                // name from ThemeColors is the fallback only when that result is
                                // empty.
                                message = buildTrackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ThemeColors.getName(this, defaultColor));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                message = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            message = null;
                        }
                        // A null message means an error toast was already shown, so no share
                        // chooser is started.
                        if (message != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs the bound cache service. Unlike download and delete, there
                    // is no intent fallback when it is unbound.
                    if (mPlaylist != null && audioCacheService != null) {
                        audioItem = mPlaylist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_DOWNLOAD:
                    // Live streams are never queued for download. When the cache service is not
                    // bound, the app's DOWNLOAD action is sent by startService with autoplay false
                    // instead.
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    startService(new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class)
                                            .putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri)
                                            .putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false));
                                }
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_PLAY:
                    // Same as a download, but with autoplay true. When the finish broadcast
                    // carries AUTOPLAY, AudioCacheServiceReceiver plays the track from the cache.
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    startService(new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class)
                                            .putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri)
                                            .putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true));
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_PLAY:
                case MENU_GROUP_TRACK_RESUME:
                    // Play and resume both restart at the row's index by way of playTrackAt.
                    playTrackAt(menuItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_TRACK_PAUSE:
                    // Pause is sent only when the row is the current track of the playlist the
                    // service is playing. Otherwise the menu action does nothing.
                    if (audioService != null && mPlaylist != null) {
                        boolean trackIsLoaded = mPlaylist.isSameAs(audioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(menuItemId);
                        if (trackIsLoaded) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_STOP:
                    // Stop uses the same check as pause, so a row from a different playlist cannot
                    // stop unrelated playback.
                    if (audioService != null && mPlaylist != null) {
                        boolean trackIsLoaded = mPlaylist.isSameAs(audioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(menuItemId);
                        if (trackIsLoaded) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_RELEASE:
                    // Stores 0 for the track's uri in the cache service. For the loaded track it
                    // also seeks the player to the start. The rows are redrawn only when one of
                    // these writes happened.
                    boolean refreshListView = false;
                    if (audioService != null && mPlaylist != null) {
                        boolean trackIsLoaded = mPlaylist.isSameAs(audioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(menuItemId);
                        if (trackIsLoaded) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(mPlaylist.getUri(menuItemId), 0);
                            }
                            refreshListView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(mPlaylist.getUri(menuItemId), 0);
                            refreshListView = true;
                        }
                    }
                    if (refreshListView) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_DELETE:
                    // Deletes through the bound cache service or, when unbound, by the app's
                    // DELETE action with the track uri.
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(menuItemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                startService(new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri));
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239056_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        LinearLayout controlLayout;
        if (color != -1) {
            mToolbarColor = color;
            controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingItemIndex != -1) {
                    handleStoragePermission(mPendingRequestCode, mPendingItemIndex);
                }
            } else {
                // Drop the pending request when WRITE_SETTINGS permission was not granted.
                mPendingRequestCode = -1;
                mPendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                            (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode,
                // not from the playlist field.
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows its own toast.
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean starting = false;
        setToolbarTitle(R.string.Audio239056_activity_title);

        // The controls are loaded when needed.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking the stub's id.
            controlStub.setInflatedId(View.NO_ID);
            View layout = controlStub.inflate();
            // A null layout hides the stub so that it takes no space.
            if (layout == null) {
                // Make it invisible, to avoid a reLayout.
                controlStub.setVisibility(View.GONE);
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

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so adapter updates skip a relayout of the
        // list itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeColors.getDefault(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // starting is true while a track-info dialog or a pending fetch is being restored. In
            // that case the loader is asked with a max age of 0 instead of a day.
            starting = showingTrackInfo;
            lastBad8Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                starting = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            usePlaylistLoader = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // While the manager is still loading, for example across a rotation, no new request is
        // sent. The running one's broadcast delivers the playlist.
        if (!Audio239056_PlaylistManager.isLoading(this)) {
            usePlaylistLoader = Playlist.isExpandable(this,
                    R.array.Audio239056_track_types,
                    R.array.Audio239056_track_files);
            if (usePlaylistLoader) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !starting ? PLAYLIST_MAX_AGE_MILLISECS : 0);
                loadPlaylist(maxAge);
            } else {
                // The direct path builds the playlist from the four resource arrays with the
                // stored shuffle and repeat modes, then shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio239056_track_files,
                        R.array.Audio239056_track_titles,
                        R.array.Audio239056_track_descriptions,
                        R.array.Audio239056_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                mPlaylist = trackExpander.build();
                setupPlaylistAdapter();
            }
        } else {
            // On recreation the restored usePlaylistLoader and needRefreshAction are kept. Only a
            // fresh start asks Playlist.isExpandable again.
            if (savedInstanceState == null) {
                usePlaylistLoader = Playlist.isExpandable(this,
                        R.array.Audio239056_track_types,
                        R.array.Audio239056_track_files);
                needRefreshAction = usePlaylistLoader;
            }
            // An expansion already running restarts the refresh spinner, or defers it until the
            // menu exists.
            if (Audio239056_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a().a(mTrackInfoView)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog, so the next request
                // creates a fresh one. Without a running task, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mCurrentTask != null) {
                            mCurrentTask.cancel(true);
                            mCurrentTask = null;
                            mGettingTrackInfo = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            // Show the Share action in the toolbar.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
        mGettingTrackInfo = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // setupPlaylistAdapter can scroll back to it when the EXPANDED broadcast arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This entry only shows a toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text, unless it equals
                // no_track, and adds the uri of a remote item. Without a loaded service track it
                // uses the label of the local current item. If all of these are empty, it falls
                // back to the name from ThemeColors.
                String subjectMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String podcastTitle = audioService.getNowPlayingText();
                    if (podcastTitle != null && podcastTitle.length() > 0
                            && !podcastTitle.equals(getString(R.string.no_track))) {
                        subjectMessage = getString(R.string.listening_to, podcastTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subjectMessage.length() > 0) {
                            subjectMessage += " ";
                        }
                        subjectMessage += audioItem.uri;
                    }
                } else {
                    if (mPlaylist != null) {
                        int trackIndex = mPlaylist.getCurrentIndex();
                        if (trackIndex != -1) {
                            subjectMessage = buildTrackLabel(mPlaylist.getCurrentItem());
                        }
                    }
                }

                if (subjectMessage.length() == 0) {
                    subjectMessage = getString(R.string.listening_to,
                            ThemeColors.getName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subjectMessage);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (mTrackInfoView != null) {
                        textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                                textView.setText(mTrackInfoTitle);
                            } else {
                                // The title row is never hidden. An empty title shows a
                                // placeholder string.
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        headingView = mTrackInfoView.findViewById(R.id.artist_heading);
                        lineView = mTrackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                        if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(mTrackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingView = mTrackInfoView.findViewById(R.id.album_heading);
                        lineView = mTrackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                        if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(mTrackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingView = mTrackInfoView.findViewById(R.id.year_heading);
                        lineView = mTrackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                        if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(mTrackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                        if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(mTrackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingView = mTrackInfoView.findViewById(R.id.description_heading);
                        lineView = mTrackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                        if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(mTrackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The saved scroll is restored only when a description exists,
                                // because only that section makes the dialog long.
                                final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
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
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A stream is looked up only when its uri differs from lastBad8Html. Otherwise the
            // dialog shows the item's own data with TrackInfo2.empty().
            case DIALOG_GETTING_TRACK_INFO:
                // A live stream starts MetadataFetchTask unless isNewHtml rejects its uri. A
                // packaged asset opens a descriptor for AssetTrackInfoTask. Any other file goes to
                // FileInfoTask. The chosen task is kept in mCurrentTask so that cancelling can
                // stop it.
                if (mGettingTrackInfo != null) {
                    if (mGettingTrackInfo.type.isLiveStream()) {
                        if (isNewHtml(mGettingTrackInfo.uri)) {
                            MetadataFetchTask.ResultListener trackInfoListener = new Audio239056_TrackInfoResultListener(this, mGettingTrackInfo);
                            MetadataFetchTask task = new MetadataFetchTask(trackInfoListener);
                            mCurrentTask = task;
                            task.execute(new String[]{mGettingTrackInfo.uri});
                        } else {
                            showTrackInfo(mGettingTrackInfo, TrackInfo2.empty());
                        }
                    } else {
                        TrackInfoListener fileInfoListener = new Audio239056_TrackInfoLoadedListener(this, mGettingTrackInfo);
                        if (mGettingTrackInfo.isAsset()) {
                            AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(fileInfoListener);
                            mCurrentTask = metadataTask;
                            String fileName;
                            try {
                                fileName = mGettingTrackInfo.uri;
                                // Asset names are relative to the playlist folder. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", and an empty
                                // folder opens "a.mp3".
                                String audioFolder = mPlaylist != null ? mPlaylist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                metadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                mCurrentTask = null;
                                mGettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            int stringResId = R.string.unable_to_get_track_info;
                                            Toast.makeText(Audio239056.this, stringResId, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
                            mCurrentTask = fileTask;
                            fileTask.execute(new String[]{mGettingTrackInfo.uri});
                        }
                    }
                } else {
                    // With no item, for example a dialog restored after its fetch ended, the
                    // progress dialog is removed on the next loop turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the radio buttons for the current playlist modes.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        mPendingRequestCode = -1;
        mPendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (usePlaylistLoader) {
            AdManager.refresh();
            PlaylistStatus status = Audio239056_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance. onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad8Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && mTrackInfoView != null) {
            // Record where the track info is scrolled to.
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", usePlaylistLoader);

        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the service while the activity is visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are tested, so a bind already pending from playTrackAt is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for the non-local broadcasts.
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
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache service is bound only for the podcast player type. Its connection loads
            // the cache file.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (usePlaylistLoader && !Audio239056_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached title and seek bar are dropped here. This also ends the progressUpdater loop,
        // which stops when seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Formats a title with its details, for example title "Song", artist "A", year "2000" and no
     * album gives "Song (A, 2000)". A remote item adds a space and its uri. Without a title the
     * label is the uri, or empty when there is no uri. The result is placed in the listening_to
     * string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label;
        if (audioItem != null) {
            label = audioItem.title;
            if (label != null && label.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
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
                    label = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records the pending action first. If storage access is missing, it either explains why in a
     * dialog and then asks, or asks directly, and onRequestPermissionsResult finishes the work. If
     * access is already granted, the sound is set at once and the pending pair is cleared.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        mPendingRequestCode = requestCode;
        mPendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field when the button is
                                        // tapped. It still holds the request code stored at the
                                        // top of this method.
                                        ActivityCompat.requestPermissions(Audio239056.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        mPendingRequestCode = -1;
                                        mPendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPendingRequestCode = -1;
                                mPendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingRequestCode = -1;
            mPendingItemIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with code 50. A negative answer or a
     * cancel drops the pending request.
     */
    private void handleWriteSettingsPermission(int requestCode, int itemIndex) {
        mPendingRequestCode = requestCode;
        mPendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRequestCode = -1;
                                mPendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingItemIndex = -1;
                    }
                });
    }

    /**
     * One click listener is registered for both buttons, and the which argument tells them apart.
     * Cancelling runs the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener)
                .a(cancelListener).b().show();
    }

    /**
     * Returns false for a null uri and for a uri equal to lastBad8Html. In both cases
     * onPrepareDialog shows the stream's own data instead of fetching.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBad8Html));
    }

    /**
     * A null or empty message is ignored, so callers can pass optional text straight in.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences. It
     * also stores the playlist's state and current index. setupPlaylistAdapter reads listIndex
     * back to restore the scroll. commit writes synchronously.
     */
    private void savePlaybackPosition() {
        if (mLayoutManager != null) {
            int viewIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == -1) {
                viewIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only while the service holds a playlist that isSameAs ours. The seek bar, the
        // transport buttons and the service receiver all depend on this check.
        return (audioService != null && mPlaylist != null && mPlaylist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 write-settings access is not granted at run time, so it counts as
        // present.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Matches the service's playlist position and state to the given playlist, then hands it to the service.
    private static void syncServicePlaylist(Audio239056 activity, Playlist playlist) {
        // The track index goes to the new playlist only when the service's playlist does not
        // already match mPlaylist but is the same playlist. The index is the service's current
        // index if that slot holds the playing item. Otherwise the new playlist is searched for
        // the playing item, first by item and then by uri, and -1 when nothing is found. An
        // invalid index leaves the current index unchanged.
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(activity.mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist, even
                // when the index was not synced.
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            // The playlist is handed to the service on every call where both are non-null, even
            // one where the service playlist differs.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist. The service's list is
     * shuffled again only when it does not match ours, and ours is shuffled whenever SHUFFLE is
     * chosen. The mode name is stored for loadShuffleMode and a non-empty message is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (mPlaylist == null || !servicePlaylist.matches(mPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * The service gets the new repeat mode directly, and the local playlist and the stored
     * preference are updated too, so all three agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Reads the stored name, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for
     * a name that is not a constant. The playlist, service or SEQUENTIAL fallback is reached only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sequential shows the shuffle icon in the accent color. Shuffle keeps the current icon and
     * tints it with the theme color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the accent color and ONE_TRACK uses the repeat-one icon in the
     * theme color. For ALL_TRACKS the last setColorFilter call decides the tint, so it ends in
     * mThemeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A textColor of -1 takes the toolbar theme's text color and keeps the old value when the
     * theme attribute resolves to 0. The accent starts as the theme color and becomes the theme's
     * secondary text color. Transport buttons and time labels get the theme color and both
     * indicators the accent, until the update methods repaint the indicators.
     */
    private void applyThemeColors(int textColor) {
        int toolbarTheme;

        if (textColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            mThemeColor = textColor;
        }

        mAccentColor = mThemeColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), mThemeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mThemeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mThemeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mThemeColor);
        }
    }

    /**
     * maxAge is in milliseconds. Callers pass PLAYLIST_MAX_AGE_MILLISECS or 0.
     */
    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist from resources.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.LOAD",
                null, this, Audio239056_PlaylistManager.class);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.SAVE",
                null, this, Audio239056_PlaylistManager.class);

        // Indicate that the playlist should be saved to local storage.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through its static setter, because the intent carries
        // only the file name. The manager's SAVED broadcast needs no handling here.
        Audio239056_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Builds an empty seed playlist with the shared id and the stored modes, then passes the
        // four resource array ids. SAVE_AFTER_EXPANDING asks the manager to write the result to
        // the playlist file. The spinner runs until EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239056_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio239056_PlaylistManager.setCurrentPlaylist(builder.build());
        intent
                .putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio239056_track_files)
                .putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio239056_track_titles)
                .putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio239056_track_descriptions)
                .putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio239056_track_types)
                .putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME)
                .putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On first use it creates the adapter with the activity as the click and menu listener, and
     * attaches the cache for rows built after the cache loaded. Later calls only swap the
     * playlist. It then restores the saved scroll row and plays track 0 for a pending refresh.
     */
    private void setupPlaylistAdapter() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist,
                        R.layout.audio_list_row_audio239056));
                // The rows show the cache entries' states, also when the cache loaded before the playlist.
                ((PlaylistAdapter) mRecyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                // Show the new playlist and any existing playing state.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(mPlaylist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && mPlaylist != null && audioService != null) {
                boolean playlistMatches = mPlaylist.isSameAs(audioService.getPlaylist());
                // A pending refresh starts track 0 only if the service is stopped or paused on a
                // different playlist. Playback of this playlist is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Before the options menu exists the request is only recorded. onCreateOptionsMenu acts on it
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when no menu item exists, so a later menu does not start a
     * spinner that is no longer wanted.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the current index and then asks the adapter for that row. An index with no item, or a
     * missing service, sends nothing. The title view is dropped so updateSeekBar rewrites the
     * title. Without a bound service the play intent itself is used to bind.
     */
    private void playTrackAt(int trackNumber) {
        if (mPlaylist != null) {
            // Set the current track.
            mPlaylist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackNumber) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(mPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                    trackNumber);
            startService(intent);

            // Clear the track title so updateSeekBar will force it to be reset.
            trackTitleView = null;
            // Update the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names. Any other value throws
     * IllegalArgumentException, including inside the toast calls of setAsSound.
     */
    private String getSoundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone service. Each failure shows its own toast. A request that passes
     * starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        boolean externalStorageExists = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if (externalStorageExists) {
            AudioItem audioItem = null;
            if (mPlaylist != null) {
                if (mPlaylist.isValidIndex(itemIndex)) {
                    audioItem = mPlaylist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    boolean okToCopy = true;
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        okToCopy = false;
                    }
                    if (okToCopy) {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            okToCopy = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (okToCopy) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current-time label is found on first use and cached.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The total-time label is found on first use and cached.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String titleText) {
        // The text is recorded before the view lookup, so it is saved even when the title view is
        // missing.
        mStatusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Finds the seek bar again on each call and enables it only while the service plays this
     * playlist. With a track loaded it sets the maximum, the position and the time labels, showing
     * "0:00" for -1, and starts the one-second progress loop if playing. Dragging seeks the
     * service only while it still plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                String podcastTitle;
                int seekPosition;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the cached view was dropped, as playTrackAt
                    // and onStop do, so that a newer broadcast title is not overwritten.
                    if (trackTitleView == null) {
                        podcastTitle = audioService.getNowPlayingText();
                        setTrackTitle(podcastTitle);
                    }
                    seekPosition = audioService.getPosition();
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It stops when playback stops,
     * when the service is gone or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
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

    /**
     * Clears the fetch state at once and posts the dialog work to the handler. The posted step
     * removes the progress dialog, fills the info fields and shows the info dialog. With real
     * stream data the title gains the song title after a blank line, and a status, listener, peak,
     * maximum and bitrate block is built, one line each.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        mCurrentTask = null;
        mGettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String titleText;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // This is an identity check against TrackInfo2.empty(), the same value the
                    // stream branch passes when no lookup is made.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            mTrackInfoTitle = audioItem.title + separator
                                    + separator
                                    + trackInfo.getSongTitle();
                        } else {
                            mTrackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online. Any other value, including 0, reads
                        // as offline.
                        int resId = (trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        titleText = getString(resId);
                        mTrackInfoShoutcast = titleText + separator;
                        titleText = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        mTrackInfoShoutcast += titleText + separator;
                        titleText = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        mTrackInfoShoutcast += titleText + separator;
                        titleText = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        mTrackInfoShoutcast += titleText + separator;
                        titleText = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        mTrackInfoShoutcast += titleText;
                    } else {
                        mTrackInfoTitle = audioItem.title;
                        mTrackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden for this dialog.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. The STATE extra must name a
     * PlaybackState constant, because valueOf rejects any other string. Each state change also
     * redraws the rows so that their playing marks follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context localContext, Intent intent) {
            String stringExtra;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    stringExtra = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(stringExtra);
                    switch (trackState) {
                        case Preparing:
                            // Preparing shows the new title, shows pause right away and resets the
                            // position to zero.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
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
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if (mStatusText != null) {
                                if (!mStatusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and starts the blink. The Playing and
                            // Preparing cases stop it again.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are shown only when the seek bar is cached.
                    if (seekBar != null) {
                        int playerPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormatter.format(playerPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. After a stop, incoming text is blanked unless
                    // the title already shows no_track, so a stopped player does not bring back an
                    // old title.
                    stringExtra = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // Don't change status after the player has been stopped.
                            if (mStatusText != null
                                    && !mStatusText.equals(getString(R.string.no_track))) {
                                stringExtra = "";
                            }
                        }
                    }
                    setTrackTitle(stringExtra);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch. TRACK_CHANGED is excluded by the
                    // first test. A missing error message leaves the title unchanged.
                    stringExtra = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * LOADED starts a cache check with this activity as owner, and ERROR shows its message. Any
     * other broadcast that carries AUTOPLAY plays the track whose uri it names. Every broadcast
     * ends by giving the adapter the current cache service, so the rows redraw their cache states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(intentAction)) {
                // The loaded entries are brought in line with the files and the player.
                Audio239056.this.cacheCheckTask = new CacheCheckTask();
                Audio239056.this.cacheCheckTask.owner = Audio239056.this;
                Audio239056.this.cacheCheckTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(intentAction)) {
                Audio239056.this.showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && Audio239056.this.mPlaylist != null) {
                // Downloaded to be played: it plays from the cache.
                Audio239056.this.playTrackAt(Audio239056.this.mPlaylist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) Audio239056.this.mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Audio239056.this.audioCacheService);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received, and neither branch changes the screen.
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync the
     * service, rebuild the adapter and indicators, and hand the playlist to the service when it
     * was playing ours or had none. LOADED also saves and refreshes the seek bar. EXPANDED stops
     * the spinner. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying;
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service with the
                // previous playlist. A service without a playlist also counts.
                isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(mPlaylist)));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist localPlaylist = Audio239056_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    mPlaylist = localPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio239056.this, mPlaylist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is saved straight back. Expanded playlists are not saved
                    // here, because the expand request already asked the manager to save.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist makes the current time blink, matching the
                    // service-connection handler.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(mPlaylist)));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist localPlaylist = Audio239056_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    mPlaylist = localPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio239056.this, mPlaylist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant for valueOf.
                    PlaylistStatus actionStatus =
                            PlaylistStatus.valueOf(status);
                    switch (actionStatus) {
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

    // Asynchronously check the cache settings and cached items and enforce the settings.
    final class CacheCheckTask
            extends AsyncTask {
        /**
         * Set by AudioCacheServiceReceiver before execute. The task reads the owner's playlist and
         * services from its background thread.
         */
        Audio239056 owner;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            boolean needUpdate;
            if (owner.mPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.mPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // Outside the service's playlist, tracks are compared with AudioItem.empty()
                    // instead of null, so the sameness test can run on every row.
                    AudioItem currentTrack = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = owner.mPlaylist.size();
                    needUpdate = false;
                    // isCancelled is tested on each pass, so onStop's cancel ends the loop between
                    // tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isMatchingTrack = (audioItem.isSameAs(currentTrack));

                            if (owner.audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioUri);

                                // The downloaded flag is kept only when caching is enabled, the
                                // uri is non-empty and the cached file still
                                // exists. Otherwise the flag is cleared and the rows are redrawn.
                                if (cacheItem.downloaded) {
                                    // Example: with the cache enabled and the stored path of uri
                                    // "x" pointing at a deleted file, exists() is false. The flag
                                    // becomes false and needUpdate becomes true. With the cache
                                    // disabled, any downloaded flag is cleared.
                                    boolean useInternalStorage = (cacheEnabled
                                            && owner.audioCacheService != null
                                            && audioUri != null && audioUri.length() > 0
                                            && new File(owner.audioCacheService.getString(audioUri)).exists());
                                    if (!useInternalStorage) {
                                        owner.audioCacheService.putBoolean(audioUri, false);
                                        needUpdate = true;
                                    }
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(
                                                audioItem.uri, false, false);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isMatchingTrack) {
                                        owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // This step runs even for tracks with no cache entry, so the playing
                            // track is marked whether or not it was cached.
                            if (isCurrentPlaylist && isMatchingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flags are checked, because
                    // there is no current track to mark.
                    int count = owner.mPlaylist.size();
                    needUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (owner.audioCacheService.contains(audioUri)) {
                                CacheItem item = owner.audioCacheService.getItem(audioUri);
                                if (item.downloaded) {
                                    boolean useInternalStorage = (cacheEnabled
                                            && owner.audioCacheService != null
                                            && audioUri != null && audioUri.length() > 0
                                            && new File(owner.audioCacheService.getString(audioUri)).exists());
                                    if (!useInternalStorage) {
                                        owner.audioCacheService.putBoolean(audioUri, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.mPlaylist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
                needUpdate = false;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean needUpdate = (Boolean) paramObject;
            if (!isCancelled() && needUpdate && owner.mRecyclerView != null) {
                RecyclerView.Adapter adapter = owner.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    // A new track info starts at the top of the dialog.
    void bindTrackInfoViews() {
        // Called before a new info dialog. showTrackInfo also zeroes this offset itself.
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void prepareTrackInfoDialog() {
        // Scrolls at once rather than posting, so it suits a dialog whose views are already laid
        // out. It uses the same offset that onSaveInstanceState records.
        if (mTrackInfoView != null) {
            mTrackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
