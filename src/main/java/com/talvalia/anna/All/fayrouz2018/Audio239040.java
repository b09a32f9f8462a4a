/*
 * Presents an audio playlist in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService instead of playing audio itself. The playlist is built either
 * straight from resource arrays or, when those arrays need expanding, by a separate playlist
 * manager service that loads, expands and saves it and reports back through broadcasts that
 * PlaylistManagerReceiver applies. onStart binds the playback service, and for the podcast player
 * type also the download cache service, and registers the receivers; onStop undoes each of these
 * and saves an expandable playlist. Shuffle and repeat modes live in shared preferences, and the
 * activity's and the service's playlists are kept in step whenever either one changes.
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
 * One instance is the click listener for its own control buttons and also the row click and
 * context-menu listener handed to PlaylistAdapter, so every touch on this screen ends up in the
 * methods below.
 */
public class Audio239040 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity asks the same helper object whether the parent
     * screen is reachable; it is created once when the class loads.
     */
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

    /**
     * Group ids for context menu entries. onContextItemSelected switches on the group id while the
     * item id carries the playlist index, so each value must stay distinct from the others in this
     * list.
     */
    private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the system write-settings screen. It differs from 1 to 3, which lets
     * onActivityResult tell it apart from the runtime permission request codes below.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Codes 1 to 3 also name the pending action: ensureStoragePermission and
     * onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_SETTINGS_ALARM = 3;

    /**
     * Ids for the legacy managed dialogs: onCreateDialog builds them, onPrepareDialog fills them,
     * removeDialog discards them so the next showDialog builds a fresh one.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * File name the playlist manager service loads from and saves to; each LOAD, SAVE and EXPAND
     * intent below carries it.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "Audio239040_playlist.json";
    /**
     * Playlist id given to every PlaylistExpander built here, so a resource-built playlist and an
     * expanded one carry the same id.
     */
    private static final String PLAYLIST_STORAGE_FOLDER = "Audio239040/playlist_719654_605300_239040";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int and is widened to long when
     * passed to loadPlaylistFile.
     */
    private static final int MAX_PLAYLIST_FILE_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Preferences file that holds the shuffle and repeat mode names; the list scroll position and
     * playback state go to getPreferences instead, which is private to this activity.
     */
    private static final String SHARED_PREFS = "com.example.player.AudioActivity";
    /**
     * Keys in the activity's own preferences written by savePlaybackPosition; only the list index
     * is read back, by setupPlaylistAdapter.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYBACK_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * -1 means no theme color chosen yet; onCreate then replaces it with ThemeColors.getDefault.
     */
    int themeColor = -1;
    /**
     * Text last shown as the track title; setTrackTitle keeps it in step so it can be saved and
     * restored across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True when the track arrays need expanding by the playlist manager service rather than
     * building directly; this decides whether onStop saves the playlist and onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupPlaylistAdapter or playback service connection starts track 0 and
     * clears the flag; onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Pending ringtone action and playlist index while a permission dialog or system screen is
     * open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTarget = -1;
    /**
     * Re-read in every onStart; only the PODCAST type binds the cache service and listens for
     * cache broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colors for the control icons and texts until applyThemeColors replaces them.
     */
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is set only when the connection arrives; bindingRequested is set when
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Broadcast receivers; null means not registered. onStart registers each one only while it is
     * null, and onStop unregisters it and sets it back to null, so registrations never pile up
     * across start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Running cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Playlist shown in the list. After the service connects it may be replaced by the service's
     * own playlist object, so both then share one instance.
     */
    private Playlist playlist;
    /**
     * Next visibility the blink timer applies to the current time text; flipped on each tick.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Cache cacheIndex;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it touch views safely from any caller.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh action item, or null while the options menu has not been built or the item was
     * removed; showRefreshButton then only records the request.
     */
    private MenuItem refreshMenuItem;
    private int displayRotation = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records a refresh progress request made before the menu existed; onCreateOptionsMenu replays
     * it and the flag is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Builds the share text for one track: the title with artist, album and year in parentheses,
     * then the uri for remote items, all wrapped in the listening_to string. For title "Song",
     * artist "A", no album, year "1999" and a remote uri U, the text inside is "Song (A, 1999) U".
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, and ", " goes only between fields that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // A remote item's uri follows after one space, so the recipient of the share can
                // reach the stream or file.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of the ringtone flow. The code and index are stored first because the rationale
     * dialog and onRequestPermissionsResult read them later, and the permission result itself
     * carries only the request code, not the playlist index.
     */
    private void ensureStoragePermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestTarget = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the request first; only its
            // positive button triggers the actual permission request, while the negative button
            // and cancelling drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, because this listener
                                // runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio239040.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClick, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTarget = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly and its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the action runs at once. A code other than 1 to 3 does
            // nothing, and the pending pair is cleared either way.
            switch (requestCode) {
                case REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_SETTINGS_ALARM:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTarget = -1;
        }
    }

    /**
     * First step of the ringtone flow on devices where settings need explicit consent. The
     * dialog's positive button opens the system screen with request code 50, and onActivityResult
     * then continues with ensureStoragePermission using the stored code and index, so the pair
     * must stay set until that result returns.
     */
    private void ensureWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestTarget = index;

        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the "package:" data opens the
                        // screen for this app only.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTarget = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTarget = -1;
            }
        });
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index, which is how
     * onContextItemSelected finds the track again; nothing is added when there is no playlist or
     * the index is out of range.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                // Track info is offered only when the row has an item; otherwise only the generic
                // header title is set.
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) { // no ringtone option if it's a tablet or other no-telephony device
                    contextMenu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check only asks
     * the system from M onward.
     */
    private boolean canWriteSettings() {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }

        return allowed;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239040_activity_title);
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
     * A null TelephonyManager counts as telephony, so only a manager reporting PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasTelephony() {
        boolean telephony = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephony = true;
        }

        return telephony;
    }

    /**
     * Clearing startProgressWhenReady keeps a later onCreateOptionsMenu from calling
     * showRefreshButton again.
     */
    void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when html is non-null and differs from lastBadHtml; with lastBadHtml still null, any
     * non-null html counts as new.
     */
    private boolean isNewTrackInfo(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False when either side is missing. The controls use this to choose between sending commands
     * to the service and only moving the local selection.
     */
    private boolean isServiceOnCurrentPlaylist() {
        boolean matches = false;

        if (audioService != null && playlist != null) {
            matches = playlist.matches(audioService.getPlaylist());
        }

        return matches;
    }

    /**
     * Looks up the stored value for the url in the cache service and tests whether a file exists
     * at that path; the short-circuit avoids the lookup for a null or empty url.
     */
    private boolean isCachedFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getString(url)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * a maximum age. The outcome comes back by broadcast to PlaylistManagerReceiver, which adopts
     * a loaded playlist or starts an expansion when nothing was loaded.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent playlistManagerIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.action.LOAD", null, this, Audio239040_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        playlistManagerIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Name of a ringtone type for toasts; any type other than the three RingtoneManager constants
     * throws, and every caller here passes one of those three.
     */
    private String ringtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playback state name and current index, so setupPlaylistAdapter can scroll back to the same
     * row. Nothing is stored while layoutManager is null.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(SAVED_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist object is handed to the manager through its static setter before startService,
     * since the intent itself carries only the file name; reversing the order would let the
     * service start without the playlist to save.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.action.SAVE", null, this, Audio239040_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        Audio239040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Runs the checks in order: external storage mounted, a playlist, an item at the index, not a
     * live stream, and telephony when the type is ringtone. Each failed check ends in its own
     * toast; passing all of them hands the item, folder and type to SetRingtoneService, which
     * reports back through SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        String mode = ringtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mode), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mode = ringtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mode), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop leaves it cached while it clears
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it so
     * getRepeatMode returns it later. The toast shows only for a non-empty text, so menu choices
     * that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * Sets the mode on both playlists and shuffles each when turning shuffle on. The service list
     * is reshuffled only when its order differs from the local list, so a list already in the
     * activity's order, including a shared object, is not shuffled a second time. Turning shuffle
     * off does not reorder anything here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Without a local playlist the condition is true, so a service list is always
            // reshuffled when shuffle is turned on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key to decide whether the up
        // navigation has a parent to return to.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and an action is
     * pending, the flow continues to the storage permission step with the stored pair; if not, the
     * pending pair is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTarget != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestTarget);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop always go to the service;
     * previous and next go to the service only when it plays this playlist, otherwise they just
     * move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The play button first hands this playlist to the service, so playback always
                    // follows the list shown here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Commands are sent as intents to the service's own class with the action it
                    // names, through startService, and not as direct method calls.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // The service is on another playlist or absent: the selection moves back one track
                // locally and the rows redraw, but nothing plays.
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, starting from the stored
                // mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles a context menu choice. The item id is the row index given in onCreateContextMenu,
     * and -1 sends the item to the superclass. Every known group returns true even when a guard
     * stops the action, so the menu consumes the choice.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = false;

        int index = item.getItemId(); // this will be the array index for selected item
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Only records the track and shows the progress dialog; onPrepareDialog starts the
                // actual fetch for pendingTrack.
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    retval = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_STREAM: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; on any other row the choice is consumed without effect.
                case CONTEXT_MENU_GROUP_PAUSE: {
                    boolean canPause = false;
                    if (audioService != null && playlist != null) {
                        canPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    }
                    if (canPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    retval = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP: {
                    boolean canStop = false;
                    if (audioService != null && playlist != null) {
                        canStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    }
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    retval = true;
                    break;
                }
                // Reset on the current track seeks the service to 0 and sets the cached position
                // to 0. On any other row only the cache entry is reset, and the rows redraw only
                // when something changed.
                case CONTEXT_MENU_GROUP_RESET: {
                    boolean updateAdapter = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.putInt(url, 0);
                            }
                            updateAdapter = true;
                        } else {
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.putInt(url, 0);
                                updateAdapter = true;
                            }
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    retval = true;
                    break;
                }
                // Both download entries share this branch; only DOWNLOAD_PLAY sets autoplay. A
                // bound cache service gets a direct call; otherwise an intent starts the cache
                // service, so a download works before the binding completes.
                case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With autoplay set, AudioCacheServiceReceiver plays the track once a
                            // broadcast with the AUTOPLAY extra arrives.
                            final boolean autoplay = item.getGroupId() == CONTEXT_MENU_GROUP_DOWNLOAD_PLAY;
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, autoplay);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            }
                            if (autoplay) {
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    retval = true;
                    break;
                }
                // Cancelling needs the bound cache service; without it the choice is consumed and
                // nothing happens.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            cacheService.cancelDownload(fileName);
                        }
                    }
                    retval = true;
                    break;
                }
                // Like download, deletion falls back to a start intent when the cache service is
                // not bound.
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            if (cacheService != null) {
                                cacheService.deleteFile(fileName);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", fileName);
                                startService(intent);
                            }
                        }
                    }
                    retval = true;
                    break;
                }
                // Ringtone, notification and alarm follow the same chain: the write-settings
                // consent if missing, then the storage permission, then setAsRingtoneType. With
                // both granted the action runs at once inside ensureStoragePermission.
                case CONTEXT_MENU_GROUP_SET_AS_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (!canWrite) {
                            ensureWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, index);
                        } else {
                            ensureStoragePermission(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, index);
                        }
                    }
                    retval = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (!canWrite) {
                            ensureWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, index);
                        } else {
                            ensureStoragePermission(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, index);
                        }
                    }
                    retval = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_SET_AS_ALARM: {
                    if (alarmMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (!canWrite) {
                            ensureWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_ALARM, index);
                        } else {
                            ensureStoragePermission(REQUEST_CODE_WRITE_SETTINGS_ALARM, index);
                        }
                    }
                    retval = true;
                    break;
                }
                // Shares a plain-text description of the chosen track through ACTION_SEND; with no
                // playlist or no item a toast shows instead and no activity starts.
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem1 = playlist.getItem(index);
                            if (audioItem1 != null) {
                                String description = describeTrack(audioItem1);
                                // Falls back to a listening_to text built from the ThemeColors
                                // name for themeColor when the description is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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
                    retval = true;
                    break;
                }
                default: {
                    retval = super.onContextItemSelected(item);
                }
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Sets up the control bar, the list and the playlist. The playlist is either built at once
     * from resources or requested from the manager service; in the second case it arrives later
     * through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio239040_activity_title);

        // The stub is inflated before the buttons are looked up, so controls inside the inflated
        // layout can be found and wired below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            // The stub is hidden when inflation gives no view.
            View view = stub.inflate();
            if (view == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; unlike the buttons it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track info dialog texts and flags; gettingTrackInfo is true when a fetch
        // was pending at save time, and onPrepareDialog starts it again for the restored
        // pendingTrack.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);

            // A restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;
        // When the manager service is already loading, for example across a recreation, its result
        // arrives by broadcast and nothing new is started here.
        boolean isManagerLoading = Audio239040_PlaylistManager.isLoading(this);
        if (!isManagerLoading) {
            // Expandable arrays go through the manager: needRefreshAction keeps the refresh item
            // and the saved file is loaded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239040_track_types, R.array.Audio239040_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day, or 0 while a track info dialog is showing or being
                // fetched; the value is only passed on to the manager service.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? MAX_PLAYLIST_FILE_AGE_MILLISECS : 0);
                loadPlaylistFile(maxAge);
            } else {
                // Arrays that need no expansion become the playlist right here, with the stored
                // shuffle and repeat modes, and the adapter is attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_STORAGE_FOLDER;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio239040_track_files, R.array.Audio239040_track_titles, R.array.Audio239040_track_descriptions, R.array.Audio239040_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is loading, expandability is computed only to
            // decide about the refresh action; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239040_track_types, R.array.Audio239040_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio239040_PlaylistManager.isExpanding(this)) { // don't wait for playlist expansion to complete
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The click and cancel listeners given to the builder both clear showingTrackInfo,
                // so a closed dialog is not saved and shown again after recreation.
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            }
            // Indeterminate progress while track info loads. Cancelling stops the task, forgets
            // the pending track and removes the dialog so the next request builds it anew; with no
            // task running the cancel changes nothing here.
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items by their flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retval;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for showRefreshButton; a progress request made before the menu
        // existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        retval = super.onCreateOptionsMenu(inflater, menu, false);

        return retval;
    }

    /**
     * Stops the track info fetch and the blink timer and drops the service reference, so callbacks
     * arriving after destruction see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    /**
     * Handles toolbar and overflow items. Items that leave retval false are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String description = "";
                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, appending the uri of a remote current item; otherwise it describes
                // the playlist's current track.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = describeTrack(audioItem);
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                retval = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the list position first, so setupPlaylistAdapter scrolls back to
                // it when the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                retval = true;
                break;
            }
            // The shuffle items leave retval false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio239040.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            }
        }

        if (!retval) {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialog just before it shows. For the info dialog each section's heading, line and
     * text are shown together when the value is non-empty and hidden together otherwise. For the
     * progress dialog this is where the fetch for pendingTrack starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restored scroll offset is posted rather than applied
                                // directly, so it runs after this method returns, once the dialog
                                // shows the text just set.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            if (pendingTrack != null) {
                final AudioItem audioItem = pendingTrack;

                // Live streams fetch stream metadata only when isNewTrackInfo accepts the uri;
                // otherwise the dialog shows right away with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingTrack = audioItem;
                        final MetadataFetchTask.ResultListener streamListener = new TrackInfoFetcher_ResultListener(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    final TrackInfoListener fileListener = new Audio239040_TrackInfoLoadedListener(this, audioItem);
                    // Asset tracks are read through an asset file descriptor; other tracks go to
                    // FileInfoTask by uri. Both listeners are expected to end in showTrackInfo,
                    // which clears the task and pendingTrack.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(fileListener);
                        trackInfoTask = metadataTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The path joins the playlist folder and the uri: folder "audio" and
                            // uri "a.mp3" give "audio/a.mp3"; a null or empty folder leaves
                            // "a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task state is cleared at once, and the dialog removal
                            // and toast are posted, so they run after the dialog that is being
                            // prepared has been shown.
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);

                                        String errorMessage = getString(R.string.unable_to_get_track_info);
                                        // The track title, when present, is added to the message
                                        // in parentheses.
                                        String name = (audioItem != null ? audioItem.title : null);
                                        if (name != null && name.length() > 0) {
                                            errorMessage += " (" + getString(R.string.for_track, name) + ")";
                                        }
                                        Toast.makeText(Audio239040.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending track, for example after a recreation without a fetch in
                // progress, the dialog is removed again and an error toast explains why.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            Toast.makeText(Audio239040.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int selectedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(selectedItemId);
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
                int selectedItemId;

                switch (repeatMode) {
                    // Any other mode is shown as OFF.
                    default:
                    case OFF: {
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                menuItem = subMenu.findItem(selectedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries only the request code, so the index comes from pendingRequestTarget. An
     * empty grantResults means the request was interrupted and is treated as a denial. The pending
     * pair is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_WRITE_SETTINGS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestTarget = -1;
    }

    /**
     * Coming back to a stopped activity with an expandable playlist: an already expanded playlist
     * is expanded again, a saved one is reloaded with the one-day limit, and any other status
     * starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio239040_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(MAX_PLAYLIST_FILE_AGE_MILLISECS);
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
        // Marks that the activity is being recreated; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the UI flags that onCreate restores. pendingTrack is
     * stored only when a fetch is pending, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrack);
        }

        savedInstanceState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // last stored value stays in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the services and registers the receivers; every step here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the playback service if needed; the START action and
        // PLAYER_TYPE extra travel in the binding intent.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers listen for the broadcast actions added to each filter; registering a
        // receiver only while its field is null guarantees one registration per start.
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
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache service queues its index load as soon as it connects; the LOADED broadcast
            // then reaches AudioCacheServiceReceiver.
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

        // Runs before the service is connected as well; onServiceConnected calls updateSeekBar
        // again once the binding completes.
        updateSeekBar(); // updates seekbar and play/pause buttons
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync, and
     * unbinds and unregisters everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean saving = Audio239040_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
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

        // Clearing the cached title view makes the next updateSeekBar set the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * A background color of -1 leaves the control bar background unchanged; the text colors are
     * applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Makes the index current, then asks the service to play it with this playlist. Nothing is
     * sent when the adapter has no item at that index or the service is not known yet. The
     * recycler must already exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                startService(intent);

                // The title view is cleared so that the following updateSeekBar refreshes the
                // title for the new track.
                trackTitleView = null;
                // When the binding was lost, the play intent itself is used to bind again;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText follows every title change, so onSaveInstanceState saves the text last shown.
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
     * Starts an expansion: an empty playlist carrying the id and current modes is handed to the
     * manager statically, and the intent names the resource arrays to expand and asks for a save
     * afterwards. The expanded result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh
     * progress stays shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239040_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_STORAGE_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expandingPlaylist = expander.build();
        Audio239040_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239040_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239040_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239040_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239040_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshButton();
    }

    /**
     * Attaches the adapter the first time and afterwards only swaps its playlist, so the recycler
     * keeps a single adapter. It then scrolls to the row saved by savePlaybackPosition, defaulting
     * to row 0.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int rowLayoutId = R.layout.audio_list_row_audio239040;
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutId));
                // The rows show the cache entries' states, also when the cache loaded before the playlist.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(SAVED_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // With a pending refresh, track 0 starts when the service is stopped, or paused on
                // a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name must be a constant written by setRepeatMode, since valueOf throws for any
     * other string; with no stored value the default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the stored name must match a ShuffleMode constant, and the
     * default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Without the menu item the request is only recorded in startProgressWhenReady, and
     * onCreateOptionsMenu acts on it once the item exists.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Entry point for the fetch listeners. It clears the task state at once and posts the dialog
     * work to the main thread handler, so it may be called from any thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 md) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // The comparison with TrackInfo2.empty() is by identity, so only that exact
                    // empty instance counts as no metadata.
                    if (md != null && md != TrackInfo2.empty()) {
                        String cr = System.getProperty("line.separator");
                        String title = md.getSongTitle();
                        if (title.length() > 0) {
                            // With a song title the dialog title becomes the track title, two line
                            // separators, then the song title.
                            trackInfoTitle = audioItem.title + cr + cr + title;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // trackInfoShoutcast is a five-line block: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, taken from the metadata fields.
                        trackInfoShoutcast = (md.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + cr +
                                getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + cr +
                                getString(R.string.metadata_peak_listeners, md.peakListeners) + cr +
                                getString(R.string.metadata_max_listeners, md.maxListeners) + cr +
                                getString(R.string.metadata_bitrate, md.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so their sections stay
                    // hidden for results that come through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener is given to two builder calls and tells the buttons apart by its
     * which argument; the cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.c.a(this).b(message).a(onClick).b(onClick).a(onCancel).b().show();
    }

    /**
     * Reusing one Toast lets rapid mode changes replace the text instead of queueing a separate
     * toast for each one.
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
     * Exactly one of the two buttons is visible: pause only when playing on this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isServiceOnCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the dimmer accent color, while ONE_TRACK and ALL_TRACKS use the toolbar text color,
     * ONE_TRACK with the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryAccentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryAccentColor);
                    // The later setColorFilter replaces the earlier one, so the icon ends up in
                    // toolbarTextColor.
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL restores the icon and the dimmer accent color; SHUFFLE only recolors the current
     * icon with the text color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * playlist; then its maximum is the track duration and a position of -1 shows as 0 and "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every second while playing, so this
                        // starts the polling loop once.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service is on this playlist; the
                // time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnCurrentPlaylist()) {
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
     * A textColor of -1 takes the color from the toolbar theme. The accent color is the theme's
     * secondary text color, falling back to the text color when no toolbar theme resolves. Shuffle
     * and repeat use the accent; the indicator methods may recolor them later.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        accentColor = toolbarTextColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected when both lists hold the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's current playlist, the index
                // lookup is skipped. Otherwise the new list is handed over only if it is the same
                // playlist as the service's list. Another playlist leaves the service untouched,
                // because of the early return.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // item the service is playing; otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri.
                    int currentIx = servicePlaylist.getCurrentIndex();
                    if (currentIx == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIx), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIx = newPlaylist.indexOf(audioItem);
                            if (currentIx == -1) {
                                currentIx = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIx = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIx)) {
                        newPlaylist.setCurrentIndex(currentIx);
                    }
                }
                // The new list takes over the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so the service always ends up holding
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Track info dialog texts, filled by showTrackInfo or the hide and update helpers, read by
     * onPrepareDialog and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile, so reads in isNewTrackInfo see the latest write from any thread.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running track info fetch; the progress dialog's cancel and onDestroy cancel it.
     */
    Loadable trackInfoTask;
    String trackInfoYear;
    /**
     * Receives the playback service on connection. The UI is refreshed from it, and the two
     * playlists are reconciled: an empty service list takes this playlist, while a matching one
     * replaces this playlist so both share one object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused makes the current time text blink at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object keeps the activity and the service on one
                    // playlist, so later index changes are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the connection existed starts track 0 now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service and queues loading of its index file; the LOADED broadcast later
     * starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad("Audio239040_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheIndex = null;
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Ticks while paused and flips the current time text between visible and invisible. On the
     * first tick blinkVisible is false, so the text hides and the flag becomes true. The state
     * broadcasts stop it and force the text visible again.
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

    /**
     * Polls the service position once a second. A position of -1 sets progress -1 with the text
     * "0:00". Rescheduling stops when playback stops; the Playing broadcast calls updateSeekBar,
     * which starts the loop again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache entries with the files on disk and with the playback service, working
     * in doInBackground off the main thread. The activity field must be set before execute. The
     * result says whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239040 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notify = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isOnServiceList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() becomes the item each
                    // track is compared with.
                    AudioItem currentItem = (isOnServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag is cleared unless caching is enabled
                                // and the file is still on disk. Each change sets notify.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileOnDisk(url))) {
                                        activity.cacheService.putBoolean(url, false);
                                        notify = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Entries still marked PLAYING or STREAMING that are not the
                                // service's current item go back to STOPPED, unless auto-download
                                // is on and the entry is QUEUED; in that case a downloadable,
                                // non-live track is downloaded instead.
                                if (!shouldDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!isOnServiceList || !isCurrentItem)) {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                        notify = true;
                                    }
                                } else {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                            }
                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the entry as it is.
                            if (isOnServiceList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        notify = true;
                                    } else {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        notify = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are reconciled.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileOnDisk(url))) {
                                        activity.cacheService.putBoolean(url, false);
                                        notify = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask passes its result as an Object.
            return new Boolean(notify);
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }

        /**
         * Runs on the main thread; a cancelled task, for example after onStop, does not touch the
         * adapter.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean notify = ((Boolean) result).booleanValue();
            if (!isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: LOADED starts the sync, ERROR shows the message, and any
     * other action carrying a true AUTOPLAY extra plays the track matching its FROM_URI. After
     * every broadcast the adapter receives the cache again so the rows show the current state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(intentAction)) {
                // The loaded entries are brought in line with the files and the player.
                Audio239040.this.cacheSyncTask = new CacheSyncTask();
                // The activity is set before execute because doInBackground reads all its data
                // through this field.
                Audio239040.this.cacheSyncTask.activity = Audio239040.this;
                Audio239040.this.cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(intentAction)) {
                Audio239040.this.showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && Audio239040.this.playlist != null) {
                // Downloaded to be played: it plays from the cache.
                Audio239040.this.playTrackAt(Audio239040.this.playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) Audio239040.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Audio239040.this.cacheService);
            }
        }
    }

    /**
     * Handles playback service broadcasts, ignoring all of them while the service is not playing
     * this activity's playlist. State changes update the title, buttons, seek bar and blink timer,
     * then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String nowPlayingText;
            if (isServiceOnCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState constant name, because valueOf
                    // throws for any other string.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        case Preparing: {
                            if (audioService != null) {
                                nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A stop empties the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int newPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);

                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no_track placeholder; while the player
                    // is stopped and the title is not that placeholder, the text is blanked so no
                    // stale title appears.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (nowPlayingText != null) {
                        setTrackTitle(nowPlayingText);
                    }
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the current one, a missing file starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // && binds tighter than ||, so updateService is false when there is no service, or
                // when the service holds a list that differs from the playlist about to be
                // replaced; it stays true when the service has no list at all.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The modes come from preferences, so settings changed while the playlist was
                // loading take effect on the restored list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist restoredPlaylist = Audio239040_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again right away, with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isServiceOnCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the arrays are expanded instead; that result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a loaded playlist, without the save, since the expand intent
                // already asked the manager to save; the refresh progress is then hidden.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio239040_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes anything here.
                String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
                // nothing to update
            }
        }
    }

    /**
     * Track whose info is being fetched: set from the context menu, saved across recreation, and
     * cleared by showTrackInfo, a failed fetch, a cancelled dialog or onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * True while the info dialog is showing; the dialog's listeners clear it and onCreate restores
     * it from the saved state.
     */
    boolean showingTrackInfo;

    // Empties the texts that the track info dialog shows.
    void hideTrackInfoLoading() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void updateTrackViews() {
        trackInfoScrollY = 0;
    }
}
