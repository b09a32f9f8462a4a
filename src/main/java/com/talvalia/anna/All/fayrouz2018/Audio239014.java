/*
 * Shows an audio playlist with playback, shuffle, repeat and seek controls, plus per-track menus
 * for track info, sharing, caching and setting ringtone, notification or alarm sounds. Playback
 * lives in AudioService, which is bound in onStart, unbound in onStop and driven by start-service
 * intents; its broadcasts update the views. The playlist comes from resource arrays or a playlist
 * manager service whose broadcasts replace the playlist field, sync it into the player and refresh
 * the adapter. Shuffle and repeat modes persist in shared preferences. Setting a sound chains
 * write-settings permission, storage permission and a service, with the pending request held in
 * fields.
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

@SuppressWarnings("WeakerAccess")
public class Audio239014 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable returns its
     * isReachable answer for the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set only from onToolbarSwatchReady when it brings a base color other than -1, and then
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation, and it is compared with the no_track string to decide whether a stopped
     * player blanks the title.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can still hold the
     * service after onStop unbinds; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and nulled in onStop; the null test in onStart
     * keeps it from being registered twice. setRingtoneReceiver, playlistManagerReceiver and
     * audioCacheServiceReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The cache service is bound only for the podcast player type. The flag turns true in
     * cacheConnection's callback and tells onStop whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on each cache LOADED broadcast and cancelled in onStop, which also ends its loop
     * between items.
     */
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * -1 means not yet resolved. onCreate fills it from the theme once, and share text falls back
     * to the name of this color when no track text is available.
     */
    int defaultColor = -1;

    /**
     * Root of the inflated track-info layout; onPrepareDialog fills its rows, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track-info dialog. It is saved with the track-info
     * texts below so a recreated dialog reopens at the same place, and showTrackInfo resets it to
     * 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the track-info menu choice until the
     * result or fallback shows, and it is parcelled on save so onCreate knows a dialog was
     * opening.
     */
    AudioItem gettingTrackInfo;

    /**
     * -1 in both fields means no sound request is pending. They are set before any permission
     * prompt and cleared on every outcome, because the settings and permission results arrive in
     * separate callbacks that have only these fields to go on.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Running track-info fetch; it is cancelled when its progress dialog is cancelled, when a
     * request is ended through cancelTrackInfoRequest, and in onDestroy.
     */
    Loadable trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose URI equals it gets empty info instead of a
     * metadata fetch. Volatile, so a write on any thread is visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Decided from the track type and file arrays. When true, the playlist is loaded and expanded
     * by the manager service, saved in onStop and reloaded in onRestart; otherwise it is built
     * directly in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next refreshAdapter with a bound service, or the next service connection,
     * starts track 0; onCreate always resets it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set, and null whenever that flag
     * is off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu item existed. onCreateOptionsMenu
     * replays it, stopRefreshAction clears it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's button and its cancel
     * clear it, and while it is set onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. Loaded, expanded or built results replace it, and after a
     * service connection it may be the very object the service plays, so changes made through
     * either side reach both.
     */
    private Playlist playlist;
    private Cache cacheConnectionState;

    /**
     * View caches filled lazily by their setters. seekBar and trackTitleView are dropped in
     * onStop, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences in every onStart; only PODCAST binds the cache service.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls and mode indicators. applyToolbarColors overwrites both, so these
     * starting values apply only before it runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindRequested turns true before bindService is called, and serviceBound turns true when the
     * connection arrives. Together they keep onStart and playTrack from binding twice while a bind
     * is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context-menu entries and the share toolbar action. All are true here, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink step applies; it flips after every step.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * posts its view work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Dialog ids for showDialog and permission request codes live in separate spaces, so sharing
     * the value 2 does not clash. The request codes also name the sound kind and are mapped to
     * RingtoneManager types in requestStorageThenSet and onRequestPermissionsResult.
     */
    private static final int Dialog_TrackInfo = 2;
    private static final int Dialog_GettingTrackInfo = 3;
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    private int displayRotation = -1;

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. It stores
     * the code and index first so the asynchronous permission result can find them. Without
     * storage permission it asks, showing an explanatory dialog first when the system says a
     * rationale is due. With permission it calls setAsSound at once: for example, code 2 and index
     * 4 become setAsSound(4, TYPE_NOTIFICATION).
     */
    private void requestStorageThenSet(int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Need to request storage permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Provide an additional rationale to the user.
                DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system prompt, reusing the
                        // stored code so onRequestPermissionsResult maps it back; any other button
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio239014.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio239014.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Audio239014.this.permissionRequestCode = -1;
                                Audio239014.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // The cancel listener clears the pending fields too, so backing out of the dialog
                // leaves no stale request for a later result.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveAction,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio239014.this.permissionRequestCode = -1;
                                Audio239014.this.pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is due, so this asks at once; the answer arrives in
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else
        {
            // We already have permission, so handle as if we got permission.
            switch (permissionRequestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Nothing waits on a callback in this branch, so the pending request ends here.
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Below API level M (23) writing system settings needs no runtime grant, so the answer is true
     * there; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of setting a sound when writing settings is not yet allowed. Once the user
     * agrees, the system write-settings screen opens for a result; onActivityResult then checks
     * again and hands the stored code and index to requestStorageThenSet. Refusing or cancelling
     * clears them.
     */
    private void requestWriteSettings(int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = index;

        DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // rather than the full list.
                        permissionIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        Audio239014.this.startActivityForResult(permissionIntent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                        break;
                    }
                    default: {
                        Audio239014.this.permissionRequestCode = -1;
                        Audio239014.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveAction,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio239014.this.permissionRequestCode = -1;
                        Audio239014.this.pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen is handled here; every result still reaches super afterwards.
        switch (requestCode) {
            case REQUEST_CHANGE_SYSTEM_SETTINGS:
                // The grant is checked again instead of relying on the result code that the
                // settings screen returns.
                if (canWriteSettings()) {
                    // Both fields are -1 when no sound request was pending, so an unrelated return
                    // from settings does nothing.
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        requestStorageThenSet(permissionRequestCode, pendingItemIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each sound code uses the index stored before the prompt. A denial, or an empty result
        // array from a cancelled prompt, sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Unknown codes go to super, but the pending fields below are cleared for them too.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Last step of setting a sound. It checks, in order, that external storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream and, for ringtones only,
     * that the device has phone service; the first failed check shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index never reaches getItem; it becomes null and shows the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon with the inactive tint. SHUFFLE only
     * switches the tint to active and keeps the icon it already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Callers treat BUTTON_POSITIVE from the click listener as consent, and any other button or a
     * cancel as refusal, clearing their pending state on both refusal paths.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveAction,
                                   DialogInterface.OnCancelListener cancelAction)
    {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(positiveAction)
                .b(positiveAction)
                .a(cancelAction)
                .b()
                .show();
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist. It refreshes the
     * indicator, saves the mode under PLAYLIST_MODE, and shows a toast only when a message is
     * given: menu choices pass null and stay silent, while the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no local playlist or
                // hasSameOrder says the two orders differ, so an order that already matches the
                // local one is kept rather than shuffled again.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // getShuffleMode and getRepeatMode read the same named preferences file. commit writes
        // before returning, so the next read sees the new mode, which is stored by enum name and
        // turned back by valueOf.
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of play and pause. A playing service counts only when it plays this
     * playlist, so while another playlist plays, this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null gives false, as does a value equal to lastBadHtml; any other string gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track-info fields and opens the info dialog. The task and item are cleared first
     * because the request is over, and the view work is posted through the handler so a listener
     * on another thread can call this. Artist, album and year are emptied, so onPrepareDialog
     * hides those rows.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialog_GettingTrackInfo);

                    // An identity test: null and the shared empty() marker both take the plain
                    // branch, which shows only the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // Stream metadata with a song title shows the item title, a blank
                            // line, and then the song title.
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds a five-line block: online or offline from a non-zero status,
                        // current and unique listeners, peak, maximum and bitrate. The lines are
                        // joined by the system line separator, with none after the last line.
                        String onlineStatus = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog through onCreateDialog only the first time;
                    // onPrepareDialog runs on every show and copies these fields into its views.
                    Audio239014.this.showDialog(Dialog_TrackInfo);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * it accepts. The answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, on which
     * PlaylistManagerReceiver expands from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.action.LOAD", null, this, Audio239014_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239014_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Same sequence as setShuffleMode: the service and the local playlist get the mode, the
     * indicator follows, the mode is saved under REPEAT_MODE, and a toast appears only when a
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
     * repeat-one icon with the active tint, and ALL_TRACKS shows the plain icon ending with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * The saved preference wins, defaulting to OFF when nothing was saved; a stored name that is
     * not a RepeatMode constant makes valueOf throw. Only when the preferences object itself is
     * null does it fall back to the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as both the default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Display name for a RingtoneManager type, used inside toast texts. Any other type throws
     * IllegalArgumentException, which only the three sound kinds avoid.
     */
    private String getSoundTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound);
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * True only when the service is bound, a playlist exists and isSameAs says the service plays
     * it. The service receiver and the seek bar ignore the player otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null TelephonyManager counts as phone service; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored; otherwise the single toast gets the new text and is
     * shown again.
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

    // True if the cached copy of the given location exists on the file system.
    private boolean cachedFileExists(String location) {
        // The cache service's string for the location is taken as the file path. Without a bound
        // cache service, or with an empty location, the answer is false and no file is touched.
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getString(location)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field before calling, so the comparison
        // below is against that same object. When the service plays an unrelated list, it keeps
        // that list and this returns early. When it plays the same list, the new copy takes over
        // the playing position and playback state before being handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched for in the new list by
                    // item, then by URI, giving -1 when there is no current item or no match. For
                    // example, service index 3 on its current item gives 3; index -1 with the item
                    // found at 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index the new list does not hold is not applied, so the list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied whenever the service has a playlist, including when it matched, so the
                // screen reflects the real player state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist yet; startIndex is reset to 0 every
            // time the list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns the static helper's answer for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: it inflates the music controls, wires the buttons to onClick, sets up the
     * list, restores saved state and then gets a playlist. If the playlist manager is idle, an
     * expandable list is loaded from its saved file and any other list is built at once from
     * resource arrays. If the manager is busy, its broadcast delivers the list later. Binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio239014_activity_title);

        // The controls are inflated into the stub, and a null result hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id set in their own layout
            // instead of taking a new one.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
        // other buttons only need their click listener.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);

        }

        // Unlike the buttons, the recycler is used without a null check, so audio_main must
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so adapter changes skip a relayout of
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeColors.getDefault(this);
        }

        // True when the track-info dialog was open or being opened before recreation; in that case
        // the playlist is loaded with a max age of 0.
        boolean showingOrOpeningDialog = false;

        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item means the progress dialog was up, so a dialog counts as opening
            // even if the info dialog was not showing.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingOrOpeningDialog = true;
            }
            else {
                showingOrOpeningDialog = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Writes the restored text straight back to the title view, so the title survives
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any start-at-first-track request from an earlier instance is dropped.
        pendingRefresh = false;

        // The manager is idle, so this instance starts the loading itself.
        if (!Audio239014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239014_track_types, R.array.Audio239014_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // For example, a fresh start without dialogs passes 86400000 ms (24 hours), while
                // a recreation with a track-info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !showingOrOpeningDialog ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle and repeat modes and this class as owner, and is shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Audio239014_track_files, R.array.Audio239014_track_titles,
                                                  R.array.Audio239014_track_descriptions, R.array.Audio239014_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed so the menu still gets the refresh item;
            // after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239014_track_types, R.array.Audio239014_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // The service is already loading or expanding the playlist, so if it's expanding show refresh progress.
            if (Audio239014_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Allow volume control keys to work for music streams.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the banner ad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Check the starting rotation of the display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the active tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * With -1, the active color comes from the toolbar theme's text color, and it stays unchanged
     * when no toolbar theme resolves; any other value is used as it is. The inactive color is the
     * theme's secondary text color derived from the active one, or the active color itself without
     * a theme. Controls and texts get the active color, while the shuffle and repeat indicators
     * are reset to inactive until updateShuffleIndicator or updateRepeatIndicator applies the
     * active tint for an enabled mode.
     */
    private void applyToolbarColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                activeColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        }
        else {
            activeColor = baseColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context newToolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(newToolbarTheme, activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * With the refresh item present, the progress call on it is made now. Before the menu exists,
     * the request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the stored request even when no item exists, so a stop that arrives before the menu
     * cancels a queued start.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call and
     * otherwise swapping the playlist into it. It then hands the adapter the cache service,
     * scrolls to the row saved by savePlaylistPosition and, when a refresh is pending, may start
     * the first track.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239014));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);

            // Scroll to the saved location.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // getPreferences is private to this activity and separate from the named file that
            // holds the modes; with nothing saved, the list starts at row 0.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh waits for the service: with none bound, the flag stays set and the
            // service connection starts track 0 instead. With a service, track 0 starts if the
            // service is stopped or paused on another playlist; a service that is playing, or
            // paused on this list, is left alone.
            if (pendingRefresh && playlist != null) {
                if (audioService != null) {
                    // If the service was not playing the expanded playlist, start it at the first song.
                    boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                        playTrack(0);
                    }

                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's preferences. onPause and the refresh item call it, and
     * refreshAdapter scrolls back to the saved row.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (i == -1) {
                // Nothing is completely visible, so fall back to the top.
                i = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * The share action appears as a toolbar icon when enabled and is removed otherwise. The
     * refresh item is kept only when needRefreshAction is set; if a progress start was requested
     * before the menu existed, it is replayed now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the radio checks follow modes changed with the indicator
     * buttons. Any shuffle mode other than SEQUENTIAL checks the on item, and unknown repeat modes
     * check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = subMenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: id = R.id.repeat_mode_off; break;
                }

                MenuItem radioItem = subMenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handled items return true and stop there. The shuffle items always return false, as do the
     * repeat items without a playlist, so those, like unknown ids, are passed on to super. For
     * example, shuffle_mode_on sets SHUFFLE and then still reaches super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(Audio239014.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                result = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                result = false;
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
            }
            break;

            // With a track in the player, the share text is the listening_to text for a real
            // title, plus the URI for remote items. Without one, it is built from the playlist's
            // current item. Any path that leaves the text empty falls back to naming the default
            // color.
            case R.id.share: {
                String listeningToText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(Audio239014.this.getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }

                        listeningToText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
            }
            break;

            // The list position is saved first, so refreshAdapter can scroll back to it in the
            // rebuilt list.
            case R.id.refresh: {
                // Save the position of the playlist.
                savePlaylistPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            // Stop goes through a start-service intent to the service class, like every player
            // command here.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a rebuild of the playlist from resource arrays in the manager service. The manager
     * receives a playlist built from an expander with only this screen's id, modes and owner set,
     * through its static current-playlist slot; the intent carries the array ids, the file name
     * and a request to save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and
     * refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio239014_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio239014_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239014_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239014_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239014_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239014_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239014_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh progress.
        startRefreshAction();
    }

    /**
     * Syncs the seek bar and time labels with the service. The bar is enabled only while the
     * service plays this playlist; its maximum is the duration and its progress the position.
     * While playing, progressUpdater is posted for one second later and keeps reposting itself.
     * The listener seeks only on user drags, and only while this playlist is still the one
     * playing.
     */
    private void updateSeekBar() {
        // Looked up on every call, so the bar found after a restart is the one used.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack nulls trackTitleView, so the next call here rewrites the title
                    // from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the bar and label fall back to the
                    // start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setTimeCurrent(TimeFormatter.format(progress));
                            }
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
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even without a title view, so the text is still saved on recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lower-cases a fixed word, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and sends the play
     * action with the current index (0 without a playlist) and player type 0. Prev and next go to
     * the service only while it plays this playlist; otherwise they move the local current index
     * and redraw the rows. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK and
     * ALL_TRACKS back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // For example, with another playlist playing, prev only moves this list's current
                // index back and leaves the player alone.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press moves one step, and the toast names the mode that is now on.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Plays the track at index: it sets the index as current and looks up the item through the
     * adapter. With an item and a service, it hands over the playlist with auto-play off and sends
     * the play action with the index; for example, tapping row 2 sends TRACK_INDEX 2. Without a
     * service nothing is sent, but the current index still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter viewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = viewAdapter != null ? viewAdapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next updateSeekBar to look the view up again and rewrite the title from
            // the service.
            trackTitleView = null;

            // Without a connection, the play intent doubles as the bind intent, and
            // playerConnection calls updateSeekBar once it connects.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the share text for one item: the title, followed by any of artist, album and year in
     * parentheses joined by commas, and for remote items the URI after a space; without a title,
     * just the URI. For example, title T, artist A, no album and year Y give "T (A, Y)". The
     * result always goes through the listening_to format, even for a null item.
     */
    private String buildListeningText(AudioItem item) {
        String listeningToText = "";

        if (item != null) {
            String base = item.title;

            if (base != null && base.length() > 0) {
                listeningToText = base;

                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText += " (";

                    if (hasArtist) {
                        listeningToText += artist;

                        if (hasAlbum) {
                            listeningToText += ", " + album;
                        }

                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        listeningToText += album;

                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningToText += year;
                    }

                    listeningToText += ")";
                }

                if (item.isRemote()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }

                    listeningToText += item.uri;
                }
            }
            else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Each entry carries the playlist position as its item id and the action as its group: 6 track
     * info, 1 ringtone (only with phone service), 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reads both back. An invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // A null item still gets the sound and share entries, under a generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id holds the playlist index and the group holds the action; an id of -1 goes
     * straight to super, as do unknown groups. Groups 1 to 3 start the sound chain, 4 shares, 6
     * fetches track info, 11 and 12 download with and without auto-play, 13 cancels a download, 14
     * and 15 play, 16 pauses, 17 stops, 18 rewinds to the start and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 1: { // Save as ringtone
                    if (ringtoneMenuEnabled) {
                        // With settings writable, the chain goes straight to the storage
                        // permission step; otherwise the settings screen comes first and
                        // onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            requestStorageThenSet(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }
                }
                break;

                case 2: { // Save as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                }
                break;

                case 3: { // Save as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                }
                break;

                // Uses the same text as the toolbar share, but built for the chosen item rather
                // than the playing one.
                case 4: { // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningToText = buildListeningText(audioItem);

                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // The item is stored before showDialog because onPrepareDialog reads
                // gettingTrackInfo to choose and start the fetch.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(Dialog_GettingTrackInfo);
                        }
                    }
                }
                break;

                // Applies to downloadable, non-live items only. A bound cache service downloads
                // directly with its last argument true; otherwise a DOWNLOAD intent starts the
                // service with AUTOPLAY true, and the cache receiver plays the track when a
                // broadcast carries that flag.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            // Start playing the item after it's cached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                // Same as group 11 with auto-play off, so the item is only cached.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            // Just cache the item.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs a bound cache service; without one, nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 14: {
                    playTrack(index);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: {
                    playTrack(index);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause here, and stop in group 17, act only when the service plays this playlist
                // and the chosen index is its current track; other rows are ignored.
                case 16: {
                    boolean isCurrent = audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

                case 17: {
                    boolean isCurrent = audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

                // For the current track the service seeks to 0, and in both branches a bound cache
                // service stores 0 for the track's URI. Rows are redrawn only if something
                // changed, so a non-current track without a cache service does nothing.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index);
                        boolean update = false;

                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }

                            update = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                            if (viewAdapter != null) {
                                viewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // starts the service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Called once per id until removeDialog drops the dialog. The info dialog wraps the inflated
     * layout kept in trackInfoView, and both its button and a cancel clear showingTrackInfo. The
     * progress dialog is indeterminate; cancelling it stops the running fetch and removes the
     * dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case Dialog_TrackInfo: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            }
            break;

            case Dialog_GettingTrackInfo: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // A cancel that comes after the task was cleared does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, each of the artist, album, year, stream and
     * description sections shows its heading, line and text when its field has text, and hides all
     * three otherwise; an empty title shows track_has_no_title. For the progress dialog, it starts
     * the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Dialog_TrackInfo) {
            // Nothing is filled when the flag was cleared or the view was never inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                else {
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
        }
        else if (id == Dialog_GettingTrackInfo) {
            // A live stream gets a metadata fetch unless its URI equals lastBadHtml, in which case
            // empty info shows at once. Assets are read through a file descriptor, and anything
            // else goes to FileInfoTask with its URI. Each task is stored in trackInfoTask so a
            // cancel can stop it.
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataFetchTask.ResultListener listener = new Audio239014_TrackInfoResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    TrackInfoListener listener = new Audio239014_TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String location = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves the URI as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item there is nothing to fetch; the removal is posted, so it runs after
                // the current showDialog call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Dialog_GettingTrackInfo);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The scroll offset is read live from the
     * dialog only while it shows; otherwise no offset is written and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so refreshAdapter can return to the same row.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, SAVED
     * reloads the file with the same 24-hour limit, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio239014_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Undoes onStart. It saves the playlist unless the manager is already saving or expanding,
     * cancels the cache refresh, unbinds both services and unregisters every receiver, nulling
     * each one so onStart registers it again. Cached views are dropped and refresh progress stops.
     * audioService keeps its reference until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable &&
            !Audio239014_PlaylistManager.isSavingOrExpanding(this))
        {
                savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask  = null;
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

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear references.
        trackTitleView = null;
        seekBar = null;

        // Remove the refresh action.
        stopRefreshAction();
    }

    /**
     * Stops a pending track-info fetch and the blink timer, then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }

        audioService = null;
    }

    /**
     * Reads the player type and binds AudioService with a START intent unless it is already bound
     * or binding. It registers the service, ringtone and playlist manager receivers once each and,
     * for the podcast type, binds the cache service with its receiver. updateSeekBar then syncs
     * the controls with whatever service reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver later filters every one of these actions by whether this
            // playlist is the one playing.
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
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

            if (audioCacheServiceReceiver == null) {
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

        updateSeekBar();
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, which is set just
     * before the SAVE intent; its PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.action.SAVE", null,
                                   Audio239014.this, Audio239014_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239014_playlist.json");
        Audio239014_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * On connect, it takes the service from the binder, syncs the seek bar, starts the blink if
     * the player is paused, and then reconciles playlists. An empty service gets this list with
     * auto-play off, while a service holding the same list makes this screen adopt the service's
     * object, so both share one playlist. A pending refresh starts track 0, and the indicators are
     * redrawn from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            // A paused service blinks the time label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter viewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection is lost, not on unbindService; only the flag changes.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and queues loading of this screen's cache file; the LOADED
     * broadcast that follows starts CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueLoad("Audio239014_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * A base color of -1 leaves the controls background alone, and the theme color always goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int themeColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(themeColor);
    }

    /**
     * Negative positions are ignored; any other position plays at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Loaded and expanded lists take the same path: the saved shuffle and repeat modes overwrite
     * the list's own, then the list is synced into the service, shown, and the indicators are
     * redrawn. startPlaying is computed first, against the previous list, because the playlist
     * field is replaced next.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no list, or plays the list this screen held before the
                // load.
                boolean startPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back with the current modes.
                    savePlaylist();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio239014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops whether or not the manager delivered a list.
                stopRefreshAction();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must be a PlaylistStatus name, or valueOf throws; only
                // ERROR_EXPANDING stops the refresh progress.
                String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED starts a cache refresh, ERROR shows the message, and any other action whose
            // AUTOPLAY extra is true plays the track found by its URI. Every action then hands the
            // cache service to the adapter again, so the rows redraw.
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheRefreshTask = new CacheRefreshTask();
                cacheRefreshTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages unless the service is playing this playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // A null or unknown state name makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                        // A new track is starting: the title comes from the service, pause shows,
                        // the blink stops with the label left visible, and the position resets to
                        // 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");
                        }
                        break;

                        case Playing: {
                            // updateSeekBar sets the duration and starts the once-a-second
                            // updater.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;

                        case Paused: {
                            updatePlayPauseButtons(false);

                            // The time label blinks while paused. The other states stop the blink
                            // and make the label visible, since a blink step may have left it
                            // hidden.
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                        break;

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is blanked unless it already reads no_track.
                            if (statusText != null && !statusText.equals(Audio239014.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    // The rows redraw on every state change.
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped while no seek bar is held, as after onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setTimeCurrent(TimeFormatter.format(position));
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // replaced by an empty title unless the title already reads no_track; for
                    // example, a stopped player whose title shows a song name ends with an empty
                    // title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio239014.this.getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        switch (state) {
                            case Stopped: {
                                if (statusText != null && !statusText.equals(Audio239014.this.getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                            break;

                            default:
                                break;
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Id given to every expander built for this screen.
     */
    private static final String PLAYLIST_KEY = "Audio239014/playlist_719654_605300_239014";
    /**
     * Keys in the named preferences file used by the mode getters and setters.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Toggles the current time label to make it blink.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each step flips the label between visible and invisible. Stopping can leave it
            // invisible, so the service receiver sets it visible after each stop.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Copies the player position into the bar and label, then reposts itself one second
            // later while the service plays. A service that is not playing, or a null bar as after
            // onStop, ends the loop; a position of -1 writes -1 to the bar and 0:00 to the label.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Empties the texts that an earlier fallback or result left, before new ones are set.
    void cancelTrackInfoFallback() {
        // Until new text is set, onPrepareDialog would then hide every section and show
        // track_has_no_title.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void fetchURLForSharedTrack() {
        // onPrepareDialog scrolls the description to this offset.
        trackInfoScrollY = 0;
    }

    // The request is over once its result or the fallback shows: its task and item are dropped.
    void cancelTrackInfoRequest() {
        // A second call finds no task and only clears the item again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
    }

    /**
     * Brings cache entries in line with files, settings and the player. Off the main thread, it
     * walks the playlist until done or cancelled: downloaded entries lose their flag when caching
     * is off or their file is gone, queued items start downloading when auto-download is on, and
     * playing or streaming marks on tracks other than the service's current one become STOPPED.
     * This playlist's current track is marked STREAMING, PLAYING or PAUSED. Without a service only
     * the first rule runs. It reports whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needReload = false;

            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared in place
                    // of its current item, and isCurrentPlaylist keeps the marking below from
                    // running.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.contains(location)) {
                                CacheItem cacheItem = audioCacheService.getItem(location);

                                // Unpin the item unless caching is on and its file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && cachedFileExists(location))) {
                                    // For example, with caching disabled, an entry flagged as
                                    // downloaded loses the flag and a redraw is requested.
                                    audioCacheService.putBoolean(location, false);
                                    needReload = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry with auto-download on starts its download; only
                                // otherwise is a playing or streaming mark reset.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            audioCacheService.putEntry(location, CacheItem.CacheState.STOPPED);
                                            needReload = true;
                                        }
                                    }
                                }
                            }

                            // Runs for the current track whether or not it has a cache entry; a
                            // stopped service leaves its mark as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putEntry(location, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.putEntry(location, CacheItem.CacheState.PLAYING);
                                    }

                                    needReload = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.putEntry(location, CacheItem.CacheState.PAUSED);
                                    needReload = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String location = item.uri;

                            // Unpin the item unless caching is on and its file still exists.
                            if (audioCacheService.contains(location) && audioCacheService.getItem(location).downloaded
                                    && !(cacheEnabled && cachedFileExists(location))) {
                                audioCacheService.putBoolean(location, false);
                                needReload = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes an Object to onPostExecute, which unboxes it.
            return new Boolean(needReload);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, redraws nothing.
            boolean needReload = ((Boolean)result).booleanValue();

            if (!isCancelled() && needReload) {
                if (recyclerView != null) {
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
