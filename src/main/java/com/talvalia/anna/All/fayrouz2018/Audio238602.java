/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, skip, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by the
 * Audio238602_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in the package's ".AudioActivity"
 * preferences and copied into both the local playlist and the service's playlist. onStart binds
 * the services and registers the receivers, and onStop undoes all of it, so every listener lives
 * only between those two calls. Context menu actions carry the playlist index as the menu item id
 * and the action as the group id. Track details are fetched behind progress dialog 3 and then
 * shown in dialog 2.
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
import android.graphics.drawable.Drawable;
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
 * Acts as click listener for the transport buttons, as row click listener for the list and as the
 * context menu source for the list's rows, so PlaylistAdapter calls back into this activity for
 * taps and long presses.
 */
public class Audio238602 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener{
    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.NavigationHelper parentChecker =
            new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    private boolean showShareAction = true;
    private MenuItem refreshMenuItem;
    /**
     * Together with pendingItemId, holds a set-as-sound request while permission dialogs or the
     * system settings screen are open; -1 means nothing is pending, and codes 1, 2 and 3 mean
     * ringtone, notification and alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * These four flags decide which context menu entries are added and whether their handlers act
     * at all.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences; only PlayerType.PODCAST makes onStart bind the
     * cache service and listen for its broadcasts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same Toast
     * instead of making another one.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Started when the cache service reports LOADED and cancelled in onStop, so no check runs
     * while the activity is stopped.
     */
    private CacheCheckTask cacheCheckTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private Cache activeTask;
    private static boolean sFirstRun = true;
    /**
     * -1 marks "not chosen yet"; onCreate fills it with the theme default, and the share fallbacks
     * use its name from ThemeColors.
     */
    int accentColor = -1;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The trackInfo strings below are the text that onPrepareDialog puts into dialog 2; they are
     * saved and restored with the instance state so the dialog can be rebuilt after a
     * configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching; it is saved as "GettingTrackInfo" and, when
     * restored, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail fetch; the progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    Loadable trackInfoTask;
    /**
     * A uri that isHtmlNew compares against; a live stream with this uri gets empty details
     * instead of a new fetch. Being volatile, a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Tint for enabled controls and active indicators; applyToolbarColor recomputes it and
     * inactiveColor from the toolbar theme or the accent color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = activeColor;
    /**
     * True keeps the refresh item in the options menu; set in onCreate when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean refreshSpinning;
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it; onCreate sets
     * it false.
     */
    private boolean pendingPlaylistSync;
    /**
     * True from bindService until onStop, so onStart does not bind a second time while the first
     * binding is still connecting.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toggled by each blinkTimer tick to alternate the current time between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Made on the thread that creates the activity, so posted runnables that touch dialogs and
     * toasts run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Set when a non-configuration instance is handed over and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Builds the share text for one item. With a title, optional artist, album and year go in
     * brackets separated by ", ": title "Song", artist "A", no album, year "1970" gives "Song (A,
     * 1970)". A remote item with a title then gets " " and its uri. Without a title the uri alone
     * is used, and a null item gives "". The result is always passed through the listening_to
     * format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                // The opening bracket is added under the same condition as the closing one, so the
                // brackets stay paired.
                if (hasArtist || hasAlbum || hasYear)
                    text += " (";
                if (hasArtist)
                {
                    text += artist;
                    if (hasAlbum)
                        text += ", " + album;
                    if (hasYear)
                        text += ", " + year;
                }
                else if (hasAlbum)
                {
                    text += album;
                    if (hasYear)
                        text += ", " + year;
                }
                else if (hasYear)
                {
                    text += year;
                }
                if (hasArtist || hasAlbum || hasYear)
                    text += ")";
                // The uri is appended only for titled remote items; untitled items already show
                // the uri as their whole text.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: checks the storage write permission. The code and index are
     * stored first because the dialog listeners and onRequestPermissionsResult run later and read
     * them from the fields. Without the permission the user may first see a rationale dialog; with
     * it the sound is set at once and the pending request is cleared.
     */
    private void ensureStorageAndSetSound(int code, int id) {
        pendingRequestCode = code;
        pendingItemId = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound code (1, 2 or 3), which
                                        // lets onRequestPermissionsResult pick the sound type when
                                        // the answer arrives.
                                        ActivityCompat.requestPermissions(Audio238602.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the pending request, so a
                                        // later settings result does not resume it.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No rationale needed: the system dialog is shown directly, again with the sound
                // code as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm; any other code sets
            // nothing but still clears the pending request below.
            switch (code) {
                default:
                    break;
                case 1:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Audio238602_playlist.json". The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
     * and the second one starts an expansion. Callers pass one day in milliseconds, or 0 from
     * onCreate while track details are shown or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(getPackageName() + ".Audio238602.PlaylistManager.action.LOAD",
                null,
                Audio238602.this,
                Audio238602_PlaylistManager.class);
        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.FILENAME",
                "Audio238602_playlist.json");
        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives fetched details for one item and shows them. The pending task and item are cleared
     * first, so cancelling the progress dialog no longer finds a task. The dialog work is posted
     * to the handler, where the progress dialog is removed and dialog 2 is shown with the new
     * fields.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Details count only when they are not null and not the very object
                    // TrackInfo2.empty() returns (a reference comparison); otherwise only the
                    // item's title and description are shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineFeeds = System.getProperty("line.separator");
                        // The stream's current song title goes under the item title, separated by
                        // two line separators.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineFeeds + lineFeeds +
                                    trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds the stream block one value per line: status (0 is offline,
                        // anything else online), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast =
                                (trackInfo.status == 0 ? getString(R.string.metadata_status_offline) :
                                        getString(R.string.metadata_status_online)) + lineFeeds +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        lineFeeds + getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineFeeds +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) + lineFeeds +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those rows for a
                    // fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlNew(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any mode not listed, resets the shuffle icon and gives it the inactive tint;
     * SHUFFLE only switches the tint to active and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * indicator, stores the mode and shows the message if it is not empty. With SHUFFLE the local
     * list is shuffled, and the service's list is shuffled too unless it already has the same
     * order as the freshly shuffled local list, so one shared order is kept when both hold the
     * same tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        final Playlist updatedPlaylist = playlist;
        if (updatedPlaylist != null) {
            updatedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                updatedPlaylist.shuffle();
        }
        final Playlist updatedAudioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (updatedAudioServicePlaylist != null){
            updatedAudioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylists;
                if (updatedPlaylist != null)
                    differentPlaylists = !updatedAudioServicePlaylist.hasSameOrder(updatedPlaylist);
                else
                    differentPlaylists = true;

                if (differentPlaylists)
                    updatedAudioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save state in Preferences
        SharedPreferences appState = getSharedPreferences(this.getPackageName() + ".AudioActivity",
                Context.MODE_PRIVATE);
        if (appState != null)
        {
            SharedPreferences.Editor editor = appState.edit();
            if (editor != null)
            {
                // Stored by enum name; loadShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant would break saved values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Chooses icon and tint from the repeat mode: ONE_TRACK gets the repeat-one icon, ALL_TRACKS
     * the repeat icon, both with the active tint; OFF and any other mode get the repeat icon with
     * the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the local playlist, so both follow the
     * same mode even when they are different lists. The mode is stored by name under "REPEAT_MODE"
     * for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save state in Preferences
        SharedPreferences appState = getSharedPreferences(this.getPackageName() + ".AudioActivity",
                Context.MODE_PRIVATE);
        if (appState != null)
        {
            SharedPreferences.Editor editor = appState.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows a message with one click listener and one cancel listener; the callers' click
     * listeners tell the buttons apart by the which argument and clear the pending request on
     * anything but the positive button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.c.a builder =
                new android.support.v7.app.c.a(this);
        builder.b(message)
                .a(onClick)
                .b(onClick)
                .a(onCancel);

        android.support.v7.app.c dialog = builder.b();
        dialog.show();
    }

    /**
     * The pause button is shown only when playback is running and the service plays this
     * activity's playlist; otherwise the play button is shown. For example, if the service is
     * playing some other playlist, isPlaying is true but the play button stays visible here. Both
     * buttons are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingOriginalFiles = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingOriginalFiles)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingOriginalFiles)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isHtmlNew(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not change system settings: stores the
     * request and asks the user. The positive button opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int code, int id) {
        pendingRequestCode = code;
        pendingItemId = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Ignores null and empty messages, so callers may pass an extra string from an intent without
     * checking it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and that a ringtone is only set on a device
     * with telephony. It then hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Each failed check shows its own long toast instead.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(getPackageName() + ".SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(getPackageName() + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(getPackageName() + ".SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle;
        activityTitle = getString(R.string.Audio238602_activity_title);

        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is ignored and the
     * permission is checked again, because that screen reports through the setting itself. If it
     * is now allowed and a request is pending, the storage step runs; otherwise the request is
     * dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
            case 50:
            {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingItemId != -1) {
                        ensureStorageAndSetSound(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the local playlist to the service and
     * starts it at the playlist's current index, or 0 without a playlist. Prev and next send
     * rewind or skip to the service only when it plays this playlist; otherwise they just move the
     * local selection and redraw the rows. The shuffle button toggles between its two modes, and
     * the repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio238602.this,
                            audioService.getClass());
                    playIntent.putExtra(getPackageName() + ".extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(getPackageName() + ".extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio238602.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio238602.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a bound service, which is why
                // audioService is used below without another null check.
                final boolean isPlayingOriginalFiles = isPlayingCurrentPlaylist();
                if (isPlayingOriginalFiles) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(),
                            null,
                            Audio238602.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // The list is redrawn so the row for the new current index shows as
                        // selected.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                final boolean isPlayingOriginalFiles = isPlayingCurrentPlaylist();
                if (isPlayingOriginalFiles) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(),
                            null,
                            Audio238602.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read back from preferences, so the toggle follows the last
                // stored value and not the playlist's field.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * Handles context menu choices: the item id is the playlist index and the group id names the
     * action. Groups 1 to 3 set a sound, 4 shares, 6 shows details, 11 and 12 download with and
     * without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets the
     * stored position and 19 deletes the cached file. An id of -1 or an unknown group goes to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        final int id = item.getItemId();
        if (id != -1)
        {
            switch (item.getGroupId())
            {
                // Setting a sound needs two permissions in turn: write settings first and external
                // storage second, and each step resumes the next one through pendingRequestCode
                // and pendingItemId.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item0 = playlist.getItem(id);
                            if (item0 != null) {
                                // If the described text is empty, the share text falls back to the
                                // accent color's name formatted into listening_to.
                                String text = describeItem(item0);
                                if (text.length() == 0) {
                                    String subject = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                                    text = subject;
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(id);
                        if (item0 != null) {
                            item0.type.isLiveStream();
                            pendingTrackInfoItem = item0;
                            // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                            // pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(id);
                        // Only remote items that are not live streams are downloaded.
                        if (item0 != null && item0.isRemote() && !item0.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // intent starts the service with the uri and AUTOPLAY set to true, and
                            // the cache receiver plays the item when the matching broadcast
                            // arrives.
                            if (audioCacheService != null)
                                audioCacheService.download(item0.uri, false, true);
                            else {
                                Intent downloadIntent =
                                        new Intent(getPackageName() + ".AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(getPackageName() + ".extra.FROM_URI", item0.uri);
                                downloadIntent.putExtra(getPackageName() + ".extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(id);
                        if (item0 != null && item0.isRemote() && !item0.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item0.uri, false, false);
                            }
                            else {
                                Intent downloadIntent =
                                        new Intent(getPackageName() + ".AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(getPackageName() + ".extra.FROM_URI", item0.uri);
                                downloadIntent.putExtra(getPackageName() + ".extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs a bound cache service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item0 = playlist.getItem(id);
                        if (item0 != null) {
                            audioCacheService.cancelDownload(item0.uri);
                        }
                    }
                    break;
                }

                case 14: {
                    playItemAt(id);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playItemAt(id);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pauses only if the service plays this playlist and the chosen row is its
                    // current track, so a long press on another row changes nothing.
                    final boolean isPlayingOriginalFiles = isPlayingCurrentPlaylist();
                    if (audioService != null && playlist != null && isPlayingOriginalFiles &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio238602.this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }

                case 17: {
                    // Same checks as pause, but sends the stop action.
                    final boolean isPlayingOriginalFiles = isPlayingCurrentPlaylist();
                    if (audioService != null && playlist != null && isPlayingOriginalFiles &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(),
                                null,
                                Audio238602.this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }

                // Resets the stored play position of a track to 0. If that track is the one
                // playing, the service also seeks to 0; otherwise only the cache entry for its uri
                // is set, when the cache service is bound. Rows are redrawn only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Here the check uses isSameAs directly instead of
                        // isPlayingCurrentPlaylist, with the same meaning since audioService and
                        // playlist are known to be non-null.
                        final boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (isPlayingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.putInt(playlist.getUri(id), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(id);
                        if (item0 != null) {
                            // Deletes the cached file through the bound service, or by starting it
                            // with a DELETE intent for the uri.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(item0.uri);
                            }
                            else
                            {
                                Intent deleteIntent =
                                        new Intent(getPackageName() + ".AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra(getPackageName() + ".extra.FROM_URI",
                                        item0.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the view, then chooses where the playlist comes from. If the manager service is
     * idle, an expandable playlist is loaded from its saved file (the result comes by broadcast),
     * while a fixed one is built here from resource arrays and shown at once. If the manager is
     * busy, its running task will broadcast the result, so only the refresh state is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238602_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not change with its content, which lets RecyclerView skip
        // remeasuring on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not chosen" value, so the default accent is taken only once per instance.
        if (accentColor == -1)
            accentColor = ThemeColors.getDefault(this);

        boolean gettingTrackInfo = false;
        // Every key read here is written by onSaveInstanceState under the same name; changing one
        // side alone loses that value after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is shown again at once, before the service has connected.
            if (statusText != null)
                setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;

        // Starting nothing while a load or expansion is running keeps a recreated activity from
        // asking for a second one; the running task's broadcast reaches the new receiver.
        if (!Audio238602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Audio238602_track_types,
                        R.array.Audio238602_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // While details are shown or pending, max age 0 is passed; otherwise one day,
                // 86,400 × 1,000 = 86,400,000 ms.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                else {
                    long secsInDay = 86400;
                    long millisecsInSec = 1000;
                    maxAgeMillis = secsInDay * millisecsInSec;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built right here from the files, titles, descriptions and
                // types arrays, with the stored shuffle and repeat modes. Its id is the same one
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio238602/playlist_719654_605300_238602";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio238602_track_files,
                        R.array.Audio238602_track_titles,
                        R.array.Audio238602_track_descriptions,
                        R.array.Audio238602_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
                // A load or expand task is already pending
                if (savedInstanceState == null)
                {
                    // Only on a fresh start are these recomputed; after recreation the restored
                    // values stand.
                    playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio238602_track_types,
                                R.array.Audio238602_track_files);

                    needRefreshAction = playlistExpandable;
                }

                // While an expansion is running the refresh progress is shown; if the menu is not
                // ready yet, refreshSpinning keeps the request.
                if (Audio238602_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no swatch yet, so the controls take the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog for a detail fetch; cancelling it cancels the
     * task, clears the pending item and removes the dialog, so the next request builds it again.
     * Dialog 2 inflates the detail layout into trackInfoView for onPrepareDialog to fill, and
     * closing it by button or cancel clears showingTrackInfo so it is not shown again after a
     * restart.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a task (the fetch already ended or never started) cancelling
                        // only closes the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                android.support.v7.app.c.a builder =
                        new android.support.v7.app.c.a(this);
                builder.
                        a().
                        a(trackInfoView).
                        a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.b();
                break;
            }
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action or removes it. The refresh item is kept only when
     * needRefreshAction is set; its reference is stored for showRefreshAction, and a refresh
     * request made before the menu existed is applied now. Without the item, refreshMenuItem is
     * cleared so later calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running detail fetch, stops the blinking and drops the service reference; the
     * services are already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
    }

    /**
     * Shuffle choices leave result false, so the superclass still sees them. Repeat choices act
     * only when a playlist exists. Share prefers the service's now playing text, unless it is the
     * no_track text, and adds the uri for remote items; without a track it describes the local
     * current item, and with nothing at all it uses the accent color's name. Refresh stores the
     * list position and starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            case R.id.share: {
                String subject="";
                // hasTrack guards against sharing an idle service's text.
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, text);
                    }

                    AudioItem item0 = audioService.getCurrentItem();
                    if (item0 != null && item0.isRemote()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += item0.uri;
                    }
                }
                else
                {
                    // getCurrentIndex of -1 means no track is selected, so nothing is described.
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1)
                        subject = describeItem(playlist.getCurrentItem());
                }

                if (subject.length() == 0)
                {
                    subject = getString(R.string.listening_to,
                            ThemeColors.getName(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio238602.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The list position is stored first, so refreshList can scroll back after the
                // expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Negative indexes, such as a tap outside any row, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playItemAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the playlist index as item id and an action
     * number as group id, and those numbers must match the cases in onContextItemSelected. The
     * details entry appears only for a real item, and the ringtone entry only on a device with
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item0 = playlist.getItem(id);
            if (item0 != null) {
                menu.setHeaderTitle(item0.title);
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the first fully visible row so that refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its text: each section (artist, album, year, stream, description) shows
     * heading, line and text when its value is non-empty and hides all three otherwise. Dialog 3
     * starts a fetch for pendingTrackInfoItem: a live stream with a new uri uses
     * MetadataFetchTask, a known uri shows empty details at once, an asset uses AssetTrackInfoTask
     * on an asset file descriptor, and any other item uses FileInfoTask on its uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackTitleView.setText(trackInfoTitle);
                    else
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtistView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (trackArtistView != null) {
                        trackArtistView.setText(trackInfoArtist);
                        trackArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (trackArtistView != null)
                        trackArtistView.setVisibility(View.GONE);
                }

                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (trackAlbumView != null) {
                        trackAlbumView.setText(trackInfoAlbum);
                        trackAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (trackAlbumView != null)
                        trackAlbumView.setVisibility(View.GONE);
                }

                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView trackYearView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (trackYearView != null) {
                        trackYearView.setText(trackInfoYear);
                        trackYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (trackYearView != null)
                        trackYearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                TextView trackDescriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (trackDescriptionView != null) {
                        trackDescriptionView.setText(trackInfoDescription);
                        trackDescriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; done
                            // at once, it would act on the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (trackDescriptionView != null)
                        trackDescriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml is not fetched again, and showTrackInfo gets
                        // the empty details.
                        if (isHtmlNew(item.uri)) {
                            pendingTrackInfoItem = item;
                            final MetadataFetchTask.ResultListener listener = new Audio238602_TrackInfoResultListener(Audio238602.this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackInfoListener listener = new TrackInfoReceiver(Audio238602.this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = metadataTask;

                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder becomes a path prefix: folder "music" and
                                // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the
                                // uri as is.
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;

                                metadataTask.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String message = getString(R.string.could_not_read_track_data,
                                                    item.title);
                                            Toast toast1 = Toast.makeText(Audio238602.this, message,
                                                    Toast.LENGTH_LONG);
                                            toast1.show();
                                        }
                                    });
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String message = getString(R.string.error_no_audio);
                            Toast toast1 = Toast.makeText(Audio238602.this, message,
                                    Toast.LENGTH_LONG);
                            toast1.show();
                        }
                    });
                }
            }
        }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
     * the values saved in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mainMenu;

        mainMenu = menu.findItem(R.id.shuffle_mode);
        if (mainMenu != null) {
            SubMenu shuffleSubMenu = mainMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffleItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                else
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        mainMenu = menu.findItem(R.id.repeat_mode);
        if (mainMenu != null) {
            SubMenu repeatSubMenu = mainMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int menuResource = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuResource = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuResource = R.id.repeat_mode_single;
                        break;
                    default:
                    case OFF:
                        menuResource = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(menuResource);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStorageAndSetSound and choose ringtone,
     * notification or alarm. A refused or cancelled request (empty results) sets nothing. The
     * pending request is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable playlists, returning to the activity refreshes the ad and the list: EXPANDED
     * status starts another expansion, SAVED reloads the file with a one-day max age (86,400,000
     * ms), and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio238602_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
            {
                long secsInDay = 86400;
                long millisecsInSec = 1000;
                loadPlaylist(secsInDay * millisecsInSec);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the detail dialog, refresh state and status line under the keys onCreate reads. The
     * scroll position is read from the live view only while details are shown; otherwise no scroll
     * value is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll state
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService unless it is already bound or binding, and
     * registers the three receivers. Each receiver field is checked for null first, so a second
     * onStart without onStop does not register twice. Podcast mode also binds the cache service
     * and registers its receiver. The seek bar is brought up to date at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Bind to service
            Intent intent = new Intent(getPackageName() + ".audio.action.START",
                    null,
                    Audio238602.this,
                    AudioService.class);
            // PLAYER_TYPE 0 is the same value the play intents send.
            intent.putExtra(getPackageName() + ".extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(getPackageName() + ".broadcast.STATE_CHANGED");
            intentFilter.addAction(getPackageName() + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(getPackageName() + ".broadcast.POSITION_CHANGED");
            intentFilter.addAction(getPackageName() + ".broadcast.TRACK_CHANGED");
            intentFilter.addAction(getPackageName() + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(getPackageName() + ".SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(getPackageName() + ".SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(getPackageName() + ".Audio238602.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerMode == PlayerType.PODCAST) {
            // Once the cache service connects, cacheConnection queues the cache file load, and its
            // LOADED broadcast then starts a CacheCheckTask.
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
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

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, and unbinds and unregisters everything onStart set up. Every field is reset to
     * null or false so the next onStart repeats the setup. The cached title and seek bar views are
     * dropped so they are looked up again, and the refresh progress stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio238602_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // serviceBinding is reset too, or onStart would never bind again.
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
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none was found, so the controls background keeps its color; the accent
     * color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout song_info = (LinearLayout) findViewById(R.id.music_controls);
            if (song_info != null)
                song_info.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(accentColor);
    }

    /**
     * The active color is the accent color, or the toolbar theme's text color when the accent is
     * -1. The inactive color is the theme's secondary text color derived from the active one, or
     * equal to the active color without a toolbar theme. Transport buttons and time texts get the
     * active color, and the shuffle and repeat indicators start with the inactive one until their
     * update methods switch them.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
                activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timer = (TextView) findViewById(R.id.time_current);
        if (timer != null) {
            timer.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timer = (TextView) findViewById(R.id.time_total);
        if (timer != null) {
            timer.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Suppress default action
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only with a bound service whose playlist isSameAs the local one; the broadcast
     * receiver, the controls and the seek bar all use this to ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M writing settings needs no runtime grant, so the result stays true; from M
     * on the system is asked.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Without a TelephonyManager the device counts as a phone; with one, only PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present it is handed over at once and the flag cleared; otherwise
     * refreshSpinning records the request so that onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.g.a(refreshMenuItem);
        // The flag is cleared even without a menu item, so a stopped activity does not replay an
        // old request.
        refreshSpinning = false;
    }

    /**
     * Selects the index locally and, if the adapter has an item there and the service exists,
     * hands the playlist to the service and sends play with that track index. The title view is
     * dropped so updateSeekBar refills the title from the service. Without a bound service the
     * play intent is also used to bind, and the connection updates the seek bar later; otherwise
     * it is updated now.
     */
    private void playItemAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio238602.this,
                    audioService.getClass());
            playIntent.putExtra(getPackageName() + ".extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can save it and the receivers
     * can compare against it.
     */
    private void setTitleText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;

        switch (type) {
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
        }

        return result;
    }

    /**
     * Brings the cache entries in line with the files on disk and with the player, on a background
     * thread. A complete entry whose file is missing, or when the cache is disabled, is marked not
     * downloaded. With a service it also starts queued downloads when auto-download is on, sets
     * PLAYING or STREAMING entries of other tracks to STOPPED, and writes the state of the track
     * now playing. owner must be set before execute, and the loops stop early once the task is
     * cancelled.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio238602 owner;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                final int count;
                int i;

                if (owner.audioService != null) {
                    final boolean playingThisTrack =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and the state writes below also require playingThisTrack.
                    AudioItem currentItem = playingThisTrack ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    count = owner.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                boolean cachedComplete = cacheItem.downloaded;
                                if (cachedComplete) {
                                    // A complete entry counts as present only when cacheEnabled is
                                    // set, the uri is non-empty and the file stored for that uri
                                    // exists. Otherwise its flag is written false and the list is
                                    // marked changed.
                                    boolean fileFound = cacheEnabled && owner.audioCacheService != null &&
                                                    uri != null && uri.length() > 0
                                                    && new File(owner.audioCacheService.getString(uri)).exists();

                                    // A missing file resets the downloaded flag, so the row no
                                    // longer offers to play from the cache.
                                    if (!fileFound) {
                                        owner.audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded here only with auto-download
                                // enabled and only for remote items that are not live streams.
                                if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        owner.audioCacheService.download(item.uri, false, false);
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        // An entry left PLAYING or STREAMING from an earlier
                                        // session is set STOPPED unless it is the track the
                                        // service plays now.
                                        if (!playingThisTrack || !isCurrentItem) {
                                            owner.audioCacheService.putEntry(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The playing track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service writes
                            // nothing.
                            if (playingThisTrack && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.putEntry(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.putEntry(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else
                                if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file check runs, because the player state
                    // is unknown.
                    count = owner.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                boolean cachedComplete = cacheItem.downloaded;
                                if (cachedComplete) {
                                    boolean fileFound = cacheEnabled && owner.audioCacheService != null &&
                                            uri != null && uri.length() > 0
                                            && new File(owner.audioCacheService.getString(uri)).exists();

                                    if (!fileFound) {
                                        owner.audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // The Boolean result reaches onPostExecute, which redraws the rows only when something
            // changed and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            final boolean changed = (Boolean)o;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Creates the adapter the first time and gives it the cache service; later calls only swap the
     * playlist. The list then scrolls to the stored "listIndex" from the activity's own
     * preferences, which are separate from the ".AudioActivity" ones. With pendingPlaylistSync
     * set, track 0 starts if the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter audioAdapter =
                        new PlaylistAdapter(this, this, this,
                                playlist,
                                R.layout.audio_list_row_audio238602);
                recyclerView.setAdapter(audioAdapter);
                // A cache that loaded before the list was made shows in its rows too.
                audioAdapter.setCache(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int lastListIndex = prefs.getInt(
                        "listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastListIndex);
                }
            }

            if (pendingPlaylistSync && playlist != null && audioService != null) {
                final boolean isPlayingThisTrack =
                        (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisTrack)) {
                    playItemAt(0);
                }

                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the playlist matches.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist. When the service's list
        // matches the local playlist, only the playback state is copied. When it does not, the
        // service's list must be the same as the new one, or the method returns without handing
        // over.
        if (audioService != null && newPlaylist != null) {
            final Playlist updatedAudioServicePlaylist = audioService.getPlaylist();
            if (updatedAudioServicePlaylist != null) {
                Playlist.prepare();
                if (!updatedAudioServicePlaylist.matches(playlist)) {
                    if (!updatedAudioServicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's current index is kept if its item is still the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, a playing track at index 3 that
                    // moved to index 5 in the new list is found at 5.
                    int index = updatedAudioServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    updatedAudioServicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPackageName() + ".SetRingtoneService.RINGTONE_SET").equals(action))
            {
            }
            else
            if ((getPackageName() + ".SetRingtoneService.ERROR").equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local
     * playlist, gets the stored modes, is synced with the service and shown, and also becomes the
     * service's playlist if the service had none or played the old local list. A loaded list is
     * saved again and the seek bar and blinking are updated; an expanded one stops the refresh
     * progress. NOT_LOADED starts an expansion, and an expanding error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action))
            {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old local one.
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist lastPlaylist = Audio238602_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused track of this playlist blinks its time, as the Paused state
                    // broadcast would do.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else
            if ((getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list to load, so it is built fresh; the EXPANDED broadcast follows.
                expandPlaylist();
            }
            else
            if ((getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist lastPlaylist = Audio238602_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // No save here: expandPlaylist asks the manager to save after expanding.
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else
            if ((getPackageName() + ".Audio238602.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            }
            else
            if ((getPackageName() + ".Audio238602.PlaylistManager.broadcast.ERROR").equals(action)) {
                String statusString = intent.getStringExtra(getPackageName() + ".PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Reacts to the audio service's broadcasts only while the service plays this activity's
     * playlist. State changes set buttons, seek bar, time and blinking and then redraw the rows;
     * position changes move the seek bar; text changes set the title; errors show their message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ((getPackageName() + ".broadcast.STATE_CHANGED").equals(action)) {
                    String stateString = intent.getStringExtra(getPackageName() + ".extra.STATE");
                    intent.getIntExtra(getPackageName() + ".extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; valueOf throws for a null or
                    // unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                setTitleText("");
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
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
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                if ((getPackageName() + ".broadcast.POSITION_CHANGED").equals(action)) {
                    // Position updates apply only while a seek bar is cached, which is after
                    // updateSeekBar and before onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(getPackageName() + ".extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else
                if ((getPackageName() + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                    String t = intent.getStringExtra(getPackageName() + ".extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text is blanked while the service is
                    // stopped and the title shows something other than no_track, so a stopped
                    // player does not show an old track.
                    if (t == null || t.length() == 0) {
                        t = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            t = "";
                    }

                    setTitleText(t);
                }
                else
                if ((getPackageName() + ".broadcast.ERROR").equals(action)) {
                    final String errorMessage = intent.getStringExtra(
                            getPackageName() + ".extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheCheckTask = new CacheCheckTask();
                cacheCheckTask.owner = Audio238602.this;
                cacheCheckTask.execute();
            }
            else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            }
            else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playItemAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Every cache broadcast ends by giving the adapter the cache service, so the rows show
            // the new entry states.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible; the Paused state starts
     * it, and other states stop it and make the view visible again.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Looks up the seek bar on each call and enables it only while the service plays this
     * playlist. With a track, the maximum is the duration, and -1 positions or durations show as 0
     * and "0:00". While playing, progressUpdater is posted one second later. User drags seek the
     * service only while it still plays this playlist. The play and pause buttons are updated
     * last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means the title has not been filled since the last track
                    // change or stop, so it is taken from the service.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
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

    /**
     * Each run shows the service's position and posts itself again after 1,000 ms while the
     * service is playing, so the updates stop by themselves on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Repeat after one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
        }
    };

    /**
     * Connect to the audio service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, updates the seek bar and starts blinking
        // if paused. If the service holds a non-empty playlist that isSameAs the local one, the
        // local playlist is replaced by the service's own object so both share selection and
        // state; a service without a playlist gets the local one. A different non-empty playlist
        // in the service is left alone. Indicators are set from the stored modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist updatedAudioServicePlaylist = audioService.getPlaylist();
                if (updatedAudioServicePlaylist != null &&
                        updatedAudioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(updatedAudioServicePlaylist)) {
                        playlist = updatedAudioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(updatedAudioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending sync starts the first track once the service is there.
                if (pendingPlaylistSync) {
                    playItemAt(0);

                    pendingPlaylistSync = false;
                }

            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache loads its entries from "Audio238602_cache.dat"; the LOADED
            // broadcast then starts the consistency check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueLoad("Audio238602_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeTask = null;
        }
    };

    /**
     * The playlist is set as the manager's current playlist before the service starts, so the SAVE
     * action writes this list to "Audio238602_playlist.json". The manager answers with
     * PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getPackageName() + ".Audio238602.PlaylistManager.action.SAVE",
                null,
                Audio238602.this,
                Audio238602_PlaylistManager.class);
        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.FILENAME",
                "Audio238602_playlist.json");
        Audio238602_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index, in the activity's own preferences. Nothing
     * is stored without a layout manager.
     */
    private void saveListPosition()
    {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences appState = getPreferences(Context.MODE_PRIVATE);
            if (appState != null) {
                SharedPreferences.Editor editor = appState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts an expansion in the manager service: an empty playlist with the fixed id and the
     * stored modes becomes the manager's current playlist, and the intent carries the four
     * resource array ids, the file name and a request to save afterwards. PLAYLIST_EXPANDED or
     * ERROR ends the refresh progress that starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getPackageName() + ".Audio238602.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio238602_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio238602/playlist_719654_605300_238602";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238602_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238602_track_files);
        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238602_track_titles);
        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238602_track_descriptions);
        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238602_track_types);

        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.FILENAME",
                "Audio238602_playlist.json");

        // Request save the playlist after expanding
        intent.putExtra(
                getPackageName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when none is stored; valueOf throws for a
     * name that is no longer a constant. The fallback to the playlist, then the service, then
     * SEQUENTIAL applies only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences appState = getSharedPreferences(this.getPackageName() + ".AudioActivity",
                Context.MODE_PRIVATE);
        if (appState != null)
            mode = Playlist.ShuffleMode.valueOf(
                    appState.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same pattern for repeat: the stored name, OFF when none is stored, with the playlist, the
     * service and OFF as fallbacks when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences appState = getSharedPreferences(this.getPackageName() + ".AudioActivity",
                Context.MODE_PRIVATE);
        if (appState != null)
            mode = Playlist.RepeatMode.valueOf(
                    appState.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    // The wait for the track info is over: nothing is pending any more.
    void dismissWaitDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // A new track info starts at the top of the dialog.
    void setTrackInfoFormDefaults() {
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void dismissBadHTMLDialog() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
