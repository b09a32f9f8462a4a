/*
 * Shows one fixed audio playlist in a RecyclerView above a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and drives playback through a bound AudioService, using
 * direct calls on the bound instance and started-service intents. The playlist is built straight
 * from resource arrays, or, when it is expandable, requested from a playlist manager service that
 * answers with broadcasts handled by PlaylistManagerReceiver. That receiver installs the list and
 * reconciles it with the one the service holds. Receivers registered in onStart and removed in
 * onStop update title, time, seek bar and buttons from service events. For the podcast player
 * type, a cache service is also bound and its entries are brought in line by CacheSyncTask.
 * Context menu entries set a track as ringtone, notification or alarm sound after a settings and
 * storage permission chain, share it, manage downloads, or open a track info dialog that
 * background lookups fill.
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

public class Audio239060 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Restores the list scroll from the "listIndex" preference in refreshList, and gives
     * savePlaylistPosition the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * -1 means not chosen yet; onCreate replaces it with ThemeColors.getDefault. The share actions
     * pass it to ThemeColors.getName to build fallback text when nothing better is known.
     */
    int fallbackIconId = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed. showRefreshSpinner and hideRefreshSpinner work on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can replay it. It is saved in the instance state so the request survives a rotation.
     */
    private boolean progressPending;

    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and
     * onPrepareDialog use it to change dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * for an expandable playlist.
     */
    private boolean needRefresh;

    /**
     * True when the track resources need the playlist manager to expand them. It selects the load
     * path in onCreate, and the save in onStop and the reload in onRestart depend on it.
     */
    private boolean playlistExpandable;

    private int displayRotation = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Name of the file the cache service loads when the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio239060_cache.dat";
    /**
     * File name handed to the playlist manager on every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio239060_playlist.json";


    // menu
    private boolean shareMenuEnabled = true;
    /**
     * The four flags gate both the entries onCreateContextMenu adds and the handling in
     * onContextItemSelected, so a disabled kind cannot run even when its menu id arrives.
     */
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;

    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm), which also serves as the
     * permission request code. -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position for the pending sound request, despite its name;
     * onRequestPermissionsResult passes it to setAsSound. -1 means none.
     */
    private int pendingRequestType = -1;
    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * codes 1 to 3 that onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Read again from PodcastPreferences in each onStart. Only PODCAST makes onStart bind the
     * cache service and listen for its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Starting colours only; applyThemeColors, called at the end of onCreate and from
     * onToolbarSwatchReady, replaces both.
     */
    private int themeColor = -536870913  /*0xdfffffff*/;
    private int accentColor = -536870913  /*0xdfffffff*/;
    /**
     * Visibility that the next blink tick applies to the current-time text; it flips after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * The list this screen shows. It may be the same object the service holds, because
     * onServiceConnected adopts the service's copy when the two match.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * serviceBound is set once the connection arrives; serviceBinding marks a bind in flight, so
     * onStart does not bind a second time before the callback. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Set by the cache connection callbacks; onStart binds only when this is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private Cache cacheCallbacks;
    /**
     * The running cache reconciliation; onStop cancels it so it stops touching the cache after the
     * screen leaves.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog should show content; onPrepareDialog fills the dialog only
     * when it is set. It is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Id of the indeterminate progress dialog shown while track details load; preparing it starts
     * the lookup.
     */
    private static final int LOAD_STREAM_INFO_DIALOG_ID = 3;
    /**
     * Id of the dialog that shows the collected track details.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * The lookup now running. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it once results are in.
     */
    Loadable metadataTask;

    /**
     * These texts feed the track info rows in onPrepareDialog. They are saved in the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is read from the view in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A stream uri remembered for skipping lookups. A live stream whose uri equals it gets empty
     * info instead of a new fetch. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched. Non-null means a lookup is under way, and it is
     * saved so the lookup restarts after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Each tick flips the current-time text, so a paused position flashes. Because blinkVisible
     * starts false, the first tick hides the text. Code that stops the blinker sets the text
     * visible again so it never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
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
    }
   );

    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * playing, so the chain ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    // -1 means the service has no position yet; the bar still receives it, but the
                    // label shows 0:00 instead of a formatted time.
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
    SERVICE CONNECTION
     */

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; from here on, direct calls go to that
            // instance.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the screen connects gets the same flashing time that a
            // Paused broadcast would start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciles playlists. A service without one (null or empty) receives ours, with no
            // autoplay. A service that holds the same list keeps its instance, and the adapter
            // switches to it, so the screen and the service share one current index and state. A
            // service holding another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is used without a null check; onCreate sets it before
                        // onStart can bind, so it exists here.
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Starts track 0 only when a refresh asked for it and there is a playlist; the
                // flag is then cleared so it fires once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons follow the stored preferences, not the service, once the connection is up.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Loads the cache file as soon as the service is known. The cache receiver's LOADED
            // branch later starts a CacheSyncTask on these entries.
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };



    /**
     * Builds the share and status text as the title followed by the artist, album and year that
     * are non-empty, in brackets and comma-separated, then a space and the uri for remote items.
     * Example: title "Song", artist "A", no album, year "1999", remote uri U gives "Song (A, 1999)
     * U", wrapped in the listening_to string. A blank title falls back to the bare uri, and a null
     * item leaves the inserted text empty.
     */
    private String describeItem(AudioItem item)
    // Creates "Listening to..." text for given AudioItem
    {
        // This local statusText hides the field of the same name, so building a description never
        // changes the saved status text.
        String statusText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean showArtist = false;
                boolean showAlbum = false;
                boolean showYear = false;
                statusText = trackTitle;  // default
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                // Check for metadata that should be displayed
                if (showArtist || showAlbum || showYear) {
                    statusText += " (";
                    if (showArtist) {
                        statusText += artist;
                        if (showAlbum) {
                            statusText += ", " + album;
                        }
                        if (showYear) {
                            statusText += ", " + year;
                        }
                    } else if (showAlbum) {
                        statusText += album;
                        if (showYear) {
                            statusText += ", " + year;
                        }
                    } else if (showYear) {
                        statusText += year;
                    }
                    statusText += ")";
                }
                // The uri is appended only for remote items; local or asset tracks are described
                // by their metadata alone.
                if (item.isRemote()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    statusText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    private String soundTypeName(int type)
    // Returns name for given sound type.  Pre-condition: valid type.
    {
        String name = "";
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
            // Only the three RingtoneManager types are mapped; setAsSound passes exactly those,
            // and any other value throws before a toast is built.
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return name;
    }

    /**
     * Clears the lookup state at once, so a save that happens before the posted runnable runs does
     * not restart the lookup. The dialog swap is posted because callers may run off the main
     * thread. Inside the runnable, showingTrackInfo is set before showDialog, since
     * onPrepareDialog fills the view only when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    // Shows the track info dialog for given item and stream details
    {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOAD_STREAM_INFO_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The result of this check is not used here.
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The TrackInfo2.empty() check is by reference. A stream's song title follows the item title
     * after two line separators, as in "Station", blank line, "Song". Artist, album and year are
     * always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // Reached with stream details: the title gains the song title only when one is known, so
        // "Station" alone stays a single line.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream block has five lines: online or offline (status other than 0 counts as
            // online), current and unique listeners, peak, maximum and bitrate, joined with the
            // platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without details, the stream row gets an empty text, so showInfoRow hides it in the
            // dialog.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Taken as stored; a null or empty description hides its row and skips the scroll restore
        // in onPrepareDialog.
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, so a
     * live stream without a uri is shown with empty details and no fetch.
     */
    private boolean differsFromLastBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Treats the string the cache service stores under the uri as a local file path and checks
     * that the file exists. It is false without a bound cache service or for an empty uri.
     */
    private boolean isCached(String uri)
    // Checks whether the cache holds a local file for given uri
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Asks the playlist manager to load the saved playlist, allowing copies up to maxAge
     * milliseconds old; 86400000 is 24 × 60 × 60 × 1000, one day. Answers are expected as the
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.action.LOAD", null, this, Audio239060_PlaylistManager.class);
        loadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The list travels through the manager's static setCurrentPlaylist, not the intent, so it must
     * be set before startService sends the SAVE action.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.action.SAVE", null, this, Audio239060_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio239060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * First step for setting a sound when the app may not change system settings. The request is
     * parked in the pending fields. OK opens the system screen for this package with
     * REQUEST_CHANGE_SETTINGS, and onActivityResult then resumes with ensureStoragePermission. Any
     * other button, or cancelling, drops the request.
     */
    private void ensureWriteSettingsPermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingRequestType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // User clicked the OK button
                        Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(changeSettingsIntent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step: storage write access. If it is already granted, the sound is set at once.
     * Otherwise the permission request uses the sound kind (1 to 3) as its request code, so
     * onRequestPermissionsResult can map the answer back, while the position waits in
     * pendingRequestType. When a rationale is due, the same request is made only after the user
     * accepts the explanation.
     */
    private void ensureStoragePermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation asynchronously
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode equals the type passed in, so this request
                                // uses the same code as the direct request below.
                                ActivityCompat.requestPermissions(Audio239060.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the kind to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Other
            // values do nothing, and the pending fields are cleared either way.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a((Context)this);
        builder.b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and a phone radio for ringtones. Each failure shows its own toast. Only when
     * all pass is the item, with the playlist folder and the type, sent to SetRingtoneService.
     */
    private void setAsSound(int position, int type)
    // Sets track at given position in track list as the current sound of given type.
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to use, so this is refused with a message
                    // that names the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio239060.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device with no phone radio cannot use a ringtone; notification and
                        // alarm sounds are still allowed there.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio239060.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Call service
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio239060.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio239060.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(Audio239060.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so this reports
     * true. From 6.0 on it asks Settings.System.canWrite, which reflects the user's choice on the
     * system screen.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes telephony when the manager is unavailable; only a reported phone type of NONE gives
     * false. This hides the ringtone menu entry and blocks ringtones in setAsSound.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (teleManager != null) {
            if (teleManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Always yields "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The first call creates the adapter with the current playlist and cache; later calls only
     * swap the playlist. The list then scrolls back to the row saved under "listIndex". With a
     * refresh pending and a known service, a stopped service starts track 0, and a paused one does
     * so only when it holds another playlist. A playing service is left alone.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create adapter
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio239060);
                // The rows show the cache entries' states, also when the cache loaded before the playlist.
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set initial scroll position
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean matching = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrackAt(0);
                        } else {
                            if (audioService.isPaused()) {
                                if (!matching) {
                                    playTrackAt(0);
                                }
                            }
                        }
                        // Cleared only when the service is known, so without one the pending
                        // refresh is left for onServiceConnected to run.
                        refreshPending = false;
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service is playing this
        // playlist.
        boolean isPlayingPlaylist = (playing && isPlaybackOfPlaylist());
        // The buttons are looked up lazily and cached; exactly one of the two is visible after
        // this method.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * no_track string when playback stops. playTrackAt and onStop null the cached view, and
     * updateSeekBar treats the null view as a sign that the title must be set again.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looked up on first use and cached; a missing view leaves the text unset without error.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration text.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sequential, and any other value, shows the plain icon in accentColor. SHUFFLE keeps the
     * current drawable and tints it themeColor, so an active mode stands out in the stronger
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {

            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in accentColor. ONE_TRACK switches to the
     * repeat-one drawable, and ALL_TRACKS keeps the plain one. Both active modes end in
     * themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line above, so themeColor is
                    // the tint that shows.
                    imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

            }

        }
    }

    /**
     * Stores the first fully visible row, where -1 (no row fully visible, as in an empty list)
     * becomes 0. When there is a playlist, its playback state name and current index are stored
     * too. commit writes synchronously, so the values are on disk before onPause returns or before
     * a refresh replaces the list.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == -1) {
                firstItemPosition = 0;
            }
            // These are the activity's private preferences, separate from the named file that
            // holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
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
     * True only when both sides exist and the service's playlist passes isSameAs against ours.
     * Receivers, seeking and previous/next use it so they react only to this screen's playback.
     */
    private boolean isPlaybackOfPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            result = playlist.isSameAs(p);
        }
        return result;
    }

    /**
     * Marks the index as current, then takes the item through the adapter; without an adapter
     * item, or without a known service, nothing plays. The play intent carries TRACK_INDEX after
     * the service has received the playlist. The title view cache is dropped so updateSeekBar
     * writes the new title. A service reference that is no longer bound, as after a disconnect, is
     * bound again.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist, which onCreate guarantees before any caller can run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = adapter.getItem(index);
        }

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                startService(startIntent);
                this.trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * With the service holding the same playlist, the list keeps the service's current track. The
     * service's index is trusted only while its item still equals the service's current item;
     * otherwise the current item is searched in the new list, first as an object, then by uri.
     * Example: the service plays uri U, which sits at index 5 in the new list, so index 5 becomes
     * current. A service holding a different playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist list)
    // Hands the given playlist to the service, keeping the service's current track
    {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so the field and list are the same
                // object here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem si = audioService.getCurrentItem();
                        if (si != null) {
                            index = list.indexOf(si);
                            if (index == -1) {
                                index = list.indexOfUri(si.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show paused or
                // playing correctly.
                list.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds a seed playlist with the fixed id and the stored modes, and passes it to the manager
     * statically before the EXPAND intent names the four resource arrays. SAVE_AFTER_EXPANDING
     * asks the manager to write the result to PLAYLIST_FILENAME as well. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent listIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239060_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio239060/playlist_719654_605300_239060";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio239060_PlaylistManager.setCurrentPlaylist(pe.build());
        listIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239060_track_files);
        listIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239060_track_titles);
        listIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239060_track_descriptions);
        listIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239060_track_types);
        listIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        listIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        showRefreshSpinner();
    }

    /**
     * Without the menu item yet, the request is only recorded; onCreateOptionsMenu calls this
     * again once the item exists.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a later menu creation does not
     * restart the spinner.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(this.refreshMenuItem);
        }
        progressPending = false;
    }

    /*
    PREFERENCES METHODS
     */

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    // Changes playlist mode and saves it in preferences
    {
        // The local list is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's copy takes the mode too. It is reshuffled only when hasSameOrder finds its
        // order different from the local list, so two copies that share an order are not shuffled
        // twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Set preference
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        // The menu passes null and stays silent; the shuffle button passes text and gets a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    // Retrieves shuffle mode from preferences
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            // An absent key yields SEQUENTIAL. A stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    // Changes repeat mode and saves it in preferences
    {
        // The service is told first so that playback follows the new mode at once; the local copy
        // and the icon follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Set preference
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    // Retrieves repeat mode from preferences
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            // An absent key yields OFF; as with the shuffle mode, an unknown stored name makes
            // valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * The parent screen classes come from the activity_000_classes string array, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String [] activities;
        activities = getResources().getStringArray(R.array.activity_000_classes);
        return activities;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reachability is decided by the shared static helper for the "material" flavor.
     */
    @Override
    protected boolean isParentReachable() {

        boolean parentReachable = false;

        String requiredFlavor = "material";
        parentReachable = helper.isReachable(this, requiredFlavor);

        return parentReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239060_activity_title);
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and the item id carries the track position; onContextItemSelected decodes both.
     * Nothing is added for an invalid position. Track info needs a real item, and the ringtone
     * entry needs a phone radio as well as its flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackPosition)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(trackPosition)) {
                AudioItem item = playlist.getItem(trackPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position plays at once.
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a sound request is
     * parked, the storage step runs next. Otherwise the request is dropped. super still sees every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share becomes an always-shown action when enabled. The refresh item is kept only for an
     * expandable playlist. A spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate Menu from menu.audio_list_options_menu.xml
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Add Share action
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the stored modes. Any shuffle mode other than SEQUENTIAL
     * checks the "on" item, and unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = null;
        SubMenu shuffleMenu = null;

        shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = null;
        SubMenu repeatMenu = null;

        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // This item only shows the no_current_track toast; it does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String shareMessage = "";
                // The share text prefers the service's now-playing text, unless it equals the
                // no_track string, and adds the uri of a remote current item. Example: now playing
                // "X" with remote uri U gives the listening_to text for "X", a space, then U.
                // Without a service track, the local current item is described; if both give
                // nothing, the fallback name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage += getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    shareMessage += describeItem(ai);
                }

                if (shareMessage.length() == 0) {
                    shareMessage += getString(R.string.listening_to,
                            ThemeColors.getName(this, fallbackIconId));
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // These two cases leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes are applied only when a playlist exists; otherwise the item passes to
            // the superclass.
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


            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track position. -1 marks an item that does not belong to a track and goes
     * to the superclass, as do unknown groups. Sound kinds first check the write-settings
     * permission, then storage. Downloads, deletes and resets use the bound cache service directly
     * when present, else they start it with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = false;

        // Get index of clicked menu item
        int index = item.getItemId();
        if (index != -1) {  // Audio item index
            result = true;

            switch (item.getGroupId()) {
                case 6:   // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Only the item is recorded here; preparing the progress dialog starts
                            // the matching lookup.
                            trackInfoItem = selectedItem;
                            showDialog(LOAD_STREAM_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case 1:  // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            ensureWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:  // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            ensureWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:  // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            ensureWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // Share option
                    if (shareEnabled) {
                        String shareText = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeColors.getName(this, fallbackIconId));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and then play: only downloadable, non-live items qualify. The bound
                // service gets the autoplay flag directly; without a binding, the same flag
                // travels in the DOWNLOAD intent.
                case 11: // Download with playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {  // File
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Same checks as group 11, but the file is only stored; nothing plays afterwards.
                case 12: // Download without playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {  // File
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; no intent fallback exists for it.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Set Position
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the position is the current track of the playlist the service is
                // playing, and then sends the service's pause action.
                case 16: // Continue playing
                    if (audioService != null) {
                        boolean currentTrack = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist)) {
                                if (playlist.isCurrentIndex(index)) {
                                    currentTrack = true;
                                }
                            }
                        }
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Call service
                            Intent playIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                // Same current-track check, then sends the stop action.
                case 17: // Stop Playback
                    if (audioService != null) {
                        boolean currentTrack = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist)) {
                                if (playlist.isCurrentIndex(index)) {
                                    currentTrack = true;
                                }
                            }
                        }
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Call service
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the current track the player also seeks to 0. In both cases the cache stores
                // 0 under the track's uri. The rows are then redrawn so they reflect the reset.
                case 18: // Reset Position
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        boolean changed = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            if (playlist.isCurrentIndex(index)) {
                                currentTrack = true;
                            }
                        }

                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the item's cached file, through the bound service or a DELETE intent.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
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

    /**
     * The track info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads for the scroll. Closing it by button or by cancel clears
     * showingTrackInfo. Cancelling the progress dialog stops a running lookup and removes the
     * dialog, so the next showDialog rebuilds it from scratch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;

            case LOAD_STREAM_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(LOAD_STREAM_INFO_DIALOG_ID);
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

    private void showInfoRow(View heading, View line, TextView text, String value)
    // Shows a row of the track info dialog when it has a value, hides it otherwise
    {
        // A null or empty value hides the heading, the divider line and the text together; null
        // views are skipped, so a layout without a row is tolerated.
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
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
    }

    /**
     * Called on every showDialog. For the info dialog it refills every row from the trackInfo
     * fields, and an empty title shows the track_has_no_title string. For the progress dialog it
     * starts the lookup that fits the item. A live stream is fetched unless its uri equals
     * lastBadHtml. An asset track is read through an asset file descriptor, and any other track is
     * read by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                showInfoRow(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showInfoRow(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showInfoRow(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showInfoRow(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showInfoRow(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText, trackInfoDescription);
                // The scroll is posted because the text has no layout yet; scrolling now would
                // have no room to move.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
                    // Restore the saved scroll position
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
        } else if (id == LOAD_STREAM_INFO_DIALOG_ID) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new Audio239060$16(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new Audio239060$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
                            // uses "a.mp3" as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio239060$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask remoteTask = new FileInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(LOAD_STREAM_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission and name the sound kind, and the track
     * position comes from pendingRequestType. A denial or an empty result (an interrupted request)
     * sets nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The scroll position and playback state are saved each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;

    }

    /**
     * Cancels any running lookup and stops the blinker. Dropping the service reference keeps
     * callbacks from reaching the service through a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * A lookup in flight is saved as its item, so onCreate and onPrepareDialog can start it again.
     * The scroll is read from the view only while the dialog is showing; otherwise the last stored
     * value is not written. The refresh flags and the status text let onCreate restore the menu
     * and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);


        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read PlayerType preference
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
                    null, this, AudioService.class);
            // The player type extra is 0 here, whatever playerType holds.
            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                   0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create AudioService receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter1.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter1.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter1.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter1);
            }
        }

        // Create ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter2);
            }
        }
        // Create playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter();
            filter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter3);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (audioCacheServiceReceiver == null) {
                IntentFilter filter4 = new IntentFilter();
                filter4.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter4.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter4.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter4.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter4.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter4.addCategory(Intent.CATEGORY_DEFAULT);
                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(audioCacheServiceReceiver, filter4);
            }
        }
        // The service may not be connected yet; the seek bar then stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It unbinds and unregisters the receivers, and clears cached views so
     * they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop unless the manager is already
        // saving or expanding it.
        if (playlistExpandable) {
            if (!Audio239060_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled first so it no longer reads the services that are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the tint colour is applied in any
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tintColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * When an expandable playlist is shown again after a stop, the manager's status picks the
     * refresh: EXPANDED runs the expansion again, and SAVED reloads the file if it is at most one
     * day old (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One Toast object is reused: its text is replaced and shown again, so quick mode changes
     * update the message on screen. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Builds the controls from a stub and wires every button to onClick, then sets up the list
     * before any playlist can arrive. Saved state is restored next, because it decides how the
     * playlist is loaded. Colours are applied last, after all the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set title bar text
        setToolbarTitle(R.string.Audio239060_activity_title);
        // Inflate controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            final int layoutResource = R.layout.music_controls;
            // -1 keeps the inflated layout's own id, so the later findViewById calls for
            // R.id.music_controls do not depend on the stub's id.
            final int viewStubId = -1;
            stub.setLayoutResource(layoutResource);
            stub.setInflatedId(viewStubId);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set control listeners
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create RecyclerView
        int recyclerViewId = R.id.recycler;
        recyclerView = (RecyclerView) findViewById(recyclerViewId);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (fallbackIconId == -1) {
            fallbackIconId = ThemeColors.getDefault(this);
        }

        // Check saved state
        boolean haveTrackInfo = false;
        // The track info state is restored first; haveTrackInfo marks a dialog or a lookup that
        // must resume after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = trackInfoItem != null || showingTrackInfo;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is already loading or expanding, no second request is made; its
        // broadcast will deliver the list.
        boolean playlistBusy = Audio239060_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239060_track_types, R.array.Audio239060_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                // With no dialog to restore, a saved list up to one day old is accepted; otherwise
                // the load is sent with maxAge 0.
                if (!showingTrackInfo && !haveTrackInfo) {
                    // Don't force a reload if we're about to show dialog
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A list that needs no expanding is built in place from the four resource arrays
                // with the stored modes, and is shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio239060/playlist_719654_605300_239060";
                pe = pe.withResources(this, R.array.Audio239060_track_files,
                        R.array.Audio239060_track_titles, R.array.Audio239060_track_descriptions,
                        R.array.Audio239060_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                Playlist playlist = pe.build();
                this.playlist = playlist;
                refreshList();
            }
        } else {
            // Only a fresh start must work out expandability here, since a recreated screen took
            // it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239060_track_types, R.array.Audio239060_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio239060_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Allow volume control using hardware buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad layout below Action Bar
        int adResourceId = R.id.contentAdLayout;
        LinearLayout adLayout = (LinearLayout) findViewById(adResourceId);

        AdManager.loadAd(this, adLayout);
        // Set display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * -1 means the foreground colour is taken from the toolbar theme's text colour; any other
     * value is used as given. The accent is the theme's secondary text colour derived from it, or
     * the same colour when the theme is missing. Shuffle and repeat take the accent, and every
     * other control takes the main colour.
     */
    private void applyThemeColors(int foregroundColor)
    {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = foregroundColor;
        }
        accentColor = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Runs its loop on a worker thread, reading the owner's playlist and services, and needs owner
     * set before execute. The current item counts only when the service plays the same playlist;
     * otherwise a placeholder from AudioItem.empty() stands in. The loop checks for cancellation
     * on each item, and onPostExecute redraws the rows only when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask

    {
        Audio239060 owner;

        @Override
        protected Object doInBackground(Object[] params) {    // This runs in background thread

            boolean updated = false;
            // Synchronize cache states with current playlist
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playItem = null;
                    if (samePlaylist) {
                        playItem = owner.audioService.getCurrentItem();
                    } else {
                        playItem = AudioItem.empty();
                    }

                    int numItems = owner.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem aItem = owner.playlist.getItem(i);
                        if (aItem != null) {
                            String audioUri = aItem.uri;
                            boolean isCurrent = aItem.isSameAs(playItem);
                            if (owner.audioCacheService.contains(audioUri)) {
                                CacheItem cItem = owner.audioCacheService.getItem(audioUri);
                                // A downloaded flag stays only while caching is enabled and the
                                // file is still present; otherwise it is set false.
                                if (cItem.downloaded) {
                                    if (!(cachingEnabled && owner.isCached(audioUri))) {
                                        owner.audioCacheService.putBoolean(audioUri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the track is a downloadable, non-live file.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if ((aItem.isDownloadable()) && (!aItem.type.isLiveStream())) {
                                        owner.audioCacheService.download(aItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!(samePlaylist && isCurrent)) {
                                        owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, depending on the service, and PAUSED when paused.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {  // Streaming
                                        owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {  // Playing from file
                                        owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.putEntry(audioUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked against the files.
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem aItem = owner.playlist.getItem(i);
                        if (aItem != null) {
                            String audioUri = aItem.uri;
                            if (owner.audioCacheService.contains(audioUri)) {
                                CacheItem cItem = owner.audioCacheService.getItem(audioUri);
                                if (cItem.downloaded) {
                                    if (!(cachingEnabled && owner.isCached(audioUri))) {
                                        owner.audioCacheService.putBoolean(audioUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    // Update adapter
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent)
        {
            // Extract data included in the Intent
            String action = receiverIntent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }



    /**
     * LOADED and EXPANDED both install the list the manager holds with the stored modes, reconcile
     * it with the service and redraw. sameAsService is taken before the replacement: a service
     * with no list, or with the old version of ours, then receives the new one. NOT_LOADED falls
     * back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent)
        {
            String action = receiverIntent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        sameAsService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio239060_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again; the expanded one is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (sameAsService && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();


                    // If the service is paused on this playlist, the paused time starts flashing.
                    if (audioService != null && isPlaybackOfPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) // Expand list and save it to file
            {
                expandPlaylist();

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing here

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) // Update adapter data in UI
            {
                boolean sameAsService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        sameAsService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio239060_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameAsService && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no list to give.
                hideRefreshSpinner();


            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = receiverIntent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status string makes valueOf throw; only ERROR_EXPANDING changes
                    // the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide progress indicator
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every event is ignored unless the service is playing this screen's playlist. A state change
     * updates the buttons, time and blinker, and then redraws the rows. A missing or unknown state
     * extra makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent)
        {
            // Extract data included in the Intent
            String action = receiverIntent.getAction();
            if (isPlaybackOfPlaylist()) {  // Our playlist is playing
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = receiverIntent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    receiverIntent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                            0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a zeroed time before
                        // any position exists.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets the new duration and restarts the once-a-second
                            // polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Check if a station is currently selected
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Only applied while the seek bar is cached; after onStop it is null until
                    // updateSeekBar looks it up again.
                    if (seekBar != null) {
                        int position = receiverIntent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = receiverIntent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. With the player stopped, a real message is
                    // replaced by "" unless the title already reads no_track. Example: stopped
                    // with "Song" shown, a message "Station" becomes "".
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else {
                        // Check if stopped and a station is currently selected
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        message = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(message);

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {


                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String message = receiverIntent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }


    /**
     * LOADED starts reconciling the loaded entries, and ERROR shows the message. Any other cache
     * event whose AUTOPLAY extra is true plays the track with the same uri. Every event ends by
     * handing the cache to the adapter so the rows show the new states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent)
        {
            String action = receiverIntent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio239060.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(receiverIntent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (receiverIntent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(receiverIntent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the current playlist to the service and starts from the playlist's current
        // index, or from 0 when there is no playlist.
        if (id == R.id.play) {
            // Call AudioService
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int i = 0;
                if (playlist != null) {
                    i = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", i);
                startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Call AudioService
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            // Call AudioService
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // While this playlist plays, previous and next go to the service; otherwise only the
            // local selection moves and the rows are redrawn.
            if (isPlaybackOfPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);

            } else {
                if (playlist != null) {
                    // Just adjust current track in playlist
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
            if (isPlaybackOfPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);

            } else {
                if (playlist != null) {
                    // Just adjust current track in playlist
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

            // The button toggles between shuffle and sequential and reports the change in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    /**
     * Reacts only to user drags. It seeks only while this playlist plays, but the time label
     * follows the thumb whenever a service is known.
     */
    public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser) {
                if (audioService != null) {
                    if (isPlaybackOfPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }

    /**
     * The seek bar is always looked up again, since onStop nulls it. It is enabled only while the
     * service plays this playlist, with the duration as its range. Position -1 shows as 0 and
     * duration -1 as "0:00". The title is written only when its view is not cached. Polling
     * restarts while the service is playing, and the buttons follow the service state.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                // Update UI
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio239060 activity) {
        // Empty strings rather than null: every row is then hidden, and onPrepareDialog shows the
        // no-title text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio239060 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio239060 activity) {
        if (activity.trackInfoView != null) {
            // Scrolls at once rather than by a post, so it needs a view that has already been laid
            // out.
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
