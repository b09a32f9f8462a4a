/*
 * Shows a playlist of audio tracks with transport controls and drives a bound AudioService by
 * sending it action intents. The playlist is built at once from string-array resources, or, when
 * Playlist.isExpandable says so, requested from Audio237136_PlaylistManager, whose broadcasts hand
 * back a loaded or expanded list. Shuffle and repeat modes live in shared preferences and are
 * pushed into both the activity's list and the service's. Row context menus set ringtones after a
 * settings-then-storage permission chain, share a track, show track info through background tasks
 * and dialogs, or drive AudioCacheService downloads. onStart binds the services and registers
 * receivers; onStop undoes both and saves the list.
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

public class Audio237136 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * Doubles as the analytics activity type and as the stem of the event name: getEventName
     * lowercases it and adds a suffix, giving "audio_event".
     */
    protected static final String EVENT = "Audio";

    /**
     * One file name is sent with the LOAD, SAVE and EXPAND requests, so the playlist manager reads
     * and writes the same stored playlist for all three.
     */
    protected static final String DATA_FILENAME = "Audio237136_playlist.json";
    /**
     * Handed to the cache service's queueLoad as soon as the cache connection comes up.
     */
    protected static final String CACHE_FILENAME = "Audio237136_cache.dat";

    /**
     * Id set on both playlists this activity builds: the one made straight from resources in
     * onCreate and the shell made by expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio237136/playlist_719654_605300_237136";

    private static boolean trackInfoEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    /**
     * Example: EVENT "Audio" becomes "audio" plus "_event", that is "audio_event".
     */
    private static String getEventName() {
        return EVENT.toLowerCase() + "_event";

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the parent list is changed
        // in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");

    }

    /**
     * True when the track resources must be expanded by the playlist manager rather than read
     * directly; set in onCreate from Playlist.isExpandable or from saved state, it gates the file
     * save in onStop and the reload in onRestart.
     */
    private boolean isPlaylistExpandable = false;
    /**
     * When true, the first track is played once the list view refreshes or the player connects,
     * whichever acts on it first; both clear it afterwards, and onCreate resets it to false.
     */
    private boolean refreshPending = false;
    /**
     * Rotation of the default display read at the end of onCreate; it stays -1 if no display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Inflates the list menu and then keeps or drops the share and refresh items by flag. The
     * refresh item is remembered so showRefreshAction can start its progress view; if an expansion
     * began before the menu existed, startProgressPending is set and the progress starts here
     * instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with the share icon; when sharing is off it
        // is removed from the menu altogether.
        if (isShareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int shareIconResId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(shareIconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefreshAction is true only when the playlist was found expandable, so a
        // resource-built list shows no refresh item and refreshActionMenuItem stays null for it.
        if (needRefreshAction) {
            refreshActionMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshActionMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and ticks the shuffle and repeat submenu entries from the
     * stored modes, so the menu follows changes made with the indicator buttons below the list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeOptionsMenu = shuffleModeMenuItem.getSubMenu();
            MenuItem enabledItem;
            if (shuffleModeOptionsMenu != null) {
                // Read from preferences rather than from playlist, so the tick is right even
                // before any playlist has been loaded.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Set the checkbox
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    enabledItem = shuffleModeOptionsMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    enabledItem = shuffleModeOptionsMenu.findItem(R.id.shuffle_mode_on);
                }
                if (enabledItem != null) {
                    enabledItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeOptionsMenu = repeatModeMenuItem.getSubMenu();
            MenuItem enabledItem;
            if (repeatModeOptionsMenu != null) {
                // Example: a stored REPEAT_MODE of "ONE_TRACK" ticks the repeat_mode_single entry;
                // a mode not listed falls back to ticking the off entry.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Set the checkbox
                switch (repeatMode) {
                    case OFF:
                        enabledItem = repeatModeOptionsMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        enabledItem = repeatModeOptionsMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        enabledItem = repeatModeOptionsMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        enabledItem = repeatModeOptionsMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (enabledItem != null) {
                    enabledItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A case that sets itemHandled stops the item here; cases that leave it false also pass the
     * item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // The share text is chosen in three tiers: the service's now-playing text when the
            // service holds a track, otherwise the playlist's current item, otherwise the theme
            // name.
            case R.id.share: {
                // Get now playing text
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A title equal to the no_track string is treated as empty, so the placeholder
                    // text is not shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For a remote item the uri is appended after a space, so the shared text also
                    // carries where the audio comes from; local items add nothing.
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so nothing is taken from
                    // the playlist and the fallback text is used.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, appTheme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            }
            // The stop request goes through startService with the service's own stop action rather
            // than a direct method call, so the service receives it as a command intent.
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                itemHandled = true;
                break;
            }
            // The scroll position is saved first because expanding replaces the list, and
            // refreshPlaylistView scrolls back to the saved index when the PLAYLIST_EXPANDED
            // broadcast brings the new list.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            // The shuffle cases leave itemHandled false, so after the mode changes the item is
            // still passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are taken only while a playlist exists; with none, the item goes to
            // the superclass unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // This entry only shows a toast; it does not scroll to the playing row.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids pick the action and each entry's item id is the row position, which
     * onContextItemSelected reads back as its index. Nothing is added for an invalid position, so
     * the menu is then empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info dialogs; it is offered only when the row's item
                // exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (isRingtoneEnabled) {
                // Setting a ringtone needs a phone; hasTelephony also reports true when no
                // telephony manager is returned.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (isNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (isAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (isShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id; an id of -1 did not come from a row entry and goes
     * straight to the superclass. Every listed group ends as handled, while unknown groups return
     * the superclass result at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled;
        int position = item.getItemId();
        if (position != -1) {
            // Groups 1 to 4 and 6 match the entries built in onCreateContextMenu. The other groups
            // follow the same position-as-item-id rule.
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one chain: without write-settings
                    // access the user is first sent to the system screen and onActivityResult
                    // resumes with the storage permission step; with access the storage step runs
                    // now.
                    if (isRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestSettingsAccess(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (isNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestSettingsAccess(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (isAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestSettingsAccess(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    if (isShareEnabled) {
                        // A null intent after these checks means an error toast was shown and
                        // nothing is started.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, appTheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                case 6:
                    // The item is kept in pendingTrackItem before the progress dialog is shown,
                    // because onPrepareDialog reads that field to start the fetch task.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean live = audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Group 11 downloads and plays, group 12 only downloads; both are limited to
                // remote items that are not live streams. Without a bound cache service the same
                // request goes out as an intent to AudioCacheService, with the AUTOPLAY extra
                // matching the flag passed to download.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                String action = "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                String action = "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // without it nothing is cancelled though the entry still counts as handled.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row; playTrackAt does nothing beyond selecting it
                // if the adapter has no item there or no player is bound.
                case 14:
                    playTrackAt(position);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    eventName = getEventName();
                    screenName = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service is playing this very list and the
                    // row is its current track; any other row is ignored.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets a row's saved play position to zero. For the row the service is on, the
                // player also seeks to zero; for any other row the reset is only stored in the
                // cache, so without a cache service nothing changes and the rows are not redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uriString = playlist.getUri(position);
                                cacheService.putInt(uriString, 0);
                            }
                            reset = true;
                        } else {
                            if (cacheService != null) {
                                String uriString = playlist.getUri(position);
                                cacheService.putInt(uriString, 0);
                                reset = true;
                            }
                        }
                        // notifyDataSetChanged redraws every row so the reset position shows.
                        if (reset) {
                            // Update checkbox in list
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, through the bound cache service or, without it, a
                // DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                String action = "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE";
                                Intent intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip the itemHandled
                // step below.
                default:
                    return super.onContextItemSelected(item);
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Completes the storage request started by requestStoragePermission; pendingRingtoneType holds
     * the row position it saved, so the granted case sets the sound for that row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after any result, granted or not, and also for request
        // codes this activity did not start.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Saves the request and row first so a later callback can finish the job. If the storage write
     * permission is not granted, it either shows an explanation dialog whose allow button asks for
     * it, or asks at once; either way onRequestPermissionsResult finishes. If granted, the sound
     * is set now.
     */
    private void requestStoragePermission(int requestCode, int id) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = id;
        if (android.support.v4.content.a_2.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The negative button, any other button and a cancel all clear the pending fields;
                // only the positive button keeps them for onRequestPermissionsResult.
                DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionRequest rather than
                                // the requestCode argument, so the dialog uses whatever is pending
                                // when the button is pressed.
                                ActivityCompat.requestPermissions(Audio237136.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, allowListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The request code maps to a ringtone type: ringtone 1 to type 1, notification 2
                // to type 2, alarm 3 to type 4; any other code sets nothing.
                case REQUEST_RINGTONE:
                    setRingtone(id, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(id, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(id, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            // Cleared here because no callback comes back for an already granted permission.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request and row, then asks the user for write-settings access. Only the positive
     * button opens the system screen; its result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which keeps the chain going.
     */
    private void requestSettingsAccess(int requestCode, int id) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = id;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This action opens the system screen where the user lets an app modify
                        // system settings; the package: data selects this app's entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, allowListener, cancelListener);
    }

    /**
     * Shared by both permission chains; the listeners passed in decide what each outcome does to
     * the pending fields.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases have no such runtime
        // check, so true is returned there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A null manager counts as having telephony; only a phone type of PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for the ringtone type a phone; the first failure shows its toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4, so only the
                        // RINGTONE_TYPE constants may reach these toasts.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * still pending, the chain moves on to the storage permission; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resources. A shell playlist
     * with id, modes and owner is put in the manager's static slot before the EXPAND intent goes
     * out; the answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress
     * shows until hideRefreshAction.
     */
    private void expandPlaylist() {
        String action = "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, this.getApplicationContext(), Audio237136_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        builder.repeatMode = repeatMode;
        builder.ownerClassName = getClass().getName();
        Audio237136_PlaylistManager.setPlaylist(builder.build());
        // The four resource ids are passed, not the arrays; onCreate reads the same four arrays
        // directly when the list is not expandable.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237136_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237136_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237136_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237136_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the ActionItem's UI
        showRefreshAction();

    }

    /**
     * If the menu item does not exist yet, the request is stored in startProgressPending and
     * onCreateOptionsMenu replays it once the item is found.
     */
    private void showRefreshAction() {
        if (refreshActionMenuItem != null) {
            android.support.v4.view.g.b(refreshActionMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * startProgressPending is cleared in both cases, so a later menu creation does not start the
     * progress again.
     */
    private void hideRefreshAction() {
        if (refreshActionMenuItem != null) {
            android.support.v4.view.g.a(refreshActionMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Undoes onStart: saves the playlist file, cancels the cache sync, unbinds both services and
     * unregisters all four receivers. Each step is guarded by its flag or null check, so a step
     * onStart skipped is skipped here too.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isPlaylistExpandable) {
            // No new save is started while the manager reports a save in progress.
            if (!Audio237136_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        // The sync task reads activity fields from its background thread; its loop checks
        // isCancelled on each item, so cancelling ends it between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        if (serviceCacheBound) {
            unbindService(cacheConnection);
            serviceCacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // trackTitleView and seekBar are dropped: setTrackTitle finds the title view again,
        // updateSeekBar rewrites the title from the service while trackTitleView is null, and
        // progressUpdater stops reposting itself while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Only an expandable playlist is refreshed on return. A status of EXPANDED re-expands from
     * resources; SAVED reloads the file with a maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms,
     * one day; other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio237136_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String action = "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio237136_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and hands it the cache service; later calls only swap in
     * the new playlist. Then it scrolls to the saved top row and, if refreshPending is set, starts
     * the first track when the player is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio237136);
                playlistView.setAdapter(adapter);
                // A cache loaded before the list was shown gives the rows their states.
                adapter.setCache(cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Move the top listview item to the last saved position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // listIndex is written by savePlaylistState on pause and refresh; 0, the top, is
                // used when none was saved.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        // Example: a player paused on this same list is left alone; paused on
                        // another list, or stopped, it starts track 0.
                        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                            playTrackAt(0);
                        }
                    }
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Preferences decide first, with SEQUENTIAL as the default; the list, then the service, are
     * asked only when no preferences object is returned. Playlist.ShuffleMode.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences shuffleSettings = this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (shuffleSettings != null) {
            String name = shuffleSettings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Same order as loadShuffleMode with OFF as the default: preferences, then the list, then the
     * service; a stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences repeatSettings = this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (repeatSettings != null) {
            String name = repeatSettings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Stores the top row, the playback state and the current index in the activity's private
     * preferences; nothing is saved before layoutManager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the top listview item position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is saved as 0 so the
            // later scroll stays in range.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write DATA_FILENAME;
     * onStop and the PLAYLIST_LOADED branch call this.
     */
    private void savePlaylistFile() {
        String action = "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio237136_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        Audio237136_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's list, reshuffling it for SHUFFLE, then to the service's
     * list, which is reshuffled only when hasSameOrder says it differs from the activity's list or
     * when there is no activity list. The icon and the stored preference follow, and a non-empty
     * text is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist shuffledPlaylist = null;
        if (audioService != null) {
            shuffledPlaylist = audioService.getPlaylist();
        }
        if (shuffledPlaylist != null) {
            shuffledPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameContent = false;
                if (playlist != null) {
                    sameContent = shuffledPlaylist.hasSameOrder(playlist);
                }
                if (playlist != null) {
                    if (!sameContent) {
                        shuffledPlaylist.shuffle();
                    }
                } else {
                    shuffledPlaylist.shuffle();
                }
            }
        }
        // Icon and preference are updated even when neither list exists, so the next load picks
        // the mode up from preferences.
        updateShuffleIcon(mode);
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's list by field; icon and
     * stored preference follow, so the menu ticks and the next load agree with it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll and playback position on every pause, and clears the retainingConfig flag
     * set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save state
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Keeps the track info dialog state so onCreate can restore it after a rebuild: the pending
     * item, whether the dialog is up and its scroll offset, plus the refresh flags and the status
     * text. The scroll offset is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_IS_PLAYLIST_EXPANDABLE, isPlaylistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is kept across a configuration change; the flag it sets is cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean isShareMenuEnabled = true;
    /**
     * The refresh menu item, or null before the menu exists or when no refresh action is wanted.
     */
    private MenuItem refreshActionMenuItem;
    private boolean retainingConfig;
    /**
     * Set when the refresh progress was asked for before its menu item existed; saved in the
     * instance state so a rebuilt activity starts the progress again.
     */
    private boolean startProgressPending;
    /**
     * True when the menu should contain the refresh item; kept across rebuilds in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Stores the text in statusText first, so onSaveInstanceState keeps it even when the title
     * view cannot be found.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels an unfinished track info task and drops the pending item and the service reference;
     * the blink timer is stopped too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind again before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * On connect it reconciles lists: a non-empty service list that isSameAs ours replaces our
     * object, so both sides then share one list and its current track; an empty or missing service
     * list is given ours; a different non-empty list is left playing. Auto play is turned off
     * whenever the list is handed over.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceReference field rather than a
            // method on the binder.
            ServiceBinder myServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) myServiceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service shows a blinking clock.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        // Adopting the service's object keeps its current index and playback
                        // state, and the adapter is pointed at it so the rows show the playing
                        // track.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A play that was waiting for the service starts here with track 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its old reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean serviceCacheBound;
    private AudioCacheService cacheService;

    /**
     * The cache is queued for loading as soon as the service connects; a LOADED broadcast from the
     * cache then starts CacheSyncTask through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder myServiceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) myServiceBinder.serviceReference.get();
            serviceCacheBound = true;
            cacheService.queueLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is dropped but cacheService keeps its reference after a disconnect.
            serviceCacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Takes the playlist manager's answers. A loaded or expanded list is read from the manager's
     * static slot, given the stored modes and passed to the service and the rows; the refresh
     * progress is hidden after an expansion or an expansion error, and a failed load falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out against the old list before it is replaced. It stays
                // true when the service holds no list and is false when there is no service, so
                // the samePlaylist branch below always has a service to call.
                boolean samePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    samePlaylist = false;
                }
                // The modes are read from preferences before the list is swapped and then forced
                // onto the loaded list, so a file written with other modes does not override the
                // stored choice.
                Playlist.RepeatMode lastRepeat = loadRepeatMode();
                Playlist.ShuffleMode lastShuffle = loadShuffleMode();
                Playlist loadedList = Audio237136_PlaylistManager.getPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is written back to DATA_FILENAME at once.
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this list restarts the blinking clock, as
                    // onServiceConnected does.
                    if ((audioService != null) && (isServiceOnPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, the list is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode lastRepeat = loadRepeatMode();
                Playlist.ShuffleMode lastShuffle = loadShuffleMode();
                Playlist expandedList = Audio237136_PlaylistManager.getPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress stops whether or not an expanded list came back.
                hideRefreshAction();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a status name that matches no constant; only
                // ERROR_EXPANDING changes the screen.
                String statusName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the player service, keeping the current track when the service holds a matching list
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list. When the service holds no list, newList
        // is handed over as it stands.
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // matches is asked about the playlist field, which both callers have just set to
                // newList. If isSameAs also fails, the service's list is left alone and the method
                // returns without handing anything over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's current index is trusted only while the item at it is the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first as an item and then by uri. Example: service at index 3 but playing
                    // another item, found at 5 in newList, so newList's current index becomes 5;
                    // not found gives -1 and the index is left as it is.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))) {
                        // Try to find the item index
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newList.indexOf(trackItem);
                            if (index == -1) {
                                index = newList.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Last text put in the title view; kept in the saved state and compared with the no_track
     * string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * True only when a service and a list exist and the service holds this list by isSameAs; the
     * seek bar, prev and next, play and pause buttons and every player broadcast are gated by it.
     */
    private boolean isServiceOnPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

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
     * Registered in onStart while still null and set back to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheLoader cacheLoader;
    /**
     * The list the rows show; after onServiceConnected adopts the service's list, it is the very
     * object the service holds, so index changes show on both sides.
     */
    private Playlist playlist;

    /**
     * Started on each cache LOADED broadcast and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Replaced in onStart from PodcastPreferences; only PODCAST binds the cache service.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Binds the player service, registers the player, ringtone and playlist receivers when not yet
     * registered, and for the podcast player also binds the cache service and registers its
     * receiver. updateSeekBar runs last so the controls match whatever state the service already
     * has.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent player = new Intent(ACTION_START, null, this, AudioService.class);
            // The bind intent carries the START action and a player type of 0, the same type the
            // play button sends.
            player.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(player, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts sent with that category
            // still match it.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (streamType == PlayerType.PODCAST) {
            // serviceCacheBound turns true only in onServiceConnected, so a start before the
            // connection arrives binds again.
            if (!serviceCacheBound) {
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

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then gets a playlist:
     * through the manager when expandable, straight from resources otherwise, or left to a manager
     * that is already loading. Theme colours are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio237136_activity_title);
        // The controls layout is inflated into the stub; if inflating yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            final int layoutId = R.layout.music_controls;
            stub.setLayoutResource(layoutId);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            final int inflatedId = -1;
            stub.setInflatedId(inflatedId);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them; prev, next and the two indicators are only wired to onClick.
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when its items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Before anything reads appTheme, a -1 value is replaced with the default theme.
        loadThemeIndex();
        boolean startInfo = false;
        // Restores what onSaveInstanceState stored. startInfo is true when a track info fetch was
        // pending or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            startInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Only a saved title is written back; a fresh start leaves the title view as laid out.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            isPlaylistExpandable = savedInstanceState.getBoolean(STATE_IS_PLAYLIST_EXPANDABLE);
        }
        // refreshPending starts false, even across a rebuild.
        refreshPending = false;
        // When the manager is not already loading, the activity decides here how to get a list; a
        // loading manager is left to broadcast its result to the receiver registered in onStart.
        if (!Audio237136_PlaylistManager.isLoading(this)) {
            isPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio237136_track_types, R.array.Audio237136_track_files);
            if (isPlaylistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; when track info must be restored
                // the value passed becomes 0.
                long maxAgeMillis = ((24L * 60L * 60L) * 1000L);
                if ((showingTrackInfo) || (startInfo)) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built from the four resource arrays with the stored
                // modes and shown at once, without waiting for any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_KEY;
                builder = builder.withResources(this, R.array.Audio237136_track_files, R.array.Audio237136_track_titles, R.array.Audio237136_track_descriptions, R.array.Audio237136_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                builder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                builder.repeatMode = repeatMode;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The expandable flag is worked out again only on a fresh start; a rebuild keeps the
            // restored value.
            if (savedInstanceState == null) {
                isPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio237136_track_types, R.array.Audio237136_track_files);
                needRefreshAction = isPlaylistExpandable;
            }
            // A running expansion shows the refresh progress right away.
            if (Audio237136_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyTheme take its colours from the toolbar theme; onToolbarSwatchReady calls
        // it again with an accent later.
        applyTheme(-1);
    }

    /**
     * Makes the two dialogs this activity uses; onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // trackInfoView is kept in a field because onPrepareDialog, onSaveInstanceState
                // and updateTrackInfoView read the same view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // reopened after a rebuild.
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch task and drops the pending item; removeDialog
                // discards the dialog so the next showDialog makes it again. Nothing is done if no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
     * For the info dialog it fills the texts from the trackInfo fields. For the progress dialog it
     * starts the fetch for pendingTrackItem: stream metadata for live streams, asset or file info
     * otherwise; results come back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // An empty or null title shows the track_has_no_title text instead.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The description is handled here rather than by showTrackInfoSection because it
                // also restores the scroll offset.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // Posted so the scroll runs on a later pass of the main loop, after
                            // the dialog has laid out its text.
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Without a pending item, a NoItemRunnable is posted that closes the progress dialog
            // and toasts an error.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not fetched again; it gets
                    // empty info straight away.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio237136$16(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        // The task is stored in trackInfoTask so cancelling the dialog or
                        // destroying the activity can cancel it.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener callback = new Audio237136$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is handed to
                        // FileInfoTask by its uri.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new NoItemRunnable(this));
            }
        }
    }

    // Shows a heading, divider and text of the track info dialog when the text is not empty, hides them otherwise
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // trackInfoView must already exist; onPrepareDialog calls this only after checking it.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if ((text != null) && (text.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237136_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;

    }

    /**
     * Looks the seek bar up on each call and enables it only while the service plays this list.
     * With a track it sets the range to the duration, shows both times and, while playing, runs
     * progressUpdater one second later; the listener seeks only on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isServiceOnPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only while trackTitleView is null, which is the case
                    // after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known and shows as 0 and "0:00"; a duration
                    // of -1 likewise shows a total of "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) { // the provided progress can be programmatic
                            if (audioService != null) {
                                // A drag while the service plays another list moves only the shown
                                // time, not the player.
                                if (isServiceOnPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Play hands this list to the service and asks for its current index; pause and stop send the
     * service's own actions. Prev and next go through the service when it is on this list,
     * otherwise they only move the list's current index and redraw the rows, without playing. The
     * indicators step through the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // position becomes the list's current index when a list exists, and stays 0
                    // otherwise.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServiceOnPlaylist()) {
                    String action = audioService.getRewindAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    String action = audioService.getSkipAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast naming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary colour was found; the controls keep their background, but the accent
        // is still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps the type values 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName = null;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Shows exactly one of play and pause. A playing service on another list counts as not playing
     * here, so this screen offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if ((playing) && (!isServiceOnPlaylist())) {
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
     * Only a -1 theme is replaced; a theme set earlier is kept.
     */
    private void loadThemeIndex() {
        if (appTheme == -1) {
            appTheme = ThemeColors.getDefault(this);
        }
    }

    /**
     * Builds the shared text: the title with any artist, album and year in parentheses, or the uri
     * when there is no title; remote items with a title also get their uri. Example: title "Song",
     * artist "A", album "B", no year gives "Song (A, B)"; no artist gives "Song (B)". The result
     * goes into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the uri stands in, and an empty uri gives an empty text inside
                // the listening_to string.
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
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
     * True when the path differs from lastBadHtml; a null path gives false.
     */
    private boolean isNewBadHtml(String path) {
        return (path != null) && !path.equals(lastBadHtml);
    }

    /**
     * cacheService.getString gives the path that is checked on disk; CacheSyncTask calls this from
     * its background thread.
     */
    private boolean isCachedFile(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getString(path)).exists();
    }

    /**
     * One preferences file holds both the shuffle and repeat modes, under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private static final String SETTINGS_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";

    /**
     * Action of the bind intent sent in onStart.
     */
    private static final String ACTION_START = "com.talvalia.anna.All.fayrouz2018.audio.action.START";

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Made when the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no theme chosen yet; loadThemeIndex fills it in.
     */
    int appTheme = -1;
    /**
     * -1 means nothing pending. pendingPermissionRequest holds a REQUEST_ code and
     * pendingRingtoneType the row position across the dialogs and the settings screen; the last
     * step of the chain resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Start values; applyTheme replaces accentColor when a themed colour is found and always
     * recomputes inactiveColor.
     */
    private int accentColor = -1 & ~(1 << 29);
    private int inactiveColor = -1 & ~(1 << 29);
    /**
     * These flags choose which context menu entries are offered and are checked again when an
     * entry is picked.
     */
    private boolean isRingtoneEnabled = true;
    private boolean isNotificationEnabled = true;
    private boolean isAlarmEnabled = true;
    private boolean isShareEnabled = true;

    /**
     * Sets the accent from the argument or, for -1, from the toolbar theme's text colour, then
     * derives the inactive colour as the theme's secondary text colour. The accent tints the
     * buttons and times; the inactive colour tints both indicators until updateShuffleIcon and
     * updateRepeatIcon mark an active mode.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex));
            }
        } else {
            this.accentColor = accentColor;
        }
        // inactiveColor falls back to the accent when the toolbar theme attribute cannot be
        // resolved.
        this.inactiveColor = this.accentColor;
        int toolbarThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex), this.accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * SEQUENTIAL and any other mode use the plain shuffle icon in the inactive colour; SHUFFLE
     * keeps the current icon and only switches to the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the accent, OFF
     * with the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused and its text replaced, so quick taps update the message instead
     * of queuing new toasts. Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio237136.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Codes 1 to 3 serve both as permission request codes and to pick the ringtone type; 50 tags
     * the write-settings screen result.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Type values passed to SetRingtoneService and named by getRingtoneTypeName.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Texts and scroll offset for the track info dialog: showTrackInfo fills them, onPrepareDialog
     * shows them, and the instance state keeps them across rebuilds.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; set before the progress dialog is shown and cleared by
     * showTrackInfo, a cancel or an open failure.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel or onDestroy can cancel it.
     */
    Loadable trackInfoTask;
    /**
     * Compared by isNewBadHtml to skip repeat metadata fetches for one stream uri; declared
     * volatile, so writes are seen across threads.
     */
    volatile String lastBadHtml;

    /**
     * Posted when the progress dialog has no item to fetch; it closes that dialog and shows an
     * error toast.
     */
    public class NoItemRunnable implements Runnable {
        private Audio237136 activity;

        NoItemRunnable(Audio237136 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted when an asset cannot be opened; it shows the info dialog with empty info for the item
     * kept when it was posted.
     */
    class ErrorRunnable implements Runnable {
        private Audio237136 activity;
        AudioItem pendingTrackItem;

        public ErrorRunnable(Audio237136 activity, AudioItem pendingTrackItem) {
            this.activity = activity;
            this.pendingTrackItem = pendingTrackItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(pendingTrackItem, TrackInfo2.empty());
        }
    }

    /**
     * Views looked up lazily and cached; onStop drops seekBar and trackTitleView so they are found
     * again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Which visibility the next timer tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the current time and flips the flag. Example: from false the first
     * tick hides the time and sets true, the next shows it and sets false, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    /**
     * Called when the player is paused on this list, from the connection, the playlist receiver
     * and the player state broadcast.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            // The clock is made visible at once, so a stopped blink never leaves it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the view on first use; until the controls exist the text is not shown anywhere.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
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

    /**
     * Moves the seek bar and time once, then reposts itself after 1000 ms while the service is
     * playing; it stops when playback stops, no service exists or seekBar was dropped by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is written to the bar as it is, with "0:00" shown as the
                    // time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Clears the task and pending item at once, then on the main thread closes the progress
     * dialog, fills the trackInfo fields and opens the info dialog. Artist, album and year are
     * emptied, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // info is compared by reference with TrackInfo2.empty(); only other info adds
                    // the stream status lines.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String property = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property + property + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastText = new StringBuilder();
                        // A non-zero status shows as online and zero as offline, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        if (info.status != 0) {
                            shoutcastText.append(getString(R.string.metadata_status_online));
                        } else {
                            shoutcastText.append(getString(R.string.metadata_status_offline));
                        }
                        shoutcastText.append(property)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(property).append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(property).append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(property).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastText.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Primary colour from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;

    /**
     * Brings the cache entries in line with the files on disk and the player, off the main thread.
     * It reads the activity's fields directly, so the receiver sets activity before execute; the
     * result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio237136 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean audioChanged;
            // Without a list or a cache service there is nothing to check and false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playerActive is true when the service plays this list; only then is its
                    // current item compared with each row.
                    boolean playerActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playerActive) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int numItems = activity.playlist.size();
                    audioChanged = false;
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // between items.
                    for (int index = 0; (index < numItems) && (!isCancelled()); index += 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (activity.cacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                // The flag is cleared unless caching is on and the file
                                // already exists in the cache.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFile(uriString))) {
                                    activity.cacheService.putBoolean(uriString, false);
                                    audioChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, entries still QUEUED are downloaded,
                                // again only for remote items that are not live streams.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on a row the player is not on is
                                    // turned to STOPPED.
                                    if ((!playerActive) || (!playing)) {
                                        activity.cacheService.putEntry(uriString, CacheItem.CacheState.STOPPED);
                                        audioChanged = true;
                                    }
                                }
                            }
                            // The row being played gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped player leaves its mark as it is.
                            if ((playerActive) && (playing)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putEntry(uriString, CacheItem.CacheState.STREAMING);
                                        audioChanged = true;
                                    } else {
                                        activity.cacheService.putEntry(uriString, CacheItem.CacheState.PLAYING);
                                        audioChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putEntry(uriString, CacheItem.CacheState.PAUSED);
                                    audioChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flags are checked against the
                    // files.
                    int numItems = activity.playlist.size();
                    audioChanged = false;
                    for (int index = 0; (index < numItems) && (!isCancelled()); index += 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.contains(uriString)
                                    && activity.cacheService.getItem(uriString).downloaded
                                    && !(cacheEnabled && activity.isCachedFile(uriString))) {
                                activity.cacheService.putBoolean(uriString, false);
                                audioChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                audioChanged = false;
            }
            return new Boolean(audioChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean audioChanged = (Boolean) result;
            if ((!isCancelled()) && (audioChanged) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Selects the row, then asks the service to play it with the list handed over. The item is
     * taken from the adapter, so a position with no row plays nothing, and without a service only
     * the selection changes. The player is bound with the play intent if not yet bound; otherwise
     * the seek bar is refreshed.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing trackTitleView lets the next updateSeekBar write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reacts to cache broadcasts: LOADED starts a sync, ERROR toasts the message, and any other
     * action with AUTOPLAY set plays the row with the matching uri. Whatever the action, the
     * adapter is given the cache again so rows redraw their states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio237136.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is on this list. State changes set the
     * buttons, seek bar, title and blink, then redraw the rows; position, text and error
     * broadcasts update the seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServiceOnPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    int type = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws for an unknown state name, and a missing extra
                    // gives null, which also throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            // The clock blinks only while Paused.
                            stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            // updateSeekBar also restarts progressUpdater, which stops on its own
                            // once playback ends.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without the SEEK_POSITION extra moves the bar to 0.
                        int currentPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track; a non-empty text while stopped shows
                    // blank, unless the title is null or already no_track, in which case the text
                    // is shown.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a null message leaves the title
                    // unchanged.
                    String errorText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237136 activity) {
        // Empty strings, not null, so onPrepareDialog shows the no-title text and hides every
        // section.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237136 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237136 activity) {
        // trackInfoView stays null until onCreateDialog inflates it, so before the first info
        // dialog this does nothing.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
