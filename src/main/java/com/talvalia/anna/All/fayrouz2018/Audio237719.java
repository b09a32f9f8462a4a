/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, where playback goes to a bound AudioService and, for the podcast
 * player type, downloads go to a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or, when expandable, requested from the Audio237719_PlaylistManager
 * service. That service's results come back as broadcasts that replace the activity's list, sync
 * it into the audio service and rebuild the adapter. Shuffle and repeat modes live in one shared
 * preferences file and are read back on each toggle, menu preparation and playlist build. onStart
 * binds the services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * connections and receivers are live only between the two. Setting a track as a system sound runs
 * a chain of write-settings and storage permission steps, carried across callbacks in two pending
 * fields, before SetRingtoneService is started.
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

public class Audio237719 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    /**
     * -1 means not yet resolved; onCreate replaces it with ThemeColors.getDefault, and both share
     * paths pass it to ThemeColors.getName for their fallback text when no track text is
     * available.
     */
    int defaultColor = -1;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate id space
     * from the permission request codes below, so sharing the value 2 with
     * NOTIFICATION_SOUND_REQUEST_CODE does not clash.
     */
    private static final int REQUEST_SHOW_TRACK_INFO = 2;
    private static final int REQUEST_GETTING_TRACK_INFO = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult picks the return from that screen out by this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Together with pendingRequestType, this carries one system-sound request (a code 1 to 3 and a
     * track index) across permission dialogs and asynchronous callbacks. -1 means nothing is
     * pending, and every outcome (grant, denial, cancel, negative button) resets both fields to -1
     * so a later callback cannot act on a stale track.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart; only PlayerType.PODCAST makes onStart
     * bind the cache service and register the cache receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Permission request codes, also matched by the literal values 1, 2 and 3 in
     * requestStoragePermission's granted branch, so renumbering them means changing that switch
     * too.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, while the item id of
     * every entry carries the track's playlist index.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_TRACK_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int START_PLAYING_CONTEXT_MENU_GROUP = 11;
    private static final int QUEUE_INDIVIDUAL_TRACK_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_TRACK_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int JUMP_TO_TRACK_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_TRACK_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int STOP_AND_RETURN_TO_ZERO_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_DOWNLOADED_FILE_CONTEXT_MENU_GROUP = 19;
    /**
     * Created on first use in showToast and then reused, so a new message replaces the text of the
     * one toast.
     */
    private Toast toast = null;
    /**
     * Placeholder tints; applyColors overwrites both before the control icons are tinted, and the
     * shuffle and repeat icon updaters read whatever they hold at that time.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    private int toolbarColor;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * bound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. Checking both in onStart stops a second bind while one is still
     * pending; onStop clears both after unbinding.
     */
    private boolean bound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Phase of the blink toggled by blinkTimer's runnable; it says what the next tick will set,
     * not what is currently shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper and the
     * runnables posted from task result listeners run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The activity's own list. It can be swapped for the service's instance when both describe the
     * same playlist, after which changes to one are seen by the other.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track info dialog should be shown; saved and restored so a recreated activity
     * knows the dialog was open, and cleared by the dialog's button and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout; 0 means the top.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by the track info dialog. setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them over recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose details are being fetched behind the progress dialog. It is saved as a
     * Parcelable, and on restore its presence makes onCreate treat the launch as a refresh.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info task; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    Loadable trackInfoTask;
    /**
     * Volatile because it is compared from code that can run beside the UI thread. A live stream
     * whose uri equals it skips the metadata fetch in onPrepareDialog and gets empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Audio237719_PlaylistManager (loaded, expanded and saved
     * through it) rather than built directly from the resource arrays. onStop, onRestart and
     * onCreate branch on it.
     */
    private boolean playlistExpandable;
    /**
     * The last text set as the track title, kept even when the title view is missing so it can be
     * saved and restored, and compared with the no_track string when playback stops.
     */
    private String statusText;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found, and the value survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, playback starts at track 0 as soon as both the playlist and the service are
     * available, either in setupPlaylistAdapter or in onServiceConnected; each of those clears it
     * after acting.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a retained instance during a configuration change and
     * cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Cache cacheHolder;
    /**
     * The cache reconciliation task started on the cache LOADED broadcast; onStop cancels it so it
     * stops touching the activity's fields.
     */
    private CacheCleanupTask cleanupTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static boolean initialized = true;
    /**
     * Static helper shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int resId = R.drawable.ic_share_black_24dp;
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(resId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed (startProgressWhenReady) is applied here,
        // once the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the field keeps showRefreshAction and hideRefreshAction from acting on an
            // item that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static String getAnalyticsEventName() {
        // Lower-casing "Audio" gives "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. With a title it appends the non-empty album, artist and
     * year in parentheses, separated by commas; a remote item also gets its uri after a space.
     * Without a title the uri alone is used, or an empty string. The result is inserted into the
     * listening_to string, so its wording comes from that resource. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)" before formatting.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title stays "Song" rather than "Song ()".
                if (hasAlbum || hasArtist || hasYear) {
                    String parens = title + " (";
                    if (hasAlbum) {
                        parens = parens + album;
                        if (hasArtist) {
                            parens = parens + ", " + artist;
                        }
                        if (hasYear) {
                            parens = parens + ", " + year;
                        }
                    } else if (hasArtist) {
                        parens = parens + artist;
                        if (hasYear) {
                            parens = parens + ", " + year;
                        }
                    } else if (hasYear) {
                        parens = parens + year;
                    }
                    title = parens + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // A track with no title falls back to its uri, and to an empty string when that is
                // missing too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of the system-sound chain. It records the request, then checks
     * WRITE_EXTERNAL_STORAGE. If the permission is missing, it either explains it in a dialog
     * first (when Android says a rationale should be shown) or asks at once, and the answer
     * arrives in onRequestPermissionsResult under the same request code. If the permission is
     * already held, the sound is set immediately and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter,
                                // since this listener runs later, when the user taps the dialog
                                // button.
                                ActivityCompat.requestPermissions(Audio237719.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than the positive button drops the request, so
                                // a later permission callback has nothing to apply.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface listener) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showPermissionDialog(dialogText, clickListener, cancelListener);
            } else {
                // No rationale is needed, so the system request is shown straight away; the result
                // comes back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: request codes 1, 2 and 3 map to ringtone, notification
            // and alarm, and requestType carries the track index chosen in the context menu.
            switch (requestCode) {
                case 1 :
                    setSystemSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    setSystemSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the superclass, so a stale pending
        // track cannot be reused by a later grant.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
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

    private boolean differsFromLastBadHtml(String html) {
        // False for a null uri; otherwise true unless it equals lastBadHtml, which is also true
        // when lastBadHtml is null.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing the file name and
     * a maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Example: onCreate passes
     * 86400000 (24 hours) on a normal start and 0 when restoring a track info state.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.action.LOAD", null, this, Audio237719_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237719_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the fetched info for a track, also from the result listeners of the background
     * tasks. It clears the task state at once, then posts the dialog work to the main-thread
     * handler so that dialog calls run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so
                    // onCreateDialog builds a fresh one for the next request.
                    removeDialog(REQUEST_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // A new result starts at the top, and showingTrackInfo must be true before
                    // showDialog because onPrepareDialog fills the dialog only when it is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(REQUEST_SHOW_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from an item and its fetched info. With null info, or info identical
     * by reference to TrackInfo2.empty(), only the item title is used and the stream section is
     * empty, so onPrepareDialog hides it. Otherwise the song title follows the item title after a
     * blank line, and the stream section lists status, listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are set empty here, which hides those sections; the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info == null || info == TrackInfo2.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Station" and song title "Song" give "Station", an empty
                // line, then "Song".
                trackTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = "";
            // Any non-zero status counts as online.
            if (info.status != 0) {
                trackShoutcast += getString(R.string.metadata_status_online);
            } else {
                trackShoutcast += getString(R.string.metadata_status_offline);
            }
            trackShoutcast += sep;
            trackShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackShoutcast += sep;
            trackShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackShoutcast += sep;
            trackShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            trackShoutcast += sep;
            trackShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private boolean cachedFileExists(String key) {
        // True only with a bound cache service and a non-empty key whose cache string, used as a
        // file path, names a file that exists on disk.
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getString(key)).exists();
    }

    /**
     * Sets the shuffle button from a mode. SEQUENTIAL and any other value show the shuffle icon
     * tinted with dimColor, while SHUFFLE keeps the current drawable and tints it with
     * highlightColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist. The
     * activity's list is reshuffled when the mode is SHUFFLE. The service's list is reshuffled
     * only when the activity has no playlist or the two orders differ; when both fields hold the
     * same instance, the first shuffle already changed it, so hasSameOrder is true and it is not
     * shuffled twice. The mode is then shown, stored under PLAYLIST_MODE and optionally announced
     * in a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean advanced = true;
                if (playlist != null) {
                    advanced = !playingPlaylist.hasSameOrder(playlist);
                }
                if (advanced) {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The same preference file and keys are read by getShuffleMode and getRepeatMode, so the
        // stored name is what every later toggle and playlist build starts from; commit writes it
        // synchronously.
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the on-screen toggle passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * When the refresh item exists, android.support.v4.view.g.b is applied to it now; otherwise
     * the request is recorded so onCreateOptionsMenu can apply it once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Sets the repeat indicator: OFF and unknown values show the repeat icon in dimColor,
     * ONE_TRACK the repeat-one icon in highlightColor, and ALL_TRACKS the repeat icon in
     * highlightColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Pushes a repeat mode to the service and to the activity's playlist, updates the icon, stores
     * it under REPEAT_MODE and optionally shows a toast. Either target may be missing; the stored
     * preference is what getRepeatMode returns later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Because getString
     * has a default, the fallbacks to the playlist, then the service, then OFF run only if no
     * preferences object is returned. valueOf throws IllegalArgumentException if the stored text
     * is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL, with the same valueOf behaviour
     * on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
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
     * Applies android.support.v4.view.g.a to the refresh item when present, and clears any
     * deferred request so a menu rebuilt later does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The message, the same click listener (once for each button) and the cancel listener go
        // through the android.support.v7.app.c.a builder chain; the built dialog is then shown.
        // Each listener tells the buttons apart by its which argument.
        Dialog dialog = new android.support.v7.app.c.a(this).b(dialogText).a(clickListener).b(clickListener).a(cancelListener).b();
        dialog.show();
    }

    /**
     * Empty or null messages are ignored; otherwise one reused toast shows the text.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int titleTextColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout llLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llLayout != null) {
                llLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleTextColor);
    }

    /**
     * Chooses highlightColor and dimColor and tints the playback controls. With -1 the highlight
     * comes from the text colour of the toolbar theme, when that attribute resolves; otherwise the
     * given colour is used. dimColor starts equal to the highlight and is replaced by a secondary
     * text colour derived from the toolbar theme. Play, pause, previous, next, the title and both
     * time labels take the highlight, while the shuffle and repeat indicators take the dim colour.
     */
    private void applyColors(int dominantColor) {
        if (dominantColor == -1) {
            int toolbarThemeResourceIdentifier = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceIdentifier != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceIdentifier));
            }
        } else {
            highlightColor = dominantColor;
        }
        // Fallback for when the toolbar theme attribute does not resolve: both colours are then
        // equal.
        dimColor = highlightColor;
        int toolbarThemeResourceIdentifier = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceIdentifier != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceIdentifier), highlightColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);

        }
        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(highlightColor);
        }
        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(highlightColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        tView = (TextView) findViewById(R.id.time_total);
        if (tView != null) {
            tView.setTextColor(highlightColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int selectedItem) {
        if (playlist != null && playlist.isValidIndex(selectedItem)) {
            AudioItem item = playlist.getItem(selectedItem);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int groupId = TRACK_INFO_CONTEXT_MENU_GROUP;
                int itemId = selectedItem;
                int order = 0;
                int titleResourceId = R.string.audio_context_menu_track_info;

                menu.add(groupId, itemId, order, titleResourceId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with a phone radio (see
                // hasCellularPhone).
                if (hasCellularPhone()) {
                        menu.add(RINGTONE_CONTEXT_MENU_GROUP, selectedItem, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, selectedItem, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_TRACK_CONTEXT_MENU_GROUP, selectedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private int initialRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio237719_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id from the layout instead of giving it the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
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
        // Every control routes to this activity's onClick, which tells them apart by view id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Used without a null check here and in several handlers, so the audio_main layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ThemeColors.getDefault(this);
        }
        boolean refreshing;
        // Restoring from saved state. refreshing is true when a track info fetch was pending or
        // the dialog was open, and it selects a zero maximum age for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refreshing = pendingTrackInfoItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            refreshing = false;
        }
        // Cleared on each creation, so a refresh request does not carry across recreation.
        refreshPending = false;
        // A load already in progress (for example, started before a rotation) is not restarted;
        // its result arrives through PlaylistManagerReceiver.
        if (!Audio237719_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237719_track_types, R.array.Audio237719_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start loads with a maximum age of 86400000 milliseconds, while
                // a restore with the dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !refreshing ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built at once from the resource arrays, with
                // the stored shuffle and repeat modes, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist, and both places must agree for the two
                // builds to describe one playlist.
                expander.id = "Audio237719/playlist_719654_605300_237719";
                expander = expander.withResources(this, R.array.Audio237719_track_files, R.array.Audio237719_track_titles, R.array.Audio237719_track_descriptions, R.array.Audio237719_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // After recreation the flags come from saved state; on a fresh start they are derived
            // from the resource arrays again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237719_track_types, R.array.Audio237719_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows its refresh progress, or defers it until the menu
            // exists.
            if (Audio237719_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
         // Calculate initial screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation of the default display at creation is kept in initialRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies others.
        applyColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // refers to the same list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist also guarantees audioService is non-null for the intent below.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this list: only the selection moves, and the rows are redrawn to
                    // show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's, so it follows what
                // setShuffleMode last saved.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int idSelectedMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = subMenu.findItem(idSelectedMode);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int idSelectedMode;
                switch (mode) {
                    case OFF:
                        idSelectedMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idSelectedMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idSelectedMode = R.id.repeat_mode_all;
                        break;
                    default:
                        idSelectedMode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(idSelectedMode);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display label for error toasts; any other type throws
        // IllegalArgumentException, so callers must pass one of the three types.
        String result = "";
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private boolean hasCellularPhone() {
        // Reports true when no TelephonyManager is available; otherwise true unless the phone type
        // is PHONE_TYPE_NONE, as on a device without a phone radio.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime check, so writing system settings counts
        // as allowed; from 6.0 on it asks Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the system-sound chain when writing settings is not allowed. It records the
     * request and explains it in a dialog. The positive button opens the system write-settings
     * screen for this package, and onActivityResult continues the chain on return; any other
     * answer or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String dialogText = getString(R.string.write_settings_permission_request);
        // Create the listener for response to permission request dialog.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch new activity to write settings...i.e., grant permission to app.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI string must match this application's package name, or
                        // the settings screen opens for another app.
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        // Create the listener for cancellation of permission request dialog.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showPermissionDialog(dialogText, clickListener, cancelListener);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean result = true;
        int groupId = item.getGroupId();
        int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            Intent intent = null;
            switch (groupId) {
                case RINGTONE_CONTEXT_MENU_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST_CODE, menuIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, menuIndex);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_REQUEST_CODE, menuIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, menuIndex);
                        }
                    }
                    break;
                case ALARM_SOUND_CONTEXT_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_REQUEST_CODE, menuIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, menuIndex);
                        }
                    }
                    break;
                // Shares the chosen track as plain text through ACTION_SEND; errors for a missing
                // playlist or item show a toast and start nothing.
                case SHARE_TRACK_CONTEXT_MENU_GROUP:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Falls back to the listening_to string with the default colour's
                                // name when the built text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                t.show();
                            }
                        } else {
                            Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            t.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; the fetch itself is started by
                // onPrepareDialog, which reads pendingTrackInfoItem.
                case TRACK_INFO_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(REQUEST_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case JUMP_TO_TRACK_CONTEXT_MENU_GROUP:
                    playTrackAt(menuIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_TRACK_CONTEXT_MENU_GROUP:
                    playTrackAt(menuIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Downloads a downloadable, non-live track for playback. With a bound cache
                // service its download call is used with true as the last argument; otherwise the
                // cache service is started with a DOWNLOAD intent and AUTOPLAY set to true. The
                // AudioCacheServiceReceiver plays the track when a broadcast arrives with AUTOPLAY
                // true.
                case START_PLAYING_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intentHandleUrl = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intentHandleUrl.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                    intentHandleUrl.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                    startService(intentHandleUrl);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as the previous case but with autoplay off, so the track is only queued for
                // download.
                case QUEUE_INDIVIDUAL_TRACK_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intentHandleUrl = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intentHandleUrl.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                        intentHandleUrl.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                        startService(intentHandleUrl);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback here.
                case CANCEL_TRACK_DOWNLOAD_CONTEXT_MENU_GROUP:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Pausing acts only when the service plays this same playlist and the chosen row
                // is its current track; other rows are ignored.
                case PAUSE_CONTEXT_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_CONTEXT_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets a track's position. For the current track of the playing list the service
                // seeks to 0 and, with a bound cache, 0 is stored under the track's uri; for any
                // other track only the cache value is reset, which needs the cache service. The
                // rows are redrawn only when one of these happened.
                case STOP_AND_RETURN_TO_ZERO_CONTEXT_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean actionTaken;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(menuIndex), 0);
                            }
                            actionTaken = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(menuIndex), 0);
                            actionTaken = true;
                        } else {
                            actionTaken = false;
                        }
                        if (actionTaken) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or by starting it with
                // a DELETE intent when it is not bound.
                case DELETE_DOWNLOADED_FILE_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {

                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intentHandleUrl = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intentHandleUrl.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intentHandleUrl);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            // User selected the header.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            handled = true;
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ((item1 != null) && item1.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item1.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem item1 = playlist.getCurrentItem();
                text = buildNowPlayingText(item1);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position and playback state are saved before the list is rebuilt, so
            // setupPlaylistAdapter can scroll back to them.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            t.show();
            handled = true;
        }
        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!bound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioService is filled in
            // asynchronously by audioConnection.onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                // These action strings must match both AudioCacheServiceReceiver's comparisons and
                // what the cache service broadcasts, or cache events are silently missed.
                IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // The service is usually not connected yet here, so this mostly disables the seek bar;
        // onServiceConnected calls updateSeekBar again once it is.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause () {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Writes to this activity's private preferences: the first fully visible row (0 when none is),
     * plus the playlist's playback state name and current index when a playlist exists.
     * setupPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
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
     * Asks the PlaylistManager to write the activity's playlist to the JSON file. The list is
     * published through the static setter before the service is started, so it is in place by the
     * time the SAVE intent is handled; PLAYLIST_SAVED comes back as a broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.action.SAVE", null, this, Audio237719_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237719_playlist.json");
        Audio237719_PlaylistManager.setEstablishedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio237719_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (bound) {
            unbindService(audioConnection);
            bound = false;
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
        // Clearing trackTitleView makes the next updateSeekBar set the title from the service
        // again, and the seek bar is looked up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds the same playlist as the activity; the
        // controls, receivers and seek bar use it to ignore playback of other lists.
        boolean result = false;

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        }

        return result;
    }

    private void updateSeekBar() {
        // Rebuilds the seek bar from the service. It is enabled only while the service plays this
        // playlist; its maximum is the track duration and a position of -1 shows as 0 and "0:00".
        // While playing, progressUpdater is scheduled one second ahead. Dragging seeks the
        // service, and the play or pause button is switched to match.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up yet, which onStop and playTrackAt arrange by clearing the field.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Each call while playing posts another progressUpdater, which then
                    // reschedules itself every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; only changes made by the
                // user seek the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Reports playing only when the service plays this playlist, then shows exactly one of the
        // two buttons: pause while playing, play otherwise.
        playing = (playing && isPlayingPlaylist());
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

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored phase and flips it, so the time label alternates
            // between visible and invisible while the timer runs.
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
     * Polls the service position once per second while it plays, updates the seek bar and time
     * label, and reposts itself; it stops when playback stops, the service is gone or onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service once bound. It refreshes the seek bar and starts blinking if
     * paused. If the service holds a non-empty copy of the same playlist, the activity adopts that
     * instance so both share one list; if the service has no list or an empty one, it is given the
     * activity's list. A different non-empty list in the service is left playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            bound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and service share one Playlist object, so
                        // index and state changes are seen by both.
                        playlist = servicePlaylist;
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
                // A refresh requested before the service was bound starts playback now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The icons follow the stored modes, which may differ from the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            bound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the cache service and asks it to load the cache file; its LOADED broadcast then
        // starts CacheCleanupTask through AudioCacheServiceReceiver.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio237719_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    private void setupPlaylistAdapter() {
        // Creates the adapter once, with this activity as its click and context listener, and
        // later only swaps in a new playlist. It then scrolls to the saved list position. A
        // pending refresh starts track 0 only when the service is stopped, or paused on a
        // different playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio237719));
                // The rows show the cache entries' states, also when the cache was loaded first.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean inSynch = playlist.isSameAs(audioService.getPlaylist());
                // Example: a paused service on the same list keeps its place, while a paused
                // service on another list or a stopped one starts this list from the first track.
                if (audioService.isStopped() || (audioService.isPaused() && !inSynch)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        // The view is looked up once and kept in the field until something clears it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the audio service's broadcasts, but only while the service plays this
         * playlist. STATE_CHANGED switches buttons, blinking, progress and title by state and then
         * redraws the rows. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
         * title, and ERROR shows the message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // Rebuilding the seek bar on Playing restarts the one-second progress
                            // updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);

                            }
                            break;
                        case Preparing:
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
                            setCurrentTime("0:00");
                            break;
                        // On stop the progress resets and the title is blanked unless it already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. A non-empty text is blanked while
                    // the service is stopped, unless the title currently shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track once permissions are in place. It needs mounted
     * external storage, a playlist, a valid index and a non-live track; ringtones additionally
     * need a phone radio. Each failure shows its own toast instead.
     */
    private void setSystemSound(int menuIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(menuIndex)) {
                    audioItem = playlist.getItem(menuIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // RINGTONE_REQUEST_CODE is 1, the same value as
                        // RingtoneManager.TYPE_RINGTONE, so only ringtones need the phone radio;
                        // notification and alarm sounds pass.
                        if ((hasCellularPhone()) || (soundType != RINGTONE_REQUEST_CODE)) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        } else {
                            Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast t = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG);
                        t.show();
                    }
                } else {
                    Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            Toast t = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG);
            t.show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio237719_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case REQUEST_SHOW_TRACK_INFO :
                dialog = createTrackInfoDialog();
                break;
            case REQUEST_GETTING_TRACK_INFO :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(REQUEST_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private Dialog createTrackInfoDialog() {
        // Inflates the track info view and keeps it in trackInfoView, where onPrepareDialog fills
        // it and onSaveInstanceState reads its scroll offset. The dialog is built through the
        // android.support.v7.app.c.a builder chain; both the button listener and the cancel
        // listener clear showingTrackInfo, so a closed dialog is not restored.
        Dialog dialog = null;
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        trackInfoView = mLayoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.c.a(this).a().
                a(trackInfoView).
                a(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).
                a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case REQUEST_SHOW_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackTitle != null && trackTitle.length() > 0) {
                                textView.setText(trackTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the text has been laid
                                    // out; scrolling before layout would have no content height to
                                    // scroll within.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case REQUEST_GETTING_TRACK_INFO:
                // Starts the fetch for the pending item. Non-live assets are read from an asset
                // file descriptor and other non-live tracks by FileInfoTask; live streams fetch
                // metadata unless their uri equals lastBadHtml, which shows empty info at once.
                // Each task reports through a listener that ends in showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        pendingTrackInfoItem = item;
                        TrackInfoListener resultListener = new Audio237719$17(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask readerTask = new AssetTrackInfoTask(resultListener);
                            trackInfoTask = readerTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                readerTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(resultListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    } else {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.ResultListener resultListener = new Audio237719$16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(resultListener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed in a posted runnable,
                    // after this preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(REQUEST_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the resource arrays and save the
     * result. A base list with the same id, expand mode and stored modes is published first, then
     * the EXPAND intent carries the array resource ids and file name. The refresh progress is
     * shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237719_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio237719/playlist_719654_605300_237719";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio237719_PlaylistManager.setEstablishedPlaylist(expander.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237719_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237719_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237719_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237719_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237719_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio237719.this.startService(intent);
        Audio237719.this.showRefreshAction();
    }

    /**
     * Plays a track by index. The playlist's current index moves first; then, if the adapter has
     * an item at that index and the service is bound, the service gets the playlist and a play
     * intent with TRACK_INDEX. The title view is cleared so the next updateSeekBar sets the new
     * title. If the connection has dropped, the same intent is used to bind again; otherwise the
     * seek bar is refreshed at once.
     */
    private void playTrackAt(int menuIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(menuIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(menuIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio237719.this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", menuIndex);
            startService(intent);
            trackTitleView = null;
            if (!bound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int selectedTrack) {
        if (selectedTrack >= 0) {
            playTrackAt(selectedTrack);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service holds a different
        // playlist (isSamePlaylist is false), the method returns before setPlaylist and the
        // service keeps its own list. Otherwise the new list always replaces the service's copy.
        // When the two lists do not match, the track the service is on is first located in
        // the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At the receiver call sites `playlist` has already been set to the new list, so
                // this compares the service's list with the new one; when they match, only the
                // playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Example: after three tracks were inserted at the top, index 2 now
                    // holds another item, so the playing item is searched for in the new list,
                    // first as an item and then by uri, and might be found at 5.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index that could not be found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes over the service's playing, paused or stopped state before
                // the service receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the PlaylistManager's broadcasts. LOADED and EXPANDED replace the activity's
         * playlist with the published one, apply the stored modes, sync it into the service and
         * rebuild the adapter; LOADED also saves it again and refreshes the seek bar and blinking.
         * NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING hides the refresh
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: the service is updated only
                // if it is bound and has no list or the same list as the activity had.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio237719_PlaylistManager.getEstablishedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        // Reached only when updateService stayed true, which needs a bound service
                        // at the check above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built from the resources instead; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio237719_PlaylistManager.getEstablishedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each cache entry of the playlist in line with the files on disk
     * and the player. activity must be set before execute, and the loops stop early once the task
     * is cancelled. The result tells onPostExecute whether any entry changed, so the rows are
     * redrawn only then.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
        Audio237719 activity;

        @Override
        protected final Boolean doInBackground (Void... parameters) {
            boolean changed;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistMatch) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, every track is compared against
                        // AudioItem.empty() as the current item.
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A downloaded flag is cleared when caching is disabled or the
                                // cached file is gone. Example: with caching disabled, every
                                // downloaded entry of the list is cleared.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(key))) {
                                    activity.cacheService.putBoolean(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, entries still QUEUED are requested again
                                // for download, but only for downloadable, non-live tracks.
                                if (cacheQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playlistMatch || !playing)) {
                                    activity.cacheService.putEntry(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is written even if the cache had no entry
                            // for it: STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (playlistMatch && playing) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.putEntry(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putEntry(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putEntry(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key) && activity.cacheService.getItem(key).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(key))) {
                                activity.cacheService.putBoolean(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute (Boolean changed) {
            // The rows are redrawn only when entries changed and the task was not cancelled in the
            // meantime.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled () {
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache service broadcasts. After any of them, the adapter is given the cache
         * service again, so rows show current entry states.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cleanupTask = new CacheCleanupTask();
                // The activity is assigned before execute because doInBackground reads all its
                // state through this field.
                cleanupTask.activity = Audio237719.this;
                cleanupTask.execute();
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

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237719 activity) {
        // Empty strings rather than null, so onPrepareDialog's length checks hide every section
        // and the title falls back to track_has_no_title.
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237719 activity) {
        // onPrepareDialog scrolls to this value after layout, so 0 shows the top of the dialog.
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237719 activity) {
        if (activity.trackInfoView != null) {
            // Scrolls at once, unlike onPrepareDialog, which posts the scroll until after layout.
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
