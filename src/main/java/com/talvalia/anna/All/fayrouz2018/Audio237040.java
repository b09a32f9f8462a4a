/*
 * Runs a music screen that lists a playlist, drives a bound AudioService through action intents,
 * and reflects the service's broadcasts in a seek bar, time labels, play and pause buttons and
 * shuffle and repeat indicators. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded, expanded and saved by Audio237040_PlaylistManager,
 * whose broadcasts replace the field and pass the new copy to the service. onStart binds the
 * services and registers the receivers once each, and onStop undoes both, so the receivers only
 * react while the screen is visible. Long-pressing a row can set the track as ringtone,
 * notification or alarm sound through a chain of write-settings and storage permission steps,
 * share it, or open a track-info dialog that background tasks fill in. In podcast mode an
 * AudioCacheService is bound as well, and a background CacheSyncTask brings its entries in line
 * with the files on disk and with what the player is doing.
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

import com.talvalia.anna.All.fayrouz2018.Playlist.AdvanceReason;
import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener, so the control buttons, list
 * rows and long presses all come back into the methods below.
 */
public class Audio237040 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one helper. It is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // SharedPreferences file
    protected static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";
    // the requestCode values for the permit requests
    protected static final int REQUEST_CODE_RINGTONE = 1;
    protected static final int REQUEST_CODE_NOTIFICATIONS = 2;
    protected static final int REQUEST_CODE_ALARM = 3;
    /**
     * This differs from the three codes above, which serve as permission request codes and also as
     * the action kind passed through requestStoragePermission. This one only comes back through
     * onActivityResult, after the system write-settings screen.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    // group ids for the context menu
    protected static final int CONTEXT_MENU_AS_RINGTONE = 1;
    protected static final int CONTEXT_MENU_AS_NOTIFICATION = 2;
    protected static final int CONTEXT_MENU_AS_ALARM = 3;
    protected static final int CONTEXT_MENU_SHARE = 4;
    protected static final int CONTEXT_MENU_TRACK_INFO = 6;
    protected static final int CONTEXT_MENU_CACHE_DOWNLOAD = 11;
    protected static final int CONTEXT_MENU_CACHE_DOWNLOAD_ONLY = 12;
    protected static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    protected static final int CONTEXT_MENU_PLAY_ITEM = 14;
    protected static final int CONTEXT_MENU_PLAY_ITEM_PODCAST = 15;
    protected static final int CONTEXT_MENU_PAUSE = 16;
    protected static final int CONTEXT_MENU_STOP = 17;
    protected static final int CONTEXT_MENU_RESET_POSITION = 18;
    protected static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * These ids are used by showDialog, onCreateDialog and onPrepareDialog. They form their own
     * space, so sharing the value 2 with a request code or a menu group causes no clash.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean trackingEnabled = true;

    /**
     * The analytics title is the same string resource that onCreate sets as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237040_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A value of -1 means the color is not yet resolved. onCreate fills it from
     * ThemeColors.getDefault, and both share paths use ThemeColors.getName of it as fallback text
     * when no track text is available.
     */
    int defaultColor = -1;

    /**
     * Remembers which sound action is waiting, and for which track, while the user visits the
     * write-settings screen or answers the permission dialog. A value of -1 means nothing is
     * pending, and every decline, cancel or finished permission result resets it.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Null until it is built in onCreate or delivered by a playlist manager broadcast. After
     * onServiceConnected it can be the very object the service holds, so changes to its modes or
     * current index are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * STREAM is only the value before the first onStart, which reads it from PodcastPreferences.
     * PODCAST is the only type that makes onStart bind the cache service.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * The write-settings screen reports back here. If the app may now write settings and an action
     * is still pending, the chain moves on to the storage permission step with the same action and
     * track. If it still may not, the pending action is dropped, so a later permission result
     * cannot act on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Listener for onClick action events
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored. Each branch compares the view id with one of the control button
        // ids that onCreate wired to this listener.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // play button clicked
                if (audioService != null) {
                    // The service receives this playlist before the play intent is sent, so the
                    // index put in the extra below is an index into the list the service now
                    // holds. startIndex is reset to 0 each time a playlist is handed over here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // bound to the service. Update the service's playlist and
                    // use its current item
                    Intent playOrPause = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With no playlist the index falls back to 0. Otherwise it is the row last
                    // selected, which Prev and Next can move without playing anything.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playOrPause.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    // The player type extra is always 0 here, the same value onStart puts on its
                    // bind intent.
                    playOrPause.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(playOrPause);

                    String action = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // pause button clicked
                if (audioService != null) {
                    // Pause and stop only send an intent when the service is bound. Without a
                    // service the press does nothing.
                    Intent playOrPause = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playOrPause);
                }
            }
            else if (viewId == R.id.stop) {
                // stop button clicked
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the rewind action goes to the
                // service. Otherwise only the local selection moves, and the list is redrawn so
                // the new current row shows. With no playlist at all the user gets an error toast.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // select the previous item in the playlist without playing it
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (viewId == R.id.next) {
                // Mirrors the Prev branch. Without the service the selection moves through
                // playlist.advance with the MANUAL reason, so the playlist's own rules for a
                // manual skip decide the next row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // select the next item in the playlist without playing it
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // user changed shuffle mode
                ShuffleMode mode = getShuffleMode();
                // The button toggles between two modes: only SEQUENTIAL turns shuffle on, and any
                // other mode turns it off. setPlaylistMode stores the new mode and shows the
                // toast.
                if (mode ==  ShuffleMode.SEQUENTIAL) {
                    // change to shuffle mode
                    setPlaylistMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, saving the mode and toasting its name. For example, a stored ONE_TRACK
                // becomes ALL_TRACKS with the repeating-all toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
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
     * Override of onContextItemSelected() that does the actual work of the selected menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();

        // The item id carries the track index and the group id carries the action.
        // onCreateContextMenu adds entries that way. An id of -1 is passed on to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_AS_RINGTONE: {
                    if (contextRingtoneEnabled) {
                        // Setting a system sound needs the write-settings permission before the
                        // storage permission. Without it, the action and the index wait in the
                        // pending fields until onActivityResult resumes the chain. When the flag
                        // for this entry is off, the selection is treated as handled but does
                        // nothing.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_AS_NOTIFICATION: {
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_NOTIFICATIONS, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATIONS, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_AS_ALARM: {
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    // The share text comes from the long-pressed row, not from the track that is
                    // playing. A missing playlist or item gives an error toast and no intent is
                    // sent.
                    if (contextShareEnabled) {
                        // share this file
                        Intent intent;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String text = getListeningToText(item1);
                                // If the text comes back empty, the share falls back to the
                                // listening_to string formatted with the theme color name, the
                                // same fallback the options-menu share uses.
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to, ThemeColors.getName(this, defaultColor));
                                }

                                // A plain-text ACTION_SEND intent lets the user pick the app to
                                // share with, and only EXTRA_TEXT is filled.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PAUSE: {
                    // Pause acts only when the service is playing this playlist and the
                    // long-pressed row is its current track. Any other row leaves playback alone.
                    // Auto-play is switched off before the intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pause = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    // Stop uses the same guard as pause: this playlist and its current row,
                    // otherwise nothing happens.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stop = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        // For the current track of the playing list, the player seeks to 0 and the
                        // cached position for that uri is zeroed. For any other row, only the
                        // cached position is zeroed, which needs the cache service. The list is
                        // redrawn only when one of these ran.
                        boolean reset = false;
                        boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }

                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CACHE_CANCEL: {
                    // cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CACHE_DELETE: {
                    // delete the item from cache
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // When the cache service is bound it deletes the file directly.
                            // Otherwise a DELETE intent carrying the uri starts AudioCacheService
                            // to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item1.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CACHE_DOWNLOAD: {
                    // add to cache and play it
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Only downloadable items that are not live streams are queued. The bound
                        // path calls download with true as its third argument, and the intent path
                        // sends AUTOPLAY true for the same case. AudioCacheServiceReceiver plays
                        // the track once a broadcast carries that flag.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
                                intent.putExtra(
                                        "com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String action = getEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CACHE_DOWNLOAD_ONLY: {
                    // add to cache, but don't play it
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // The same as the download-and-play entry, except false goes to download
                        // and to the AUTOPLAY extra, so the track is stored but not played.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
                                intent.putExtra(
                                        "com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The item waits in gettingTrackInfoItem while the progress dialog is
                            // shown. onPrepareDialog for that dialog picks it up and starts the
                            // matching background task.
                            gettingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_ITEM: {
                    // play immediately (may be from streaming or cache)
                    playTrack(index);
                    String action = getEventName();
                    String category = getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_ITEM_PODCAST: {
                    playTrack(index);
                    String action = getEventName();
                    String category = getActivityTitleForAnalytics();
                    break;
                }
                default:
                    // An unknown group id is not handled here, so the return below passes the item
                    // on to the superclass.
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }

        // The superclass sees the item only when no case handled it.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the activity title
        setToolbarTitle(R.string.Audio237040_activity_title);

        // inflate the music player controls as a stub view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set up the music player controls buttons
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

        // A single local is reused for the prev and next buttons, since only the listener wiring
        // is needed. Both route to onClick, which tells them apart by id.
        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.prev);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton modeButton;
        modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            modeButton.setOnClickListener(this);
        }

        modeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (modeButton != null) {
            modeButton.setOnClickListener(this);
        }

        // get the recycler view for the audio items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is kept in a field because savePosition reads the first visible row
        // from it and refreshList scrolls it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default theme color is resolved once per instance, while it is still -1.
        if (defaultColor == -1) {
            defaultColor = ThemeColors.getDefault(this);
        }

        boolean showingDialog = false;
        // These keys mirror the ones written in onSaveInstanceState. A dialog counts as showing
        // when an item was waiting for track info, or when the info dialog was open.
        if (savedInstanceState != null) {
            // the activity is being re-constructed
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingDialog = true;
            }
            else if (showingTrackInfo) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title text that was last shown is put back on the title view, and statusText
                // keeps it.
                setTrackTitle(statusText);
            }

            // The restored flags decide whether onCreateOptionsMenu keeps the refresh item and
            // whether it starts the spinner at once.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any pending auto-play is cleared on each create. playTrack(0) then only runs if
        // something sets the flag again before onServiceConnected or refreshList checks it.
        autoPlayPending = false;

        // This runs only when the manager is idle. An expandable playlist is fetched
        // asynchronously through the manager, and its LOADED or NOT_LOADED broadcast carries on
        // from there. Otherwise the playlist is built here from the four resource arrays and shown
        // at once.
        if (!Audio237040_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio237040_track_types, R.array.Audio237040_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // load a saved playlist asynchronously
                long maxAge = (showingDialog || showingTrackInfo
                        ? 0 : 86400000L);
                loadPlaylist(maxAge);
            }
            else {
                // This expander id must match the one expandPlaylist uses, so both paths describe
                // the same playlist. Shuffle and repeat come from the saved preferences rather
                // than from any earlier playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio237040/playlist_719654_605300_237040";
                expander = expander.withResources(
                        this,
                        R.array.Audio237040_track_files,
                        R.array.Audio237040_track_titles,
                        R.array.Audio237040_track_descriptions,
                        R.array.Audio237040_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding. On a fresh create, whether the playlist
            // is expandable is computed here. On a re-create, the restored flag is kept. The
            // playlist field stays null until a manager broadcast fills it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio237040_track_types,
                        R.array.Audio237040_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion restarts the spinner. startRefreshAnimation records the request
            // if the menu item does not exist yet.
            if (Audio237040_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // remember the current rotation of the display
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at create time is stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // set colors for controls
        applyThemeColors(-1);
    }

    /**
     * Override of onCreateDialog() to create a new dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. A new view is made each time this
                // dialog is created.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both ways of closing the dialog clear showingTrackInfo, so the flag saved on
                // rotation no longer asks for the dialog to be shown.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                // The chained calls receive the inflated view and both listeners, and the last
                // call yields the Dialog returned below.
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                        .a(listener).a(cancelListener).b();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                // The progress dialog is indeterminate because none of the track-info tasks
                // reports progress.
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // builds a fresh one. With no task running, cancelling only closes the dialog.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
                break;
            }

            default:
                // Any other id is left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Override of onCreateOptionsMenu to inflate the option menu
     *
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the bar with its icon. When it
        // is disabled the item is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // if the options menu has a refresh button,
        // initialize it and start the animation, if necessary
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation ends in the base class's three-argument variant, which gets the inflater
        // and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The track-info task is cancelled so a result cannot arrive after the activity is gone.
        // The service reference is dropped and the time blinker is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    /**
     * Override of onOptionsItemSelected to handle menu item selections
     *
     * @param item
     * @return True if an item was successfully selected. False otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Share, shuffle and repeat entries run here. Shuffle entries and repeat entries without a
        // playlist report unhandled, so the superclass still sees them.
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // The service's now-playing text is preferred unless it is empty or the no_track
                // placeholder. For a remote item the uri is appended after a space. For example, a
                // title of "Song" gives the listening_to text for "Song" followed by " " and the
                // item's uri.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // not playing, or no service yet, but the playlist has a current item
                    text = getListeningToText(playlist.getCurrentItem());
                }

                // The fallback is the listening_to text formatted with the theme color name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                }

                // share this channel
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }

            case R.id.stop: {
                // stop player
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast and never scrolls the list.
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            }

            // The mode is applied, but the item still reports unhandled, so the superclass also
            // gets it.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes apply only with a playlist. Without one they report unhandled and
                // go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the expansion starts. expandPlaylist also
                // starts the refresh spinner, which the EXPANDED or ERROR broadcast stops.
                savePosition();
                expandPlaylist();

                String action = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the position of the list
        savePosition();

        // This flag is set in onRetainCustomNonConfigurationInstance, and clearing it here limits
        // it to the span after that call.
        retainingInstance = false;
    }

    /**
     * Override of onPrepareDialog(), fills in the track info dialog or starts fetching the track info
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Android calls this on every showDialog, so the track-info view is refreshed with the
        // current field values each time it opens.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set and the view exists. The title
            // falls back to track_has_no_title. Each of the artist, album, year, stream and
            // description groups below shows its heading, line and text only when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // show metadata for the selected song
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // Scrolling is posted so it runs after the new description has been laid
                        // out. It uses trackInfoScrollY, which is restored after rotation and set
                        // to 0 by showTrackInfo.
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
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A waiting item chooses one of three fetches: stream metadata, an asset, or a file.
            // Each task is kept in trackInfoTask so the dialog's cancel and onDestroy can stop it.
            if (gettingTrackInfoItem != null) {
                if (gettingTrackInfoItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // only the item's own title and description.
                    if (!isNewHtml(gettingTrackInfoItem.uri)) {
                        // this url failed before: show the item's own info
                        // without fetching the stream metadata
                        showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty());
                    }
                    else {
                        final AudioItem item = gettingTrackInfoItem;
                        gettingTrackInfoItem = item;

                        // fetch the stream metadata
                        final MetadataFetchTask.ResultListener listener = new Audio237040$16(this, item);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
                else {
                    final AudioItem item = gettingTrackInfoItem;
                    gettingTrackInfoItem = item;

                    // read the track info from the asset or file
                    TrackInfoListener listener = new Audio237040$17(this, item);

                    if (item.isAsset()) {
                        // the item is an assets resource
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            // get the asset file descriptor
                            String assetPath = item.uri;
                            // A non-empty playlist folder prefixes the asset path. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                            // folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened, which
                            // sends control to the catch below before any task starts.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            // call AsyncTask to perform work
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // On failure the waiting state is cleared, and the dialog is removed
                            // in a posted runnable, so the removal happens after this showDialog
                            // call returns. The toast names the item's title.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String tit = item.title;
                                        showToast(getString(
                                                R.string.alert_failed_to_get_duration, tit));
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // the track is a file
                        FileInfoTask localTask = new FileInfoTask(listener);
                        // For a plain file the task gets the item's uri as its path.
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // When no item is waiting, for example after the fetch was cancelled, the progress
                // dialog is removed in a posted runnable, after the current showDialog finishes.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Override of onPrepareOptionsMenu
     *
     * @param menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the shuffle mode radiobuttons
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // The check marks in both submenus are set from the saved modes each time the menu is
        // shown, so they follow changes made with the control buttons. An unknown repeat mode
        // checks OFF.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemIndex = (shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // set the repeat mode radiobuttons
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemIndex;
                switch (repeatMode) {
                    case OFF:
                        itemIndex = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIndex = R.id.repeat_mode_all;
                        break;
                    default:
                        itemIndex = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Override of onRequestPermissionsResult, called when a permission request is complete
     *
     * @param requestCode The request code passed in requestPermissions()
     * @param permissions The requested permissions. Never null
     * @param grantResults The grant results for the corresponding 'permissions'
     * which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        // Each code belongs to one sound type. The track comes from pendingItemIndex, which
        // requestStoragePermission stored. An empty grantResults array, from a cancelled request,
        // or a denial does nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATIONS: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes passed to the superclass,
        // so a later grant cannot reuse an old index.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // This applies only to expandable playlists. When the manager already holds an expanded
        // copy, it is expanded again. A saved copy is reloaded if it is at most 86400000 ms, one
        // day, old. Any other status leaves the current playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio237040_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The restore happens in onCreate from the same bundle, so nothing beyond the superclass
        // call is needed here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key here must match the one read in onCreate, including the spelling
        // "LastBad7Html". The item is parcelled only while a fetch is waiting.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open. Otherwise the key is
        // missing and onCreate reads the default of 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        // These flags let a re-created activity decide about the refresh menu item and the
        // expandable path without asking the manager again.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Override of onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // use the preference to set the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // bind to the service with BIND_AUTO_CREATE flag
            Intent serviceIntent = new Intent(
                    "com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so a start after a stop registers it exactly once again.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The bound cache service loads its map in onServiceConnected. Its LOADED broadcast,
            // caught by the receiver registered below, then starts CacheSyncTask.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

        // On a first start the service is not bound yet, so the seek bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Override of onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding, which also saves.
        if (playlistExpandable) {
            // we can expand this channel.
            // if we're not already saving or expanding it, we need to save it now
            if (!Audio237040_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel the cache task
        if (cacheTask != null) {
            // The sync task checks isCancelled before each item and skips its final redraw once
            // cancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind audio service, if necessary
        if (serviceBound) {
            // serviceBinding is cleared only here, together with serviceBound, so onStart binds
            // again next time.
            unbindService(serviceConnection);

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

        // The cache receiver is unregistered whenever it exists, whatever the current player type.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling the seek bar stops progressUpdater from posting itself again. The next
        // updateSeekBar looks both views up again and, with trackTitleView null, rewrites the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears refreshAnimating, so a later onCreateOptionsMenu does
        // not restart it.
        stopRefreshAnimation();
    }

    /**
     * Notification that the toolbar's colors are ready
     *
     * @param backgroundColor the color for the music controls background, or -1
     * @param foregroundColor the color used to tint the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no color for the background. The tint is still applied, and foregroundColor = -1
        // takes it from the theme.
        if (backgroundColor != -1) {
            // The color is kept in toolbarColor and painted on the inflated music controls when
            // they can be found.
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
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
    protected boolean isParentReachable() {
        // The shared static helper decides reachability, passing this activity and the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout. onCreate looks up the music controls stub,
        // the buttons and the recycler view inside it.
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////
    // Implementation for the interfaces
    ///////////////////////////////////////////

    /**
     * Listener for when an item in the list is clicked
     *
     * @param index the item index
     */
    @Override
    public final void onItemClick(int index) {
        // Negative row indexes are ignored. Any other row starts playing through playTrack.
        if (index >= 0) {
            playTrack(index);

            String action = getEventName();
            String category = getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when user long-clicks on an item in the list.
     * Create the context menu
     * @param menu The context menu to initialize
     * @param index The index of the item in the list array
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid row. Each entry carries its action as the group id
        // and the row index as the item id, which is how onContextItemSelected decodes it. Track
        // info is offered only when the item can be read, and the ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && hasTelephony()) {
                // contextual menu item to set this as ringtone
                menu.add(CONTEXT_MENU_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                // contextual menu item to set this as notification sound
                menu.add(CONTEXT_MENU_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                // contextual menu item to set this as an alarm sound
                menu.add(CONTEXT_MENU_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                // contextual menu item to share this item
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////
    // Implementation specific for this activity
    ///////////////////////////////////////////////////////

    // optional items in the menus
    private boolean contextRingtoneEnabled = true;
    /**
     * Each flag gates both the entry added in onCreateContextMenu and the action run in
     * onContextItemSelected.
     */
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the bar or removed.
     */
    private boolean shareMenuEnabled = true;

    // the two icons for the music controls: play and pause
    private ImageButton playButton;
    /**
     * updatePlayButtons keeps exactly one of play and pause visible.
     */
    private ImageButton pauseButton;

    // the toast used for messages
    private Toast toast = null;

    // fields for managing the progress indication timer
    private SeekBar seekBar;
    private TextView currentTimeView;   // displays min:sec from beginning of current media
    private TextView totalTimeView;     // displays min:sec length of current media

    // textview for the status bar
    private TextView trackTitleView;
    /**
     * The last text put on the title view. It is saved across re-creation and compared with the
     * no_track string to decide when a stop or a new text blanks the title.
     */
    private String statusText;

    // handle animation of the refresh button
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating is true when a spinner was asked for before the refresh menu item existed.
     * refreshNeeded decides whether the menu has a refresh item at all. Both are saved in the
     * bundle.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;

    // true if a playlist can be downloaded
    private boolean playlistExpandable;

    // fields for all the different types of colors
    private int toolbarColor;
    /**
     * Starting tints until applyThemeColors replaces them. The buttons and texts use defaultTint,
     * and the shuffle and repeat indicators switch between the two.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;

    /**
     * Set by showTrackInfo just before the dialog opens and cleared by the dialog's click and
     * cancel listeners.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Package-private text fields that fill the info dialog. The static helpers at the end of the
     * class write them through an activity reference.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is waiting for this item. It is parcelled on save and cleared when
     * the result arrives, on failure, or on cancel.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * volatile makes a write from any thread visible to the main thread's reads in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info task, or null when none is running. The progress dialog's cancel and
     * onDestroy cancel it.
     */
    Loadable trackInfoTask;

    private boolean retainingInstance;

    /**
     * When set, onServiceConnected or refreshList starts track 0 once and clears the flag.
     */
    private boolean autoPlayPending;

    // the bound service
    private AudioService audioService;
    /**
     * serviceBound is true between connect and disconnect or unbind. serviceBinding is true from
     * the bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null unless the player type is PODCAST and the cache service has connected. Every cache
     * action in this class checks for null first.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Cache cacheHelper;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The latest sync task started by the cache receiver, so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    // recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Defines an implementation of the ServiceConnection callback for the AudioService
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // bound to the service. Get the playlist for its item
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service object, which is read and cast here.
            // This is the point from which audioService is non-null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused starts the time blinking right away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // ensure the service's playlist is for this activity
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours, even if ours is
                // empty.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist or the service's playlist is empty.
                    // use our playlist (even if it is empty)
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A waiting auto-play starts track 0 now that the service can receive it.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines an implementation of the ServiceConnection callback for the AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Loading the map is queued under the activity's cache file name. The LOADED broadcast
            // that follows starts CacheSyncTask.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // ensure the cache's map is loaded
            audioCacheService.queueLoad("Audio237040_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheHelper = null;
        }
    };

    /**
     * class AudioServiceReceiver
     *
     * This class provides a BroadcastReceiver for the AudioService.
     * It updates the music controls and the list while this activity's playlist is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Constructor for the AudioServiceReceiver implementation.
         */
        public AudioServiceReceiver() {
            super();
        }

        /**
         * Method to handle received broadcast messages sent by the service
         *
         * @param context The context in which the receiver is running
         * @param intent  The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback leaves these controls alone.
            if (isPlayingThisPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String extra = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // valueOf throws for any other value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

                    switch (state) {
                        // Preparing shows the service's now-playing text, shows the pause button,
                        // stops blinking and sets the progress to 0 and "0:00".
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            stopProgressBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        // Stopped zeroes the progress and shows the play button. The title is
                        // blanked unless it already reads no_track.
                        case Stopped: {
                            // clear the "current position" message
                            resetProgress();

                            updatePlayButtons(false);
                            stopProgressBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            // updateSeekBar also restarts progressUpdater while the service is
                            // playing.
                            updateSeekBar();

                            updatePlayButtons(true);
                            stopProgressBlink();
                            break;
                        }

                        case Paused: {
                            // Paused shows the play button and makes the current time blink.
                            updatePlayButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws the rows so they show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // received progress notification message from audio player. Display it on the
                    // progress bar and time message
                    if (seekBar != null) {
                        // A missing position reads as 0. The same value sets the slider and is
                        // formatted for the time label.
                        int seekBarPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekBarPosition);

                        String timeStr = TimeFormatter.format(seekBarPosition);
                        setCurrentTime(timeStr);
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // received text-has-changed message from audio player.
                    String nowPlaying = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

                    String text;
                    // Non-empty text is shown unless the service is stopped and the title holds
                    // something other than no_track, in which case the title is blanked. Empty or
                    // missing text shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        text = nowPlaying;
                        if (audioService != null) {
                            AudioService.PlaybackState stateNow = audioService.getPlaybackState();
                            if (stateNow == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // Error messages are shown in the title line. A missing message leaves the
                        // title as it is.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * class AudioCacheServiceReceiver
     *
     * This class provides a BroadcastReceiver for the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Constructor for the AudioCacheServiceReceiver implementation.
         */
        public AudioCacheServiceReceiver() {
            super();
        }

        /**
         * Method to handle received broadcast messages sent by the service
         *
         * @param context The context in which the receiver is running
         * @param intent The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheSyncTask();
                cacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message through showToast, which skips null or empty
                // text.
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

    /**
     * Class SetRingtoneReceiver
     *
     * This class provides a BroadcastReceiver for the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Constructor for the SetRingtoneReceiver implementation.
         */
        public SetRingtoneReceiver() {
            super();
        }

        /**
         * Method to handle received broadcast messages sent by the service
         *
         * @param context The context in which the receiver is running
         * @param intent  The intent being received
         */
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
     * class PlaylistManagerReceiver
     *
     * This class is a BroadcastReceiver for the Audio237040_PlaylistManager service.
     * It runs in the main activity thread, and receives events sent by the service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PlaylistManagerReceiver constructor
         */
        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Override of onReceive() for handling the playlist manager's broadcasts
         *
         * @param context The activity's Context
         * @param intent The activity's Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service shares our playlist is decided before the field is replaced,
                // because afterwards the comparison would be made against the new copy.
                boolean servicePlaylist = false;
                if (audioService != null) {
                    boolean audioServicePlaylistEmpty = (audioService.getPlaylist() == null);
                    if (audioServicePlaylistEmpty || audioService.getPlaylist().isSameAs(playlist)) {
                        // our activity and the audio service are working from the same playlist
                        servicePlaylist = true;
                    }
                }

                // playlist manager was told to load. It loaded successfully
                // copy the playlist from the manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio237040_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The saved shuffle and repeat settings override the modes stored in the
                    // loaded copy.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The copy is handed to the service, keeping its current track, and then shown
                    // in the list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The copy is saved again, now carrying the current modes.
                    savePlaylist();

                    if (servicePlaylist) {
                        // our activity and the audio service are working from the same playlist,
                        // set the new copy on the service
                        audioService.setPlaylist(playlist);
                        // When the service was empty or shared our playlist, it gets the new copy
                        // again, and startIndex is reset to 0.
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // if the service is playing this playlist and is paused, blink the time
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist manager was told to load. It failed to load it
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED, except that nothing is saved here, because the EXPAND
                // intent asked the manager to save after expanding. The spinner stops whether or
                // not a copy arrived.
                boolean servicePlaylist = false;
                if (audioService != null) {
                    boolean audioServicePlaylistEmpty = (audioService.getPlaylist() == null);
                    if (audioServicePlaylistEmpty || audioService.getPlaylist().isSameAs(playlist)) {
                        // our activity and the audio service are working from the same playlist
                        servicePlaylist = true;
                    }
                }

                // playlist manager was told to expand. It expanded successfully
                // copy the playlist from the manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio237040_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylist) {
                        // our activity and the audio service are working from the same playlist,
                        // set the new copy on the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do when the playlist was saved
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra, when present, must name a PlaylistStatus constant for valueOf.
                // Only ERROR_EXPANDING stops the spinner, and other errors leave it running.
                final String statusValue = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    /**
     * Runs on an AsyncTask background thread, reads the activity's playlist and services, and
     * updates cache entries. It returns a Boolean telling onPostExecute, on the main thread,
     * whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set at the start of doInBackground and read again in onPostExecute.
         */
        Audio237040 activity;

        @Override
        protected final Object doInBackground(Object[] aobj) {
            boolean needRefresh = false;
            activity = Audio237040.this;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run, so a setting changed during the loop
                // takes effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another list, every row is compared with an
                    // empty item. That comparison matters only together with
                    // isPlayingThisPlaylist, which is false then.
                    AudioItem audioItem = (isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int j = 0;
                    int i = activity.playlist.size();
                    // The size is read once, and the loop stops early on cancel. For example, with
                    // three rows, the service streaming row 1 and the cache marking row 0 PLAYING,
                    // row 0 becomes STOPPED, row 1 is set to STREAMING, and the result is true.
                    do {
                        if (j >= i || isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isSameTrack = (item.isSameAs(audioItem));
                            CacheItem cacheItem;

                            // Only rows with an entry in the cache map are checked against the
                            // downloaded flag and the stored state.
                            if (activity.audioCacheService.contains(uriString)) {
                                // the playlist item has an entry in the cache map
                                cacheItem = activity.audioCacheService.getItem(uriString);
                                // The cached flag is kept only when caching is enabled
                                // and the file is found. In every other case it is cleared.
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && activity.cachedFileExists(uriString))) {
                                    // clear the cached property
                                    activity.audioCacheService.putBoolean(uriString, false);
                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for a downloadable item that is not a live stream. It is
                                // not played afterwards.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED.
                                    if (!isPlayingThisPlaylist || !isSameTrack) {
                                        // the item is marked as playing in cache, but it shouldn't be
                                        activity.audioCacheService.putEntry(uriString,
                                                CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service changes nothing here.
                            if (isPlayingThisPlaylist && isSameTrack) {
                                // the actual state should be playing or paused
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // the playlist item should also be flagged as streaming
                                        activity.audioCacheService.putEntry(uriString,
                                                CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else {
                                        // the playlist item should also be flagged as playing
                                        activity.audioCacheService.putEntry(uriString,
                                                CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    // the playlist item should also be flagged as paused
                                    activity.audioCacheService.putEntry(uriString,
                                            CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                        j++;
                    } while (true);
                }
                else {
                    // Without a service only the downloaded flags are checked, using the same rule
                    // as above, and the playback states are left alone.
                    int i = 0;
                    int j = activity.playlist.size();
                    do {
                        if (i >= j || isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.contains(uriString)
                                    && activity.audioCacheService.getItem(uriString).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(uriString))) {
                                // clear the cached property
                                activity.audioCacheService.putBoolean(uriString, false);
                                needRefresh = true;
                            }
                        }
                        i++;
                    } while (true);
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService1 = activity.audioCacheService;
                }
            }

            // The flag is boxed because the task's result type is Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled run or one that changed nothing leaves the list as it is.
            boolean needRefresh = (Boolean) object;

            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter2 = activity.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handler for posting work to the main thread
     */
    private final Handler mainHandler = new Handler();

    /**
     * Blinks the current time while the track is paused
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time label between visible and invisible. blinkOn starts
            // false, so the first tick hides it.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * the current rotation of the device
     */
    private int lastRotation = -1;

    /**
     * Runner for the Progress Handler
     * When the audio is started, this handler is used to periodically update the progress slider and show
     * the amount of media that has elapsed
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Sets the slider and the time from the service's position, with -1 shown as "0:00".
            // It posts itself again after 1000 ms only while the service is playing, so a pause, a
            // stop, or onStop nulling the seek bar ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        // we've already called setMax to set the length. Update the progress
                        seekBar.setProgress(currentPosition);
                        String timeStr = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeStr);
                    }
                    else {
                        // time is unknown
                        seekBar.setProgress(currentPosition);
                        String timeStr = "0:00";
                        setCurrentTime(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        // handler remains active if the audio is still playing
                        // it will continue to update the seek bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinking of the current time and shows it
     */
    private void stopProgressBlink() {
        // The blinker is stopped and the label left visible, but only when both exist.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the current time
     */
    private void resetProgress() {
        // The seek bar is looked up again if onStop cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns true if the cached file for the uri exists
     */
    private boolean cachedFileExists(String uri) {
        // The cache service maps the uri to a local path, which is then checked on disk. A null or
        // empty uri, or no cache service, counts as missing.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after the field has been replaced with the new copy. When the service's playlist
        // neither matches the field nor is the same as the new copy, the method returns without
        // touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new copy, first as an
                    // item and then by uri. For example, index -1 with the now-playing uri found
                    // at row 4 gives row 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            trackIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index is applied only when it is valid for the new copy. The copy then
                    // takes the service's playback state, which sits in the unnumbered statement
                    // below.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // set the playlist to the current state of the audio service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This is reached when the service has no playlist or passed the checks above. The
            // service then works from the new copy with startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Try to restore an expanded playlist from the local folder
     *
     * @param maxAgeMilliSecs the maximum number of milliseconds
     * allowed since the cached playlist was expanded and saved
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // set up the intent for starting the playlist manager
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.LOAD", null, this,
                Audio237040_PlaylistManager.class);

        // The same file name is used by savePlaylist and expandPlaylist, so a load reads what they
        // wrote. The manager receives the age limit as the maximum age of a saved copy.
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237040_playlist.json");

        // allow picking up a saved playlist
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Called with the fetched info. The task and the waiting item are cleared at once, on the
     * caller's thread, and the dialog work is posted to the main thread.
     */
    void showTrackInfo(
            final AudioItem item, final TrackInfo2 info2) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // The check is by reference, so only the very object returned by
                            // TrackInfo2.empty() counts as "no metadata". That is why the
                            // failed-url path passes empty() itself. Any other TrackInfo2, even
                            // one with blank fields, takes the metadata branch.
                            if (info2 != null && info2 != TrackInfo2.empty()) {
                                // if the returned information has a stream title,
                                // append it to the item's title
                                String line;
                                // A found stream title is added after a blank line. For example,
                                // the title "Evening" and the song "Song" give "Evening", the line
                                // separator twice, then "Song".
                                String separator = System.getProperty("line.separator");

                                // the title
                                String candidateTitle = info2.getSongTitle();
                                if (candidateTitle.length() > 0) {
                                    line = item.title + separator + separator + info2.getSongTitle();
                                    trackInfoTitle = line;
                                }
                                else {
                                    trackInfoTitle = item.title;
                                }

                                // A non-zero status reads as online. The four listener and bitrate
                                // lines follow, each on its own line and formatted from its
                                // resource string.
                                if (info2.status != 0) {
                                    line = getString(R.string.metadata_status_online);
                                }
                                else {
                                    line = getString(R.string.metadata_status_offline);
                                }
                                line += (separator
                                        + getString(R.string.metadata_current_listeners,
                                                info2.currentListeners, info2.uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners, info2.peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners, info2.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate, info2.bitrate));
                                trackInfoShoutcast = line;
                            }
                            else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are always blank here. The description comes
                            // from the item, and the dialog opens at the top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // showingTrackInfo must be set before showDialog, because
                            // onPrepareDialog fills the view only while it is true.
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            String url = item.uri;
                            isNewHtml(url);
                        }
                    }
            );
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // Shuffle on draws the icon in defaultTint and leaves the image as it is. Sequential, and
        // any other mode, resets the shuffle image and draws it in activeTint.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(drawable);
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(drawable);
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the playlist mode to shuffle or sequential
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The mode is set on our playlist, which is reshuffled when shuffle is chosen.
        if (playlist != null) {
            // we have a playlist. change its setting
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // copy the new mode value to the service's playlist
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            // the audio service has a playlist
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when we have no playlist or hasSameOrder
            // reports a different order from ours.
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // change the image button image and color
        updateShuffleIndicator(mode);

        // The mode is stored by name under PLAYLIST_MODE, where getShuffleMode reads it. commit
        // writes it synchronously.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // save the new mode
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        // The menu passes null here, so changes made from the menu show no toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF and any unknown mode draw the repeat icon in activeTint. ONE_TRACK draws the
            // repeat-one icon in defaultTint. ALL_TRACKS ends with the plain repeat icon in
            // defaultTint, because the last color filter set is the one drawn.
            switch (mode) {
                case OFF: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the repeat mode to ALL_TRACKS, ONE_TRACK, or OFF
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service, the playlist and the indicator are all updated, and the mode is stored by
        // name under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            // we have a playlist. change its setting
            playlist.repeatMode = mode;
        }

        // change the image button image and color
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // save the repeat mode
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Displays a confirm dialog
     *
     * @param msg      the message to display in the confirm dialog
     * @param listener a DialogInterface.OnClickListener for the dialog's buttons
     */
    private void showConfirmDialog(
            String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is passed twice, and the callers' listeners tell the buttons
        // apart by the which argument. The cancel listener covers back-press dismissal.
        new android.support.v7.app.c.a(this).b(msg).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Updates the play and pause buttons with the current playback state
     */
    private void updatePlayButtons(boolean value) {
        boolean displayPauseButton = false;

        // Pause is shown only when value is true and the service is playing this playlist. Play is
        // shown in every other case.
        if (value) {
            // service is playing. Show the Pause button
            displayPauseButton = (isPlayingThisPlaylist());
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (displayPauseButton) {
                // song is playing, hide play button
                playButton.setVisibility(View.GONE);
            }
            else {
                // song is not playing, show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPauseButton) {
                // song is playing, show pause button
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                // song is not playing, hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return true if the url is not equal to the last url that failed.
     */
    private boolean isNewHtml(String html) {
        // A null url never counts as new. For example, when lastBadHtml holds a stream's uri, that
        // same uri returns false and onPrepareDialog skips its metadata fetch.
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Ask the user to allow this application to change system settings.
     */
    private void requestWriteSettingsPermission(
            final int requestCode, final int index) {
        // The action and the track are stored before the dialog opens, so onActivityResult can
        // pick them up after the settings screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // user accepted. Launch permission request activity
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own page on the write-settings screen.
                        // Its result arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                        // The other button or a cancel drops the pending action.
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Method to display a toast with a message
     * The message is not displayed if its length is zero
     *
     * @param message The message to display in the toast
     */
    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the text of the one on screen rather
        // than queueing another. Null or empty messages are skipped.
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

    /**
     * Applies the tint colors to the music controls.
     *
     * @param swatch the tint color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int swatch) {
        // With -1 the tint is the text color of the toolbar theme, when the theme attribute
        // resolves to something other than 0. Otherwise the given swatch is used. activeTint falls
        // back to defaultTint unless the theme supplies a secondary text color.
        if (swatch == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        }
        else {
            defaultTint = swatch;
        }

        activeTint = defaultTint;

        int toolbar_theme_2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_2 != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_2), defaultTint);
        }

        // Play, pause, prev, next and all three texts take defaultTint. The shuffle and repeat
        // indicators take activeTint until their update methods draw them for a mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.pause);
        if (stopButton != null) {
            stopButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultTint);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultTint);
        }
    }

    /**
     * Check to see if the activity has permission to write audio files to external storage
     */
    private void requestStoragePermission(int actionType, int index) {
        // The action and the track are stored as pending first, because the permission result
        // arrives later in onRequestPermissionsResult. The request uses the action code as its
        // request code.
        pendingRequestCode = actionType;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // no permission
            // should we show an explanation for needing the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain to the user why we need to write files
                String message = getString(R.string.file_save_permission_request);
                // After the explanation, a confirm requests the permission. Any other button or a
                // cancel drops the pending action.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // user confirmed OK, so request the permission
                                ActivityCompat.requestPermissions(Audio237040.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // no explanation needed, request the permission
                ActivityCompat.requestPermissions(Audio237040.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        }
        else {
            // request already granted, so perform the desired operation
            switch (actionType) {
                // With permission already held, the sound is set at once and the pending state is
                // cleared.
                case REQUEST_CODE_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATIONS: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sets the selected track as ringtone, notification sound or alarm sound
     */
    private void setAsSound(final int itemIndex, final int type) {
        // Checks in this order: external storage mounted, a playlist, a valid row, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                boolean hasCurrentItem = playlist.isValidIndex(itemIndex);
                AudioItem item = hasCurrentItem ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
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
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Displays the total time (min:sec length of current media)
     * in the progress view
     */
    private void setTotalTime(String timeStr) {
        // The total-time view is looked up only once and then kept in its field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * method to start playing the selected item located at trackIndex
     *
     * @param trackIndex the list index of the selected item
     */
    private void playTrack(int trackIndex) {
        // The row becomes the playlist's current index first. The item is read from the adapter,
        // and playback starts only when that item exists and the service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
        AudioItem item = (audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            // bound to the service. Update its item index and begin playback
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next updateSeekBar read the title from the service
            // and show it.
            trackTitleView = null;

            // When serviceBound is false, the same play intent is also used to bind again.
            // Otherwise the seek bar is refreshed for the new track.
            if (!serviceBound) {
                // start the audio service and bind to it
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Displays the current position (min:sec from start of current media)
     * in the progress view
     */
    private void setCurrentTime(String timeStr) {
        // The current-time view is looked up once. The blinker and the progress updater use the
        // same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Returns true if the device has telephony
     */
    private boolean hasTelephony() {
        // Without a TelephonyManager the device is assumed to have telephony. Otherwise any phone
        // type other than PHONE_TYPE_NONE counts.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    /**
     * The title is followed by whichever of artist, album and year exist, in brackets and
     * separated by commas. For example, the title "Song", the artist "A" and the album "B" give
     * "Song (A, B)". A remote item gets " " and its uri appended. With no title, only the uri is
     * used, or an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText = listeningText + artist;
                        if (hasAlbum) {
                            listeningText = listeningText + ", " + album;
                        }
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        listeningText = listeningText + album;
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText = listeningText + year;
                    }
                    listeningText = listeningText + ")";
                }
                else {
                    listeningText = title;
                }

                if (item.isRemote()) {
                    // append the URL
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                }
                else {
                    listeningText = "";
                }
            }
        }

        // The result is always the listening_to string formatted with that text, even when the
        // text is empty.
        return getString(
                R.string.listening_to, listeningText);
    }

    private String getTypeName(int type) {
        String name;
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Display the passed in text in the track title textview and remember it as the status text.
     *
     * @param status the text we should display
     */
    private void setTrackTitle(String status) {
        // statusText is set even when the view is missing, so the text is still saved and compared
        // later.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * A fresh, resource-free playlist with the same id and the saved modes is placed in the
     * manager first. The intent then carries the four resource array ids, the save file name and
     * the save-after-expanding flag. The EXPANDED broadcast delivers the result to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // set up the intent for starting the playlist manager
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio237040_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio237040/playlist_719654_605300_237040";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Audio237040_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // tell the playlist manager where to find the track resources
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237040_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237040_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237040_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237040_track_types);

        // the file the playlist is saved to
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237040_playlist.json");

        // save the playlist after expanding it
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or waits in refreshAnimating until the menu item exists.
        startRefreshAnimation();
    }

    /**
     * Method to refresh the list by attaching the adapter to it
     * and scrolling to the saved list position.
     */
    private void refreshList() {
        // The adapter is created once, with this activity as its item and context-menu listener,
        // and then only re-pointed at the new playlist. The cache service, possibly still null, is
        // handed to the new adapter so rows can show cached states.
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio237040));
                // A cache loaded before the list was shown gives the rows their states.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            }
            else {
                PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // get the saved list position from the preferences.
            // scroll to its saved position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // The saved row comes from the activity's private preferences, not from the PREFS_NAME
            // file, and is 0 when none was saved.
            if (settings != null) {
                int lastItem = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastItem);
                }
            }

            // A pending auto-play starts track 0 only when the service is stopped, or is paused on
            // another playlist, and the flag is cleared either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                // play from the start if the service is stopped,
                // or paused on a different playlist
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The saved name defaults to OFF. valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        // try to get the setting from preferences file
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            // read the saved value
            String name = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }

        if (mode == null) {
            // use factory default
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The saved name defaults to SEQUENTIAL. valueOf throws if the stored text is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        // try to get the setting from preferences file
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            // read the saved value
            String name = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            // use factory default
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Method to save the position of the list
     */
    private void savePosition() {
        // The first fully visible row is saved, or 0 when there is none, together with the
        // playlist's playback state name and current index.
        if (layoutManager != null) {
            int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveIndex == RecyclerView.NO_POSITION) {
                saveIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);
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
     * Save the playlist
     */
    private void savePlaylist() {
        // set up the intent for starting the playlist manager
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.SAVE", null, this,
                Audio237040_PlaylistManager.class);

        // the file the playlist is saved to
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237040_playlist.json");

        // update the playlist manager with the active playlist
        Audio237040_PlaylistManager.setCurrentPlaylist(playlist);

        // save the playlist
        startService(intent);
    }

    /**
     * Check to see if the app is allowed to write settings
     *
     * @return true if the application is allowed to write system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 the check always passes, so the write-settings step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // permission is automatically granted with API < 23
        return true;
    }


    /**
     * Determine if we are currently playing this playlist
     *
     * @return true if we are currently playing this playlist
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service and the playlist both exist and isSameAs reports the
        // service's playlist as ours.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Start the refresh animation
     */
    private void startRefreshAnimation() {
        // With a menu item the spinner starts now and the flag is cleared. Without one the flag
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // we can start the animation now
            android.support.v4.view.g.b(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // wait until the refresh menuitem is ready, then start the animation
            refreshAnimating = true;
        }
    }

    /**
     * Stop the refresh animation
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The flag is cleared even without a menu item, so a later menu creation does not
            // start the spinner.
            android.support.v4.view.g.a(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Initialize the seekbar with the correct current time value from the service
     */
    private void updateSeekBar() {
        // set up the seekbar
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // The seek bar is looked up on each call because onStop clears the field. It is enabled
        // only while the service plays this playlist, and otherwise it stays disabled.
        if (seekBar != null) {
            // if the service is playing this playlist, update the views from the current track time
            boolean isPlayingThisList = (audioService != null && isPlayingThisPlaylist());
            if (isPlayingThisList) {

                // enable the seekbar
                seekBar.setEnabled(true);

                // The duration sets the slider maximum. The title is re-read only when
                // trackTitleView is null. A position of -1 shows 0 and "0:00", and an unknown
                // duration also shows "0:00".
                if (audioService.hasTrack()) {
                    int playingDuration = audioService.getDuration();
                    seekBar.setMax(playingDuration);

                    // update the status text
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeStr = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeStr);
                    }
                    else {
                        // time is unknown
                        seekBar.setProgress(0);
                        String zeroStr = "0:00";
                        setCurrentTime(zeroStr);
                    }

                    if (playingDuration != -1) {
                        String timeStr = TimeFormatter.format(playingDuration);
                        setTotalTime(timeStr);
                    }
                    else {
                        // time is unknown
                        String totalTimeStr = "0:00";
                        setTotalTime(totalTimeStr);
                    }

                    // if audio is playing at the moment, kick off the progress update task
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // While playing, the first progress update is posted 1000 ms later, and
                        // progressUpdater then keeps posting itself.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                // add the callback listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags are handled. A seek is sent only while the
                                // service plays this playlist, but the time label follows the drag
                                // in either case.
                                if (fromUser && audioService != null) {
                                    // the user is dragging the slider
                                    if (isPlayingThisPlaylist()) {
                                        // the service is playing, seek to the new position
                                        audioService.seekTo(progress);
                                    }

                                    String timeStr = TimeFormatter.format(progress);
                                    setCurrentTime(timeStr);
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The buttons follow the service's current playing state.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // not playing, or not ours. disable the seekbar
                seekBar.setEnabled(false);
            }
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237040 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237040 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237040 activity) {
        // Does nothing before the dialog view exists. The inflated view must contain the
        // scrollview id.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
