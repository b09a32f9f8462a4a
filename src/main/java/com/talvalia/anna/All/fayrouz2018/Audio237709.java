/*
 * Shows one audio playlist in a list with now-playing controls, and drives playback through a
 * bound AudioService while this activity is between onStart and onStop. The list is either built
 * at once from resource arrays or, when expandable, loaded or expanded by the
 * Audio237709_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * list that is synced into the player service. Shuffle and repeat modes live in shared preferences
 * and are pushed onto both the activity's list and the service's list. Context menu actions share
 * a track, show a track info dialog filled by background tasks, manage cached downloads, or set a
 * track as a ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step. Services are bound and receivers registered in onStart and released in
 * onStop, so most UI updates happen only while the activity is started.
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
 * Acts as click listener for the six control views and as item-click and context-menu listener for
 * the PlaylistAdapter that refreshList creates; the adapter reports row positions, and this class
 * uses them directly as playlist indexes.
 */
public class Audio237709 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /***** PRIVATE INTERNAL FIELDS *********************************************/
    // Theme
    int themeColor = -1;

    // Request codes
    final static int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    /**
     * Codes 1 to 3 are both the request codes for the storage permission and the values of
     * pendingRequestCode; handleStoragePermission and onRequestPermissionsResult map each back to
     * a RingtoneManager type, and the context menu uses the same numbers as group ids for the
     * three actions.
     */
    final static int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    final static int PERMISSION_REQUEST_CODE_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending action.
     */
    final static int SETTINGS_REQUEST_CODE = 50;

    // Dialog IDs
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog mechanism: onCreateDialog builds each dialog once and onPrepareDialog
     * refills it on every show. The loading dialog starts the fetch, and the info dialog shows its
     * result from the trackInfo fields.
     */
    final static int DIALOG_LOADING_TRACK_INFO = 3;

    private static boolean sFirstRun = true;

    /**
     * The list shown by this activity. Broadcasts from the playlist manager replace it wholesale,
     * and onServiceConnected may swap it for the service's own object; whether two lists are the
     * same list is decided by isSameAs, not by reference.
     */
    private Playlist playlist;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable is its
     * caller here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();
    /**
     * Root of the track info dialog's content, kept because onPrepareDialog, onSaveInstanceState
     * and updateTrackInfoView all look up views inside it; null until onCreateDialog first builds
     * that dialog.
     */
    private View trackInfoView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and cleared again in onPause.
     */
    private boolean retainedConfig;
    /**
     * Display rotation read in onCreate; stays -1 when no display comes back.
     */
    private int rotation = -1;
    /**
     * The pending ringtone-like action and the playlist index it applies to. Both are -1 when
     * nothing is pending; each path that finishes, declines or cancels the flow resets them
     * together, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Player type read from the preferences in each onStart; only PODCAST makes onStart bind the
     * cache service and register the cache receiver.
     */
    private PlayerType cacheMode = PlayerType.STREAM;
    /**
     * Views looked up lazily by the setters below. onStop sets titleView and seekBar to null, and
     * playTrackAt clears titleView, so the next update finds them again; updateSeekBar treats a
     * null titleView as the sign that the now-playing text must be fetched from the service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTitleText. It is saved in the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, which only swaps its text before showing it again.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tint colors for the control icons and texts; applyThemeColors sets both, and the shuffle and
     * repeat indicators use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * The bound player service. onServiceDisconnected leaves this reference in place and only
     * clears serviceBound; onDestroy sets it to null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before each bindService so that onStart and playTrackAt do not bind a second time while
     * a connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Download cache service, bound only in PODCAST mode; the adapter, CacheSyncTask and the
     * download menu actions read it and fall back to intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Saved scroll offset of the info dialog's scroll view, restored in onCreate and applied by a
     * posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog. showTrackInfoDialog fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides every section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /*package*/ boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved in the instance state, so onCreate can see
     * that a fetch was cut off and then loads the playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling the loading dialog or destroying the
     * activity can cancel it.
     */
    Loadable trackInfoTask;
    /*package*/ volatile String lastBadHtml;  // Last value that yielded no track info

    // Playlist preferences
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the list and the service are ready; onCreate clears it
     * and refreshList and onServiceConnected consume it.
     */
    private boolean autoplayPending;

    // Playlist menu items
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found, and the flag also travels in the instance state.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by the cache receiver on each LOADED broadcast and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private Cache loadingTask;

    // Menu enable flags
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate which context menu entries are added and whether a selected entry is acted
     * on; shareMenuShown decides whether the share action stays in the options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;

    // Misc.
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, on the main thread, so posts from task callbacks
     * run dialog and toast code on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Runs when the player service is bound. It takes the service out of the binder, refreshes the
     * seek bar, and reconciles the two lists before playing a pending autoplay and retinting the
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player makes the elapsed time blink, the same cue the Paused broadcast
            // gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // When the service holds a non-empty list that is the same list as this activity's,
            // its object replaces the local one; when it holds no list or an empty one, this
            // activity's list is handed to it; when it holds some other non-empty list, neither
            // side changes.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's object makes both sides share one Playlist, so index
                    // and playback state changes made by the service show up in the rows.
                    if (Audio237709.this.playlist.isSameAs(playlist)) {
                        Audio237709.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Autoplay is turned off on the service so binding by itself does not start a
                    // track.
                    audioService.setPlaylist(Audio237709.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay is tried only here and in refreshList, because it needs both a list and
                // a connected service.
                if (autoplayPending) {
                    playTrackAt(0);
                    autoplayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the download cache service. On connect it asks the service to load its entries
     * file; when a LOADED broadcast arrives, the cache receiver starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad("Audio237709_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadingTask = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time view between visible and invisible, marking a paused
     * track; stopTitleBlink leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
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
    /**
     * Updates the seek bar and elapsed time, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on its own after a pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /***** STATIC METHODS ******************************************************/

    private static String getEventName() {
        // Builds the analytics event name: "Audio" lower-cased plus the suffix gives
        // "audio_event".
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /***** PRIVATE METHODS *****************************************************/

    private String getNowPlayingText(AudioItem item) {
        // Builds the share text from an item: the title, then the non-empty ones of artist, album
        // and year in parentheses joined by ", ", then the URI for a remote item. For title
        // "Song", artist "A", no album and year "1970" the inner text is "Song (A, 1970)". Without
        // a title only the URI is used. The result always goes through the listening_to format,
        // even for a null item.
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String host = item.artist;
                String user = item.album;
                String channel = item.year;
                boolean hasHost = host != null && host.length() > 0;
                boolean hasUser = user != null && user.length() > 0;
                boolean hasChannel = channel != null && channel.length() > 0;
                // The three branches keep the commas right for any subset: album alone gives
                // "(B)", album and year give "(B, 1970)".
                if (hasHost || hasUser || hasChannel) {
                    text = name + " (";
                    if (hasHost) {
                        text += host;
                        if (hasUser) {
                            text += ", " + user;
                        }
                        if (hasChannel) {
                            text += ", " + channel;
                        }
                    } else if (hasUser) {
                        text += user;
                        if (hasChannel) {
                            text += ", " + channel;
                        }
                    } else if (hasChannel) {
                        text += channel;
                    }
                    text += ")";
                } else {
                    text = name;
                }
                // A remote item gets its URI after a space, so the shared text carries its link.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step for the ringtone, notification and alarm actions. Type and index are stored
     * first so the dialog and permission callbacks can resume. Without the permission it shows a
     * rationale dialog whose positive button requests it, or requests it directly, and the answer
     * arrives in onRequestPermissionsResult. With the permission already granted it acts at once
     * and clears the pending pair.
     */
    private void handleStoragePermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show confirmation dialog
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed as the request code, so
                                // onRequestPermissionsResult knows which type to set.
                                ActivityCompat.requestPermissions(Audio237709.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or any other button drops the pending action, so a
                                // later result cannot act on it.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The switch reads the pendingRequestCode just stored, which equals type; a code
            // outside 1 to 3 sets nothing but still clears the pair.
            switch (pendingRequestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setAudioAsType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setAudioAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM:
                    setAudioAsType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, no older than the given
     * max age; the result comes back as a LOADED or NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers NOT_LOADED with expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.action.LOAD", null, this, Audio237709_PlaylistManager.class);
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237709_playlist.json");
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Fills and opens the info dialog for an item. The task and pending item are cleared first, so
     * onSaveInstanceState no longer records a fetch in progress, and the dialog work is posted to
     * uiHandler.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // A non-empty info sets the title to the item title, two line separators and
                    // the song title when there is one, and builds the status text from online
                    // state, listener counts, peak, maximum and bitrate; an empty or null info
                    // keeps the item title and no status text.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        String onOffline = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onOffline + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on each call, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current drawable with activeColor; SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the mode that setPlaylistMode stores under PLAYLIST_MODE, with SEQUENTIAL when the key
     * is absent; the fallbacks to the list or the service apply only when no preferences object
     * comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies a shuffle mode to both lists and persists it. The activity's list is reshuffled
     * first; the service's list is reshuffled only when hasSameOrder says its order differs from
     * the activity's list, so an order just produced is not shuffled again. A null or empty toast
     * text shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = playlist != null && serviceList.hasSameOrder(playlist);
                if (!alreadyShuffled) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before the toast appears.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * active, and ALL_TRACKS the plain icon tinted active; an unknown mode is shown as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the mode that setRepeatMode stores under REPEAT_MODE, with OFF when the key is absent.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Unlike setPlaylistMode, this goes through the service's own setRepeatMode instead of editing
     * the service's list, then updates the local list, the indicator and the REPEAT_MODE
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows the message with the chain of calls ending in show(). The same click listener object
     * is passed to two calls of the chain and tells the pressed button apart by its which
     * argument; the cancel listener lets callers drop their pending state when the dialog closes
     * without a choice.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener)
                .a(cancelListener).b().show();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for refreshList to
     * scroll back to, plus the list's playback state and current index. It uses the activity's own
     * preferences, separate from the named file holding the shuffle and repeat modes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Tests if the given value differs from the last one that yielded no track info.
     */
    private boolean isNewHtml(String url) {
        // A null URL never counts as new, so an item without a URI never starts a metadata fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Tests if the cached file for the given URI exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        // Uses the string the cache service stores for the URI as a file path and checks that
        // file; false without a bound cache service or for a null or empty URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getString(uri)).exists();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service is bound and holds the same list as this activity, whatever its
        // playback state; most controls and every service broadcast act only then.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pause shows only when playing and the service is on this playlist; exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Used when canWriteSettings is false. It records the pending action, asks the user, and on
     * confirmation opens the system write-settings screen for this app with SETTINGS_REQUEST_CODE;
     * onActivityResult then checks again and continues with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestArg = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent dialogIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the screen open on this app's own entry.
                        dialogIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(dialogIntent, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Installs a freshly loaded or expanded list in the service while keeping the playback
     * position. When the service's list does not match the old local list, it returns without
     * touching the service unless the service's list is the same list as the new one; in that case
     * the current index is carried over. The playback state is copied in either case.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list still matches the old local list, no index is carried
                // over and only the playback state is copied.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service's list says index 3 but the service plays item X, which
                    // the new list has at 5; index becomes indexOf(X) = 5. If X is found neither
                    // by item nor by URI, index stays -1, and setCurrentIndex is called only when
                    // isValidIndex accepts the index.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so such a service always receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored; the toast is made once with empty text and afterwards only
     * its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Display name of a RingtoneManager type for the error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getTypeName(int type) {
        String result;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, reports false, which hides and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Last step of the ringtone, notification and alarm flows. It needs mounted external storage,
     * a list and a valid index, refuses live streams and refuses ringtones without telephony, each
     * with a toast, and otherwise starts SetRingtoneService with the item, the list's folder and
     * the type.
     */
    private void setAudioAsType(int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // The index comes from the context menu or from pendingRequestArg; -1 or an
                // out-of-range index ends in the could-not-get-item toast.
                AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // It's no use requesting permission from the user, because the external storage is not
            // even available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Puts the bar and the elapsed time back to zero, looking the bar up if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Plays the row at index: it sets the list's current index, installs the list in the service
     * and sends the play action with TRACK_INDEX. The item comes from the adapter, so nothing is
     * sent without an adapter, a row at that index or a service. If the service is not bound it is
     * bound as well and onServiceConnected refreshes the bar; otherwise the bar is refreshed at
     * once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // onCreate always assigns recyclerView before any caller can reach this.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar fetch the now-playing text of
                // the new track.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }  else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets the now-playing text
     */
    private void setTitleText(String text) {
        // The text is stored even when the view cannot be found, so it still reaches the saved
        // state.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    /**
     * Has the manager service rebuild the list from the resource arrays: a fresh list with the
     * current shuffle and repeat modes is handed to the manager, the intent carries the array ids
     * and the file name, and SAVE_AFTER_EXPANDING asks it to write the result. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237709_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio237709.this);
        // The same id is used when onCreate builds the list from resources.
        expander.id = "Audio237709/playlist_719654_605300_237709";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio237709_PlaylistManager.setPlaylist(expander.build());
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237709_track_files);
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237709_track_titles);
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237709_track_descriptions);
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237709_track_types);
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237709_playlist.json");
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    @SuppressWarnings("deprecation")
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237709));
                // The rows show the cache entries' states, also when the cache was loaded first.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore saved scroll offset
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }

            }
            // Autoplay the first track if requested
            if (autoplayPending && playlist != null && audioService != null) {
                boolean equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean changingPlaylist = audioService.isPaused() && !equalPlaylists;
                if (stopped || changingPlaylist) {
                    playTrackAt(0);
                }
                autoplayPending = false;
            }
        }
    }

    /**
     * Hands the current list to the manager and asks it to save under the same file name that
     * loadPlaylistWithMaxAge reads.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.action.SAVE", null, this,
                Audio237709_PlaylistManager.class);
        msgIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237709_playlist.json");
        Audio237709_PlaylistManager.setPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Without a menu item yet, the start is deferred through progressStartPending until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * The deferred flag is cleared even without a menu item, so a stop that comes before the menu
     * exists cancels a pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            // The time view is forced visible because the blinker may have stopped on a hidden
            // tick.
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A value of -1 means no swatch text color: the active color is then the toolbar theme's text
     * color, or stays as it was when the theme attribute is missing. The inactive color is the
     * theme's secondary text color derived from the active one, or equals it without a theme. The
     * indicators get the inactive tint here until updateShuffleIndicator and updateRepeatIndicator
     * retint them.
     */
    private void applyThemeColors(int actionBarTitleColor) {
        if (actionBarTitleColor != -1) {
            activeColor = actionBarTitleColor;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Syncs the control bar with the service. Only while the service is on this activity's list is
     * the bar enabled: with a track it gets the duration as max, position and duration texts (0:00
     * for -1), the progress loop if playing, and the now-playing text if titleView was cleared. A
     * seek listener and the play/pause buttons follow; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // setProgress calls from the progress loop and the broadcasts arrive here
                        // with fromUser false, so only drags seek, and only on this activity's
                        // list.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /***** PUBLIC METHODS ******************************************************/
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237709_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the control layout is inflated from the stub before its views get
        // click listeners, the list is set up before a playlist can be shown, and applyThemeColors
        // runs last so it finds every control.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio237709_activity_title);

        // Inflate the now-playing controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next and both indicators all report to onClick, which switches on the
        // view id.
        if (this.playButton == null) this.playButton = findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);

        if (this.pauseButton == null) this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // Set up the Audio237709 list
        recyclerView = findViewById(R.id.recycler);
        // playTrackAt and the receivers call recyclerView directly, so the layout must provide
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refresh = false;
        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

        // Load previously saved instance state (if any)
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote, under the same keys; a saved pending item
            // means a fetch was cut off and sets refresh.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refresh = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is off on every creation, so refreshList and onServiceConnected never start
        // playback by themselves here.
        autoplayPending = false;

        // If the manager is idle, an expandable list is loaded from its file and arrives later by
        // broadcast, while a fixed list is built here from the four resource arrays and shown at
        // once. If the manager is already loading, its broadcast will deliver the list and only
        // the refresh state is set up.
        if (!Audio237709_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237709_track_types, R.array.Audio237709_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;
                // A dialog that was open or a fetch that was cut off asks for max age 0 instead of
                // 86400000.
                if (showingTrackInfo || refresh) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio237709/playlist_719654_605300_237709";
                expander = expander.withResources(this, R.array.Audio237709_track_files, R.array.Audio237709_track_titles, R.array.Audio237709_track_descriptions, R.array.Audio237709_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // With saved state these flags came from the bundle; without it they are computed
            // again from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237709_track_types, R.array.Audio237709_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio237709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume controls to affect music stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content layout ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's colors; onToolbarSwatchReady later calls this again with the
        // swatch's text color.
        applyThemeColors(-1);

    }

    @Override
    public void onClick(View button) {
        // Play installs this activity's list in the service and starts its current index, or 0
        // without a list. Prev and next go to the service only while it plays this list; otherwise
        // they move the list's own current index and redraw the rows. Shuffle toggles SEQUENTIAL
        // and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
        // toast.
        if (button != null) {
            final int id = button.getId();
            if (id == R.id.play) {
                // Before the service is bound, play does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a non-null audioService, so the
                // intent below can use it.
                if (isPlayingCurrentPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id; the dialogs built here are kept and refilled by onPrepareDialog
        // until removeDialog discards them.
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a dialogBuilder = new android.support.v7.app.c.a(this);
                dialogBuilder = dialogBuilder.a();
                dialogBuilder = dialogBuilder.a(trackInfoView);
                dialogBuilder = dialogBuilder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the info dialog either way clears showingTrackInfo, so it is
                        // neither refilled nor saved as open.
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder = dialogBuilder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = dialogBuilder.b();
                break;

            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels the running fetch and drops the pending
                // item; removeDialog discards the dialog so the next showDialog builds a fresh
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no track is started for them.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's group id selects the action in onContextItemSelected and its item id
        // carries the row index. The info entry, group 6, is added only for a non-null item, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index set in onCreateContextMenu, and the group id picks the
     * action. An id of -1, or an unknown group, goes to super.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 take the write-settings step first when it is needed, then the
                // storage step; both paths end in setAudioAsType.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_CODE_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, id);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // The share text falls back to the listening_to wording with the name
                        // ThemeColors gives for themeColor when the item's text is empty.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(id);
                            if (selection != null) {
                                String about = getNowPlayingText(selection);
                                if (about.length() == 0) {
                                    about = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, about);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Only records the item and shows the loading dialog; onPrepareDialog starts
                    // the fetch.
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(id);
                        if (selection != null) {
                            selection.type.isLiveStream();
                            pendingTrackItem = selection;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, through the bound cache
                // service or by a DOWNLOAD intent to it; 11 also asks for autoplay, which the
                // cache receiver answers by playing that item.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the service plays this list and the row
                // is its current one.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current row the player seeks to 0; for any row the integer the cache
                // keeps for its URI is set to 0 when a cache service is bound. The rows are
                // redrawn after either change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean changed = false;
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(id), 0);
                                changed = true;
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(id), 0);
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
                // Deletes the cached file for the item, directly or by a DELETE intent to the
                // cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps or removes the share and refresh items. refreshMenuItem is set only when
        // needRefreshAction, and a refresh start deferred before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share prefers the service's now-playing text unless it is the no_track string, plus the
        // URI of a remote item, then the list's current item, then the theme-name wording. Shuffle
        // items return false so default handling also runs; repeat items return false only without
        // a list. The method returns true when handled here or by super.
        boolean result;
        int id = item.getItemId();
        if (id == R.id.share) {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = getNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;  // Allow default handler to run
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;  // Allow default handler to run
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;  // Allow default handler to run
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;  // Allow default handler to run
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;  // Allow default handler to run
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else {
            result = false;  // Allow default handler to run
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu options matching the current shuffle and repeat settings
        int id;
        int resId;
        // Checks the submenu entries for the persisted modes each time the menu opens, so changes
        // made with the indicators show up here too.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu settings = item.getSubMenu();
            if (settings != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = settings.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu settings = item.getSubMenu();
            if (settings != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                item = settings.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code back to a type and continues with the index in pendingRequestArg;
        // an empty result, from an interrupted request, or a denial sets nothing. The pending pair
        // is cleared afterwards in every case, including codes passed to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAsType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAsType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAsType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog it fills the title, or a no-title text, and shows each of the
        // artist, album, year, status and description sections only when its text is non-empty.
        // For the loading dialog it starts the fetch that suits the pending item.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading;
                    View line;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once could be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_LOADING_TRACK_INFO:
                // Live streams fetch metadata by URL unless the URL equals lastBadHtml, in which
                // case the info dialog opens with empty info. Asset items read from the asset
                // file, other items from their URI. Each task gets a callback built with this
                // activity and the item.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        String url = trackItem.uri;
                        if (isNewHtml(url)) {
                            pendingTrackItem = trackItem;
                            // The result listener runs when the MetadataFetchTask is complete
                            MetadataFetchTask.ResultListener callback = new Audio237709$16(this, trackItem);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(url);
                        } else {
                            // Show the track info dialog without fetching metadata.
                            showTrackInfoDialog(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoListener callback = new Audio237709$17(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filePath = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + trackItem.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // On failure the pending state is cleared, so it is not saved, and
                                // the loading dialog gives way to a toast naming the URI.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                                            String error = getString(R.string.unable_to_get_track_info);
                                            error += " " + trackItem.uri;
                                            Toast.makeText(Audio237709.this,
                                                    error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no pending item the loading dialog is removed and a toast reports that
                    // the item could not be found.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                                Toast.makeText(Audio237709.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves each field that onCreate restores, under the same keys. The dialog's scroll offset
        // is read from the live view only while the info dialog is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention; onPause clears the flag again.
        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Coming back reloads an expandable list: an EXPANDED status expands it again, a SAVED
        // status reloads the file with max age 86400000, and any other status leaves the list as
        // it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio237709_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        // A background of -1 leaves the control bar's color unchanged. The inflated controls are
        // found by R.id.music_controls because onCreate kept their layout's own id.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout mc = findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on each pause, so refreshList can restore it.
        super.onPause();

        // Save the list scroll position
        saveListState();
        retainedConfig = false;
    }

    @Override
    protected void onStart() {
        // Pairs with onStop: binds the player, and in PODCAST mode the cache service, and
        // registers the receivers, each guarded against a second registration. The final
        // updateSeekBar disables the bar while the service is still unbound; onServiceConnected
        // refreshes it again.
        super.onStart();
        cacheMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed but does not hand
            // this intent to onStartCommand; playback starts only through later startService
            // calls.
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (cacheMode == PlayerType.PODCAST) {
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                // These action names must match the ones the cache service broadcasts and the
                // strings that AudioCacheServiceReceiver compares against.
                IntentFilter broadcastFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                broadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                broadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                broadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, broadcastFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable list unless a save is under way, cancels
        // CacheSyncTask, unbinds both services, unregisters every receiver, and clears the cached
        // views and the refresh animation.
        super.onStop();

        // Save the Audio237709 playlist
        if (playlistExpandable) {
            if (!Audio237709_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound) {
            // serviceBinding is cleared too; otherwise the next onStart would not bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        // The views are looked up again on the next update.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and stops the blinker; with audioService set to null, later
        // callbacks skip the service through their null checks.
        super.onDestroy();
        // Cancel any currently-running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call super.
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Back from the write-settings screen: if the permission is now granted and an action is
        // pending, the storage step continues with it; otherwise the pending pair is dropped.
        if (request == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(request, response, data);
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the stub, the list and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /***** NESTED CLASSES ******************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            // Every broadcast is ignored unless the service is on this activity's list, so
            // playback of another list never moves these controls. STATE_CHANGED drives buttons,
            // blink and progress and redraws the rows; POSITION_CHANGED moves the bar;
            // NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message; TRACK_CHANGED
            // makes no change.
            String action = i.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state;
                    String stateName;
                    stateName = i.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    i.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already counts as playing for the buttons and resets the
                        // elapsed time, because the previous track's position no longer applies.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // On stop the title is blanked unless it already reads the no_track
                            // string, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int pos = i.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    } else {
                        if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String text = i.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                            // An empty text becomes the no_track string; a non-empty one is
                            // blanked while the service is stopped, matching the Stopped case,
                            // unless the title already shows the no_track string.
                            if (text == null || text.length() == 0) {
                                text = getString(R.string.no_track);
                            } else {
                                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                            setTitleText(text);
                        } else {
                            if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                                    && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                                String extra = i.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                                if (extra != null) {
                                    setTitleText(extra);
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

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Whatever the action, each broadcast ends by handing the cache service to the
            // adapter. A broadcast with AUTOPLAY set plays the playlist row found by its FROM_URI.
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheSyncTask();
                // The task reads the activity only through this field, so it is set before
                // execute.
                cacheTask.activity = Audio237709.this;
                cacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's list while keeping the persisted
            // shuffle and repeat modes, sync it with the service and redraw; LOADED also saves it
            // back and refreshes the bar and blink, and EXPANDED stops the refresh animation.
            // NOT_LOADED falls back to expanding from resources, and ERROR with status
            // ERROR_EXPANDING stops the animation.
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean equalPlaylists = false;
                if (audioService != null) {
                    // Hand the new playlist to the service only if the service has no playlist
                    // or is playing this one.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This test runs against the old list, before playlist is replaced below.
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        equalPlaylists = true;
                    }
                }
                // The modes are read before the swap and written onto the new list, so the
                // persisted choices override whatever the loaded list holds.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio237709_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // audioService is non-null here, since equalPlaylists can only be true when it
                    // was.
                    if (equalPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After the swap the blink cue is restored if the service is paused on this
                    // list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else {
                if ("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean equalPlaylists = false;
                        if (audioService != null) {
                            // Hand the new playlist to the service only if the service has no
                            // playlist or is playing this one.
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // As with LOADED, compared with the old list before the swap.
                            if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                                equalPlaylists = true;
                            }
                        }
                        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio237709_PlaylistManager.getPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = oldRepeatMode;
                            playlist.shuffleMode = oldShuffleMode;
                            syncPlaylistWithService(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (equalPlaylists) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        stopRefreshAnimation();
                    } else {
                        if ("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String extra = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                                if (extra != null) {
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);
                                    switch (playlistStatus) {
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
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entries in line with the files and the player. It runs
     * on a worker thread and calls activity, service and cache methods from there. The Boolean
     * result says whether any entry changed, and only then does onPostExecute redraw the rows,
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio237709 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b) {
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

        @Override
        protected final Object doInBackground(Object[] ignored) {
            // With a bound player each row is checked: a downloaded entry whose file is gone, or
            // any downloaded entry while caching is off, is marked not downloaded; with
            // auto-download a QUEUED entry is downloaded; a PLAYING or STREAMING entry that is not
            // the player's current item becomes STOPPED. The current item is then set from the
            // service. The loop stops early once the task is cancelled.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingAudio237709 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, isPlayingAudio237709 is false and the
                    // current-item tests below never apply, whatever serviceItem is.
                    AudioItem serviceItem = isPlayingAudio237709 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioItemUri = playlistItem.uri;
                            boolean isCurrentPlaylistItem = playlistItem.isSameAs(serviceItem);
                            if (activity.cacheService.contains(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);
                                // Forget downloads whose file is missing
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(audioItemUri))) {
                                    activity.cacheService.putBoolean(audioItemUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: an entry in PLAYING state for row 2 while the service
                                // now plays row 5 of this list becomes STOPPED, and row 5's entry
                                // is then set to PLAYING or STREAMING.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingAudio237709 || !isCurrentPlaylistItem)) {
                                    activity.cacheService.putEntry(audioItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingAudio237709 && isCurrentPlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putEntry(audioItemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putEntry(audioItemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putEntry(audioItemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioItemUri = playlistItem.uri;
                            if (activity.cacheService.contains(audioItemUri)
                                    && activity.cacheService.getItem(audioItemUri).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(audioItemUri))) {
                                activity.cacheService.putBoolean(audioItemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audio237709CacheService = activity.cacheService;
                }
                changed = false;
            }
            Boolean b = new Boolean(changed);
            return b;
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237709 activity) {
        // Empty texts hide every section in onPrepareDialog and make the title show the no-title
        // text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237709 activity) {
        // Read by the posted scroll in onPrepareDialog and by updateTrackInfoView.
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237709 activity) {
        if (activity.trackInfoView != null) {
            // Unlike onPrepareDialog, the scroll is applied at once rather than posted, so it uses
            // the layout the view has now.
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
