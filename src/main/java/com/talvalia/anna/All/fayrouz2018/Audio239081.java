/*
 * Runs a playlist-based audio player screen: it gets a playlist, shows it in a RecyclerView and
 * drives a bound AudioService by starting it with play, pause, stop, skip and rewind intents. The
 * playlist is built directly from array resources, or obtained through
 * Audio239081_PlaylistManager, whose load, expand and save broadcasts PlaylistManagerReceiver
 * turns into mPlaylist and hands on to the service. Service broadcasts drive the seek bar,
 * play/pause buttons, title text and a blinking time while paused, but only while the service
 * plays this screen's playlist. Bindings and broadcast receivers are set up in onStart and
 * released in onStop. Context-menu actions run a permission chain for setting sounds, share text,
 * open track-info dialogs and work a download cache that is bound only for the podcast player
 * type.
 */
package com.talvalia.anna.All.fayrouz2018;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so taps and long presses on rows come back into onItemClick,
 * onCreateContextMenu and onContextItemSelected here.
 */
public class Audio239081 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string, so that a stop blanks a real track name
     * but leaves the no-track message in place.
     */
    private String mStatusText;
    private TextView mTrackTitle;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    /**
     * Set only by onToolbarSwatchReady when the swatch gives a color other than -1, and then used
     * as the background of the music controls.
     */
    private int mToolbarColor;
    /**
     * Starts as 0xFFFFFFFF, which as a Java int equals -1, so the check in onCreate always
     * replaces it with ThemeColors.getDefault. It is only read as the argument to
     * ThemeColors.getName when share text would otherwise be empty.
     */
    int mDefaultColor = 0xFFFFFFFF;
    /**
     * Tint for play, pause, prev, next, the title and the time texts, and for active shuffle and
     * repeat states; the start value only lasts until applyThemeColors runs at the end of
     * onCreate.
     */
    private int mThemeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat states. applyThemeColors first copies mThemeColor here
     * and then, when a toolbar theme resolves, replaces it with that theme's secondary text color.
     */
    private int mAccentColor = -536870913;

    private static boolean mFirstRun = true;
    protected RecyclerView mRecyclerView;
    /**
     * The playlist this screen shows. It can be replaced by the manager's loaded or expanded
     * playlist and, on binding, by the service's own instance when isSameAs matches, so no method
     * should hold an old reference across those events.
     */
    private Playlist mPlaylist;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem mRefreshMenuItem;
    /**
     * Checked by setupList and by the playback connection; when true they start track 0 and then
     * clear it. onCreate resets it to false.
     */
    private boolean mRefreshPending;
    /**
     * Remembers a refresh-progress request made before the options menu and its refresh item
     * existed. onCreateOptionsMenu replays it through showRefreshAction, and it survives
     * recreation under the StartProgressWhenActionReady key.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only when the
     * track resources make the playlist expandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track resources need the manager's
     * expansion. It selects the loading path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean mPlaylistExpandable;

    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

    /**
     * True while the track-info dialog is up. showTrackInfo sets it, the dialog's button and
     * cancel listeners clear it, and a saved true value makes a recreated activity load the
     * playlist with a max age of 0.
     */
    boolean mShowingTrackInfo;
    /**
     * Vertical scroll of the track-info panel. It is read from the ScrollView in
     * onSaveInstanceState, restored in onCreate, reset to 0 for new info, and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int mTrackInfoScrollY;
    /**
     * These six texts feed dialog 2. onPrepareDialog hides any section whose text is null or
     * empty, and each is saved and restored under its own TrackInfo key.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Inflated once by onCreateDialog for dialog 2 and null before that, which is why
     * onPrepareDialog, onSaveInstanceState and refreshTrackInfoPanel check it first.
     */
    private View mTrackInfoView;

    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * GettingTrackInfo, and a restored non-null value forces a playlist load with max age 0 in
     * onCreate.
     */
    AudioItem mTrackInfoItem;
    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and showTrackInfo forgets it once a result arrives.
     */
    Loadable mTrackInfoTask;

    /**
     * Compared by isNewHtml with a stream uri and saved and restored under the LastBad7Html key; a
     * uri equal to it is not fetched again.
     */
    volatile String mLastBadHtml;

    /**
     * Reconciliation task started on every cache LOADED broadcast; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask mPlaylistCacheTask;

    /**
     * -1 means no request is pending. Otherwise this holds the request code (1 ringtone, 2
     * notification, 3 alarm) and the next field the track index, both carried across the rationale
     * dialog, the write-settings screen and onRequestPermissionsResult.
     */
    private int mPendingRequestCode = -1;
    private int mPendingRequestArg = -1;

    private Cache mCache;
    /**
     * True between the cache connection's onServiceConnected and either its disconnect or onStop's
     * unbind; it keeps onStart from binding the cache twice.
     */
    private boolean mCacheServiceBound;

    /**
     * Set from the cache binder; null whenever the cache is not bound, and every use checks for
     * that.
     */
    private AudioCacheService mAudioCacheService;

    /**
     * Reread from PodcastPreferences in each onStart; only PODCAST makes onStart bind the cache
     * service and listen to its broadcasts.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and then reused: each message sets its text and shows it
     * again.
     */
    private Toast mToast = null;

    /**
     * Set true when a configuration change retains the instance and false in onPause.
     */
    private boolean mRetainedInstance;

    /**
     * Static, so all instances share one helper; isParentReachable asks it about the parent
     * screens.
     */
    private static AndromoActivity.NavigationHelper mParentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Stops the blinker and forces the time text visible, because a stopped blink may have left it
     * INVISIBLE. Nothing happens while the time view has not been looked up yet.
     */
    private static void stopBlink(Audio239081 activity) {
        if ((activity.mBlinker != null) && (activity.mCurrentTime != null)) {
            activity.mBlinker.stop();
            activity.mCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when playback is paused; the BlinkTimer's runnable then toggles the time text's
     * visibility on each tick.
     */
    private static void startBlink(Audio239081 activity) {
        if (activity.mBlinker != null) {
            activity.mBlinker.start();
        }
    }

    /**
     * Asks the cache service for the uri's local path through getString and checks that a file
     * exists there. It is false with no bound cache service or with a null or empty uri.
     */
    private static boolean isCacheFileReady(Audio239081 activity, String uri) {
        if (activity.mAudioCacheService != null) {
            if ((uri != null) && (uri.length() > 0)) {
                String localUri = activity.mAudioCacheService.getString(uri);
                File file = new File(localUri);
                if (file.exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks the seek bar up again when onStop has cleared the field, then zeroes both the bar and
     * the current-time text.
     */
    private static void resetSeekBar(Audio239081 activity) {
        if (activity.mSeekBar == null) {
            activity.mSeekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }

        if (activity.mSeekBar != null) {
            activity.mSeekBar.setProgress(0);
        }

        activity.setCurrentTime("0:00");
    }

    /**
     * Reads the stored preference modes, so the buttons reflect the saved settings rather than a
     * particular playlist's fields.
     */
    private static void refreshIndicators(Audio239081 activity) {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Gives a newly loaded playlist to the service while keeping the track the service is on. If
     * the service plays some other playlist, the method returns without touching it. Otherwise,
     * with no service playlist the loaded one is simply handed over; with one that matches
     * mPlaylist only the playback state is copied; and in the remaining case the current index is
     * recovered first.
     */
    private static void applyLoadedPlaylist(Audio239081 activity, Playlist loadedPlaylist) {
        if ((activity.mAudioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = activity.mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below whenever the service has a playlist.
                Playlist.prepare();
                // A match with mPlaylist skips the index recovery, so the loaded list keeps its
                // own current index.
                if (!servicePlaylist.matches(activity.mPlaylist)) {
                    // The service is on a playlist that is neither this screen's nor the loaded
                    // one; returning here leaves its playlist untouched.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int curIndex = servicePlaylist.getCurrentIndex();
                    AudioItem currentItem;
                    // The service playlist's index is trusted only if it is set and its item
                    // equals the service's current item; otherwise the current item is searched
                    // for in the loaded list.
                    if ((curIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(curIndex), activity.mAudioService.getCurrentItem()))) {
                        currentItem = activity.mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by uri. Example: the service is on an
                            // item with uri U and the loaded list holds U at index 4, so curIndex
                            // becomes 4 even if the item objects differ.
                            curIndex = loadedPlaylist.indexOf(currentItem);
                            if (curIndex == -1) {
                                curIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(curIndex)) {
                        loadedPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // Copying the service's state keeps the rows showing the right playing or paused
                // mark.
                loadedPlaylist.playbackState = activity.mAudioService.getPlaybackState();
            }

            activity.mAudioService.setPlaylist(loadedPlaylist);
            // Every place in this class that calls setPlaylist also resets startIndex to 0 right
            // after.
            activity.mAudioService.startIndex = 0;
        }
    }

    /**
     * First link of the chain that saves a track as a sound. It stores type and index, then runs
     * saveAsType at once if storage writing is already allowed, or asks for it. If a rationale is
     * due, a confirm dialog comes first; otherwise the system request uses type as its request
     * code, which onRequestPermissionsResult maps back the same way.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        mPendingRequestCode = type;
        mPendingRequestArg = trackIndex;
        // A result other than 0 means storage writing is not yet allowed, so the request path is
        // taken.
        if (android.support.v4.content.a_2.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE, which goes on to the system
                            // request with the stored code. Any other button value clears the
                            // pending pair, so no later callback acts on it.
                            case -1:
                                ActivityCompat.requestPermissions(Audio239081.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, mPendingRequestCode);
                                break;
                            case -2:
                                mPendingRequestCode = -1;
                                mPendingRequestArg = -1;
                                break;
                            default:
                                mPendingRequestCode = -1;
                                mPendingRequestArg = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingRequestArg = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out directly; here type, not the
                // stored field, is the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Already allowed: request type maps to saveAsType type as 1→1, 2→2 and 3→4, so an
            // alarm request (3) saves with type 4, the value typeName accepts for alarms. The
            // pending pair is then cleared.
            switch (type) {
                case 1:
                    this.saveAsType(trackIndex, 1);
                    break;
                case 2:
                    this.saveAsType(trackIndex, 2);
                    break;
                case 3:
                    this.saveAsType(trackIndex, 4);
            }

            this.mPendingRequestCode = -1;
            this.mPendingRequestArg = -1;
        }

    }

    /**
     * Starts the manager service to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.LOAD", null, this, Audio239081_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239081_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True for a non-null value different from mLastBadHtml. onPrepareDialog uses it to decide
     * between fetching stream metadata and showing empty info for a uri equal to the stored one.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(this.mLastBadHtml));
    }

    /**
     * Fills the track-info texts from an item and optional stream metadata. Passing null or the
     * TrackInfo2.empty() instance gives the bare title and no stream section. Artist, album and
     * year are always emptied here, so dialog 2 hides those three sections whenever this method
     * filled the texts.
     */
    private static void fillTrackInfo(Audio239081 activity, AudioItem item, TrackInfo2 trackInfo) {
        // The comparison with TrackInfo2.empty() is by reference, not by content.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String eol = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // Example: item title "T" and song title "S" give "T", a blank line, then "S",
                // since eol is the platform line separator and is added twice.
                activity.mTrackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
            } else {
                activity.mTrackInfoTitle = item.title;
            }

            String status;
            // Any nonzero status counts as online; only 0 is shown as offline.
            if (trackInfo.status != 0) {
                status = activity.getString(R.string.metadata_status_online);
            } else {
                status = activity.getString(R.string.metadata_status_offline);
            }

            String currentListeners = activity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = activity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = activity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = activity.getString(R.string.metadata_bitrate, trackInfo.bitrate);
            // The stream section is five lines joined by eol: status, current and unique
            // listeners, peak, maximum and bitrate, each formatted from a string resource.
            activity.mTrackInfoShoutcast = status + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
        } else {
            activity.mTrackInfoTitle = item.title;
            activity.mTrackInfoShoutcast = "";
        }

        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoDescription = item.description;
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.mToast == null) {
                this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.mToast != null) {
                this.mToast.setText(text);
                this.mToast.show();
            }

        }
    }

    /**
     * Asks the user to allow writing system settings before the save chain can go on. On the
     * positive button (-1) the system's write-settings screen opens with request code 50, and
     * onActivityResult resumes with requestStoragePermission using the stored pair. Any other
     * button or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.mPendingRequestCode = type;
        this.mPendingRequestArg = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        Audio239081.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                        mPendingRequestCode = -1;
                        mPendingRequestArg = -1;
                        break;
                    default:
                        mPendingRequestCode = -1;
                        mPendingRequestArg = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                mPendingRequestCode = -1;
                mPendingRequestArg = -1;
            }
        });
    }

    /**
     * Final step of a track-info fetch: it forgets the task and item, then through mHandler
     * removes progress dialog 3, fills the texts, resets the scroll to the top and shows dialog 2.
     * Posting runs the dialog work on the Looper mHandler was created on. Nothing happens without
     * a handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.mTrackInfoTask = null;
        this.mTrackInfoItem = null;

        if (this.mHandler != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio239081.this.removeDialog(3);
                    Audio239081.fillTrackInfo(Audio239081.this, item, trackInfo);
                    Audio239081.this.mTrackInfoScrollY = 0;
                    Audio239081.this.mShowingTrackInfo = true;
                    Audio239081.this.showDialog(2);
                    Audio239081.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Always returns "audio_event": the lower-cased "Audio" plus "_event".
     */
    private static String analyticsEventName() {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * SHUFFLE tints the icon with the theme color as the active look; SEQUENTIAL and any other
     * mode reset the icon and use the accent color. Nothing happens if the layout has no shuffle
     * button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * button, stores the mode and shows toastText if it is non-empty. Only SHUFFLE reorders
     * anything; switching to SEQUENTIAL just records the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.mPlaylist != null) {
            this.mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.mPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.mAudioService != null) {
            servicePlaylist = this.mAudioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled again only if hasSameOrder says its order differs from
            // the list just shuffled here, or if there is no local list; otherwise the local
            // shuffle is taken as already shared.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.mPlaylist != null ? !servicePlaylist.hasSameOrder(this.mPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // Stored as the enum constant's name and read back by getShuffleMode with valueOf, so
        // renaming a constant would make valueOf throw on a value saved before the rename.
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new value.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }

    }

    /**
     * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the theme
     * color as active states; OFF and any other mode show the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service gets the mode through setRepeatMode while the local list's field is set
     * directly. The mode is then shown, stored under REPEAT_MODE, and announced only if toastText
     * is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.mAudioService != null) {
            this.mAudioService.setRepeatMode(mode);
        }
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }

    }

    /**
     * Passes onCloseListener twice and onCancelListener once into the dialog chain and shows the
     * result. Callers treat -1 as go-ahead and clear their pending request on any other value or
     * on cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onCloseListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(onCloseListener).b(onCloseListener).a(onCancelListener).b().show();
    }

    /**
     * Pause is shown and play hidden only when isPlaying is true and the service is on this
     * screen's playlist; otherwise the reverse. So playback started from another screen leaves
     * play visible here. Buttons are looked up lazily because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying&&isPlayingCurrentPlaylist();
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.mPlayButton != null) {
            if (active) {
                this.mPlayButton.setVisibility(View.GONE);
            } else {
                this.mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.mPauseButton != null) {
            if (active) {
                this.mPauseButton.setVisibility(View.VISIBLE);
            } else {
                this.mPauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the "listening to" text for an item. With a title it is the title, then any of
     * artist, album and year in parentheses, then the uri for remote items; without a title it is
     * just the uri. A null item gives the resource with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            trackDescription = item.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null)&&artist.length() > 0);
                boolean hasAlbum = ((album != null)&&album.length() > 0);
                boolean hasYear = ((year != null)&&year.length() > 0);
                // Examples: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)"; with
                // no artist it gives "T (B, Y)"; with only a year it gives "T (Y)". No parentheses
                // appear if all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription = trackDescription + " (";
                    if (hasArtist) {
                        trackDescription = trackDescription + artist;
                        if (hasAlbum) {
                            trackDescription = trackDescription + ", " + album;
                        }

                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription = trackDescription + album;
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription = trackDescription + year;
                    }

                    trackDescription = trackDescription + ")";
                }

                // A remote item gets a space and its uri appended, so a listener can follow the
                // link, for example "T (A) " followed by the uri.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }

                    trackDescription = trackDescription + item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null)&&uri.length() > 0) {
                    trackDescription = item.uri;
                } else {
                    trackDescription = "";
                }
            }
        }

        // Every path ends here, so even an empty description is wrapped in the listening_to
        // format.
        return this.getString(R.string.listening_to, trackDescription);
    }

    /**
     * Looks the total-time view up on first use, then sets its text; nothing happens if the layout
     * lacks it.
     */
    private void setTotalTime(String time) {
        if (this.mTotalTime == null) {
            this.mTotalTime = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.mTotalTime != null) {
            this.mTotalTime.setText(time);
        }

    }

    /**
     * Sets the theme and accent colors and tints every control that has them. defaultColor -1
     * means "from the theme": the text color of the toolbar theme, if it resolves; any other value
     * is used as given. onCreate passes 0xFFFFFFFF, which is -1, so the theme path runs at
     * start-up, and onToolbarSwatchReady later passes the swatch's color.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.mThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.mThemeColor = defaultColor;
        }

        // The accent defaults to the theme color and differs from it only when a toolbar theme
        // resolves and gives a secondary text color.
        this.mAccentColor = this.mThemeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context backgroundColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.mAccentColor = ThemeUtils.getSecondaryTextColor(backgroundColor, this.mThemeColor);
        }

        ImageView playIndicator = (ImageView) this.findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) this.findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(this.mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.mThemeColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.mThemeColor);
        }

        ImageView prevIndicator = (ImageView) this.findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(this.mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) this.findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the accent color here; their mode-specific icons and tints
        // are applied by the indicator updates afterwards.
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.mThemeColor);
        }

    }

    /**
     * Last link of the save chain. It checks, in order, that external storage is mounted, that a
     * playlist exists, that the index is valid and gives an item, that the item is not a live
     * stream and, for ringtones only, that the device has a phone radio. Each failure shows its
     * own long toast; on success SetRingtoneService is started with the item, the playlist folder
     * and the type.
     */
    private void saveAsType(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.mPlaylist != null) {
                AudioItem item = null;
                if (this.mPlaylist.isValidIndex(trackIndex)) {
                    item = this.mPlaylist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Write-settings permission exists from API 23 on; older versions are treated as already
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Looks the current-time view up on first use; the blinker and stopBlink only act once this
     * field is set.
     */
    private void setCurrentTime(String time) {
        if (this.mCurrentTime == null) {
            this.mCurrentTime = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.mCurrentTime != null) {
            this.mCurrentTime.setText(time);
        }

    }

    /**
     * Starts a track: sets the local current index, looks the item up through the adapter, gives
     * the service this playlist, and starts it with the play action and TRACK_INDEX. Clearing
     * mTrackTitle makes the next updateSeekBar look the view up again and refill it from the
     * service's now-playing text. Nothing is sent if the adapter has no item or the service is not
     * yet connected.
     */
    private void playTrack(int trackIndex) {
        boolean trackReady = true;
        if (this.mPlaylist != null) {
            this.mPlaylist.setCurrentIndex(trackIndex);
        }

        // Assumes onCreate found the RecyclerView; the adapter may still be null before setupList
        // has run.
        PlaylistAdapter adapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (this.mAudioService != null) {
                this.mAudioService.setPlaylist(this.mPlaylist);
                this.mAudioService.startIndex = 0;
                this.mAudioService.setAutoPlay(false);
                Intent intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                this.mTrackTitle = null;
                // If not yet bound, the same play intent is bound with flag 1 and the connection
                // callback refreshes the screen; otherwise the seek bar is refreshed now.
                if (!this.serviceBound) {
                    this.serviceBinding = trackReady;
                    this.bindService(intent, this.playbackConnection, 1);
                } else {
                    this.updateSeekBar();
                }
            }
        }

    }

    /**
     * Maps a saveAsType type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, so callers must use these three.
     */
    private String typeName(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the text as the status even when the title view is missing, so it can still be saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        this.mStatusText = title;
        if (this.mTrackTitle == null) {
            this.mTrackTitle = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.mTrackTitle != null) {
            this.mTrackTitle.setText(title);
        }

    }

    /**
     * Builds a playlist description (id, automatic expand mode, stored shuffle and repeat modes,
     * owner class) and puts it into the manager's static playlist slot before starting it. The
     * intent then asks for expansion from the four track arrays and a save to the JSON file when
     * done. The refresh progress is shown until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239081_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239081/playlist_719654_605300_239081";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio239081_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239081_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239081_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239081_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239081_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239081_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Attaches mPlaylist to the list: it creates the adapter on first call or swaps the playlist
     * into the existing one, gives it the cache, and scrolls to the saved position. If a refresh
     * was pending and the service is known, it starts track 0.
     */
    private void setupList() {
        if (this.mRecyclerView != null) {
            if (this.mRecyclerView.getAdapter() == null) {
                this.mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist, R.layout.audio_list_row_audio239081));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.mPlaylist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) this.mRecyclerView.getAdapter()).setCache(this.mAudioCacheService);

            // getPreferences is this activity's own file, separate from the named file that holds
            // the shuffle and repeat modes; listIndex is written there by savePlaybackState.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int itemIndex = prefs.getInt("listIndex", 0);
                if (this.mLayoutManager != null) {
                    this.mLayoutManager.scrollToPosition(itemIndex);
                }
            }

            // Track 0 starts when the service is stopped, or when it is paused on a different
            // playlist; a service that is playing keeps going. The flag is cleared either way.
            if (this.mRefreshPending && (this.mPlaylist != null) && (this.mAudioService != null)) {
                boolean isSamePlaylist = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());
                if (this.mAudioService.isStopped()) {
                    this.playTrack(0);
                } else if (this.mAudioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }

                this.mRefreshPending = false;
            }

        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. valueOf either
     * returns a constant or throws, so the fallbacks below only run if getSharedPreferences
     * returned null: then the local list, the service, and finally SEQUENTIAL are tried.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        if (result == null) {
            if (this.mPlaylist != null) {
                result = this.mPlaylist.shuffleMode;
            } else if (this.mAudioService != null) {
                result = this.mAudioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same scheme as getShuffleMode with REPEAT_MODE and OFF as the default; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }

        if (result == null) {
            if (this.mPlaylist != null) {
                result = this.mPlaylist.repeatMode;
            } else if (this.mAudioService != null) {
                result = this.mAudioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row as listIndex and, if a playlist exists, its playback state
     * name and current index. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, which is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.mLayoutManager != null) {
            int itemIndex = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (this.mPlaylist != null) {
                        editor.putString("playerState", this.mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The gate for most service interactions: true only with a connected service and a local
     * playlist that isSameAs the service's. Broadcasts, seeking and prev/next use it to ignore
     * playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.mAudioService != null) && (this.mPlaylist != null) && this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());
    }

    /**
     * Maps the system's answer back to a save: request 1 saves type 1, 2 saves type 2 and 3 saves
     * type 4, using the index kept in mPendingRequestArg. A denial or empty grantResults does
     * nothing, other codes go to super, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.saveAsType(this.mPendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.saveAsType(this.mPendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.saveAsType(this.mPendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.mPendingRequestCode = -1;
        this.mPendingRequestArg = -1;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item exists, the progress is started on it now; otherwise the request is kept
     * in mStartProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (this.mRefreshMenuItem != null) {
            android.support.v4.view.g.b(this.mRefreshMenuItem);
            this.mStartProgressWhenReady = false;
        } else {
            this.mStartProgressWhenReady = true;
        }

    }

    /**
     * Also drops any deferred request, so a menu created later does not start the progress.
     */
    private void hideRefreshAction() {
        if (this.mRefreshMenuItem != null) {
            android.support.v4.view.g.a(this.mRefreshMenuItem);
        }

        this.mStartProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is looked up
     * each time because onStop clears it. It is enabled only while the service plays this
     * playlist; otherwise it is disabled and the buttons are left as they are. While the service
     * is playing, the once-a-second progressUpdater is started.
     */
    private void updateSeekBar() {
        this.mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.mSeekBar != null) {
            if ((this.mAudioService != null) && this.isPlayingCurrentPlaylist()) {
                this.mSeekBar.setEnabled(true);
                if (this.mAudioService.hasTrack()) {
                    this.mSeekBar.setMax(this.mAudioService.getDuration());
                    // A null title field, as after playTrack or onStop, is the signal to refill
                    // the title from the service's now-playing text.
                    if (this.mTrackTitle == null) {
                        this.setTrackTitle(this.mAudioService.getNowPlayingText());
                    }

                    int seekPosition = this.mAudioService.getPosition();
                    // -1 from the service means no known position, shown as 0 and "0:00"; the same
                    // rule applies to the duration below.
                    if (seekPosition != -1) {
                        this.mSeekBar.setProgress(seekPosition);
                        String currentTimeText = TimeFormatter.format(seekPosition);
                        this.setCurrentTime(currentTimeText);
                    } else {
                        this.mSeekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.mAudioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                        this.setTotalTime(totalTimeText);
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the polling loop; progressUpdater reposts itself only while the
                    // service keeps playing.
                    if (this.mAudioService.isPlaying()) {
                        this.mSeekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.mSeekBar.setProgress(0);
                }

                // A fresh listener replaces the previous one on each call; only user drags react.
                this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag seeks the service only while it plays this playlist, but the time
                        // text follows the finger either way.
                        if (fromUser && Audio239081.this.mAudioService != null) {
                            boolean isPlaying = Audio239081.this.isPlayingCurrentPlaylist();
                            if (isPlaying) {
                                Audio239081.this.mAudioService.seekTo(progress);
                            }

                            String currentTimeString = TimeFormatter.format(progress);
                            Audio239081.this.setCurrentTime(currentTimeString);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are updated here only on the enabled path, where the service is
                // known to be connected.
                boolean isPlaying = this.mAudioService.isPlaying();
                this.updatePlayPauseButtons(isPlaying);
            } else {
                this.mSeekBar.setEnabled(false);
            }

        }
    }

    /**
     * Puts mPlaylist into the manager's static slot before starting the SAVE intent for the JSON
     * file; the manager answers with PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.SAVE", null, this, Audio239081_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239081_playlist.json");
        Audio239081_PlaylistManager.setPlaylist(this.mPlaylist);
        this.startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Polls the service once a second and shows the position on the bar and the time text. It
     * reposts itself only while isPlaying is true, so the loop stops by itself on pause or stop
     * and is restarted by updateSeekBar. Nothing happens if the service or the bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio239081.this.mAudioService != null) {
                if (Audio239081.this.mSeekBar != null) {
                    int seekPosition = Audio239081.this.mAudioService.getPosition();
                    if (seekPosition != -1) {
                        Audio239081.this.mSeekBar.setProgress(seekPosition);
                        String currentTimeString = TimeFormatter.format(seekPosition);
                        Audio239081.this.setCurrentTime(currentTimeString);
                    } else {
                        Audio239081.this.mSeekBar.setProgress(seekPosition);
                        Audio239081.this.setCurrentTime("0:00");
                    }

                    if (Audio239081.this.mAudioService.isPlaying()) {
                        Audio239081.this.mSeekBar.postDelayed(Audio239081.this.progressUpdater, 1000);
                    }
                }

            }
        }
    };

    /**
     * Turns the manager's broadcasts into screen state. LOADED and EXPANDED adopt the manager's
     * playlist with the stored modes, pass it to the service and rebuild the list. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist was read.
            if ("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = false;
                // Computed before mPlaylist is replaced, so it compares the service's list with
                // this screen's previous list; a service with no playlist counts as the same.
                if ((Audio239081.this.mAudioService != null) && ((Audio239081.this.mAudioService.getPlaylist() == null) ||
                        Audio239081.this.mAudioService.getPlaylist().isSameAs(Audio239081.this.mPlaylist))) {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Audio239081.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239081.this.getShuffleMode();
                Playlist loadedPlaylist = Audio239081_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio239081.this.mPlaylist = loadedPlaylist;
                    // The stored preferences override whatever modes the file contained.
                    Audio239081.this.mPlaylist.repeatMode = repeatMode;
                    Audio239081.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio239081.applyLoadedPlaylist(Audio239081.this, Audio239081.this.mPlaylist);
                    Audio239081.this.setupList();
                    Audio239081.refreshIndicators(Audio239081.this);
                    // Saved straight back, so the file keeps the modes that were just applied.
                    Audio239081.this.savePlaylist();
                    // Gives the new list to the service even if applyLoadedPlaylist returned
                    // early, as long as the service had no list or this screen's previous one;
                    // isSamePlaylist also guarantees mAudioService is not null here.
                    if (isSamePlaylist) {
                        Audio239081.this.mAudioService.setPlaylist(Audio239081.this.mPlaylist);
                        Audio239081.this.mAudioService.startIndex = 0;
                    }

                    Audio239081.this.updateSeekBar();
                    // A service already paused on this list starts the blink, just as a Paused
                    // broadcast would.
                    if ((Audio239081.this.mAudioService != null) && Audio239081.this.isPlayingCurrentPlaylist() && (Audio239081.this.mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        Audio239081.startBlink(Audio239081.this);
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no saved playlist to give, so one is rebuilt by expansion.
                Audio239081.this.expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without the immediate save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean isSamePlaylist = false;
                if ((Audio239081.this.mAudioService != null) && ((Audio239081.this.mAudioService.getPlaylist() == null) ||
                        Audio239081.this.mAudioService.getPlaylist().isSameAs(Audio239081.this.mPlaylist))) {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Audio239081.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239081.this.getShuffleMode();
                Playlist loadedPlaylist = Audio239081_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio239081.this.mPlaylist = loadedPlaylist;
                    Audio239081.this.mPlaylist.repeatMode = repeatMode;
                    Audio239081.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio239081.applyLoadedPlaylist(Audio239081.this, Audio239081.this.mPlaylist);
                    Audio239081.this.setupList();
                    Audio239081.refreshIndicators(Audio239081.this);
                    if (isSamePlaylist) {
                        Audio239081.this.mAudioService.setPlaylist(Audio239081.this.mPlaylist);
                        Audio239081.this.mAudioService.startIndex = 0;
                    }
                }

                // Runs even when the manager's slot is empty, so the progress never stays on after
                // an expansion ends.
                Audio239081.this.hideRefreshAction();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a status of ERROR_EXPANDING acts, hiding the progress; other statuses are
                // ignored. A status that is not a PlaylistStatus constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio239081.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Reflects the audio service's broadcasts on screen. Every broadcast is ignored unless the
     * service plays this screen's playlist, so playback from another screen leaves this one
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant; valueOf throws on
                    // anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar, shows play and stops the blink. A real track
                        // name is blanked, but the no_track message stays.
                        case Stopped:
                            Audio239081.resetSeekBar(Audio239081.this);
                            Audio239081.this.updatePlayPauseButtons(false);
                            Audio239081.stopBlink(Audio239081.this);
                            if ((mStatusText != null) && (!mStatusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the bar, which also restarts the polling loop, and
                        // ends any blink left from a pause.
                        case Playing:
                            Audio239081.this.updateSeekBar();
                            Audio239081.this.updatePlayPauseButtons(true);
                            Audio239081.stopBlink(Audio239081.this);
                            break;
                        // Preparing already shows the pause button and the new title, and zeroes
                        // the bar and the time, before any position is known.
                        case Preparing:
                            if (Audio239081.this.mAudioService != null) {
                                Audio239081.this.setTrackTitle(Audio239081.this.mAudioService.getNowPlayingText());
                            }

                            Audio239081.this.updatePlayPauseButtons(true);
                            Audio239081.stopBlink(Audio239081.this);
                            if (Audio239081.this.mSeekBar != null) {
                                Audio239081.this.mSeekBar.setProgress(0);
                            }

                            Audio239081.this.setCurrentTime("0:00");
                            break;
                        // Paused shows play and blinks the time.
                        case Paused:
                            Audio239081.this.updatePlayPauseButtons(false);
                            Audio239081.startBlink(Audio239081.this);
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change, so each row's playing or
                    // paused mark follows the service.
                    RecyclerView.Adapter adapter = Audio239081.this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio239081.this.mSeekBar != null) {
                        // A missing position extra is taken as 0.
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        Audio239081.this.mSeekBar.setProgress(seekPosition);
                        String currentTimeString = TimeFormatter.format(seekPosition);
                        Audio239081.this.setCurrentTime(currentTimeString);
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track message. A non-empty text arriving while
                    // the service is Stopped is blanked if the current status is a real title.
                    // Example: stopped with status "Song" gives ""; stopped with status no_track
                    // shows the new text.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (Audio239081.this.mAudioService != null) {
                        if ((Audio239081.this.mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio239081.this.mStatusText != null) && (!Audio239081.this.mStatusText.equals(Audio239081.this.getString(R.string.no_track)))) {
                            text = "";
                        }
                    }

                    Audio239081.this.setTrackTitle(text);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                        String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                        if (text != null) {
                            Audio239081.this.setTrackTitle(text);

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
            if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the loaded cache entries in line with the files on disk and with the service, off the
     * main thread, for each item of mPlaylist. It returns whether any entry changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute, as
     * AudioCacheServiceReceiver does.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio239081 activity;

        @Override
        protected final Object doInBackground(Object[] arr) {
            boolean modified;
            // Without a playlist or a bound cache there is nothing to reconcile, so the result is
            // false and the rows are left alone.
            if (this.activity.mPlaylist == null || this.activity.mAudioCacheService == null) {
                if (this.activity.mPlaylist != null) {
                    AudioCacheService cacheService = this.activity.mAudioCacheService;
                }

                return false;
            }

            // Read once per run, so a setting changed during the loop takes effect on the next
            // LOADED broadcast.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean continueQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

            if (this.activity.mAudioService != null) {
                // When the service is on another playlist, AudioItem.empty() is compared instead
                // of a current item, and isSamePlaylist also guards every use of isCurrentTrack
                // below.
                boolean isSamePlaylist = this.activity.mPlaylist.isSameAs(this.activity.mAudioService.getPlaylist());
                AudioItem currentTrack = isSamePlaylist ? this.activity.mAudioService.getCurrentItem() : AudioItem.empty();
                modified = false;
                int num = this.activity.mPlaylist.size();
                // The loop checks for cancellation before each item, so onStop's cancel ends it
                // between items.
                for (int i = 0; i < num && !this.isCancelled(); i++) {
                    AudioItem item = this.activity.mPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentTrack);
                    if (this.activity.mAudioCacheService.contains(uri)) {
                        boolean updated;
                        CacheItem cacheItem = this.activity.mAudioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            // A downloaded entry is marked false unless the cache is enabled and
                            // its file exists. Example: with the cache disabled, every downloaded
                            // entry is marked false even if its file is still there.
                            updated = (cacheEnabled && isCacheFileReady(this.activity, uri)) ? false : true;

                            if (updated) {
                                this.activity.mAudioCacheService.putBoolean(uri, false);
                                modified = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries resume downloading only when auto-download is on and the
                        // item is downloadable and not a live stream; the two false arguments
                        // match the non-autoplay download of context group 12.
                        if (continueQueuedDownloads && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                this.activity.mAudioCacheService.download(item.uri, false, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                            this.activity.mAudioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }

                    // The current item's mark follows the service: STREAMING or PLAYING while
                    // playing, depending on isStreaming, and PAUSED while paused; a stopped
                    // service leaves the mark alone.
                    if (isSamePlaylist && isCurrentTrack) {
                        if (this.activity.mAudioService.isPlaying()) {
                            if (this.activity.mAudioService.isStreaming()) {
                                this.activity.mAudioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                modified = true;
                            } else {
                                this.activity.mAudioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                        } else if (this.activity.mAudioService.isPaused()) {
                            this.activity.mAudioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }

                }
            } else {
                // Without a connected service only the downloaded-file check runs; play states and
                // queued downloads are not touched.
                modified = false;
                int num = this.activity.mPlaylist.size();
                for (int i = 0; i < num && !this.isCancelled(); i++) {
                    AudioItem item = this.activity.mPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (this.activity.mAudioCacheService.contains(uri)) {
                            boolean updated;
                            CacheItem cacheItem = this.activity.mAudioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && isCacheFileReady(this.activity, uri)) {
                                    updated = false;
                                } else {
                                    updated = true;
                                }

                                if (updated) {
                                    this.activity.mAudioCacheService.putBoolean(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean modified = (Boolean) o;
            if (!this.isCancelled() && modified) {
                if (this.activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Routes the control buttons. Play gives the service this playlist and its current index;
     * pause and stop send their actions. Prev and next go to the service while it plays this
     * playlist, and otherwise move the local list's cursor and redraw the rows. Shuffle toggles
     * and repeat cycles the stored modes. Nothing is sent while the service is not connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.mAudioService != null) {
                    this.mAudioService.setPlaylist(this.mPlaylist);
                    this.mAudioService.startIndex = 0;
                    Intent intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
                    // Index 0 is used when there is no local playlist; otherwise the playlist's
                    // own current index is sent.
                    int trackIndex = 0;
                    if (this.mPlaylist != null) {
                        trackIndex = this.mPlaylist.getCurrentIndex();
                    }

                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    Audio239081.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.mAudioService != null) {
                    Intent intent = new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.mAudioService != null) {
                    Intent intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.mAudioService.getRewindAction(), null, this, this.mAudioService.getClass());
                    this.startService(intent);
                } else if (this.mPlaylist != null) {
                    this.mPlaylist.previous();
                    RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.mAudioService.getSkipAction(), null, this, this.mAudioService.getClass());
                    this.startService(intent);
                } else if (this.mPlaylist != null) {
                    this.mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio239081_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Null until the playback connection delivers the binder and again after onDestroy; every use
     * checks for null or goes through isPlayingCurrentPlaylist.
     */
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * serviceBound is true from connection until onStop unbinds; serviceBinding is true from the
     * bindService call. Together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both adding the context menu entry and acting on it; all start true and
     * nothing here changes them.
     */
    private boolean mShowRingtoneAction = true;
    private boolean mShowNotificationAction = true;
    private boolean mShowAlarmAction = true;
    private boolean mShowSharingAction = true;
    private boolean mShowShareMenuItem = true;

    private SetRingtoneReceiver mSetRingtoneReceiver;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the activity; showTrackInfo and the dialog removals use it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Recorded from the default display's rotation in onCreate; -1 until then.
     */
    private int mDisplayRotation = -1;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.mPendingRequestCode != -1 && this.mPendingRequestArg != -1) {
                    this.requestStoragePermission(this.mPendingRequestCode, this.mPendingRequestArg);
                }
            } else {
                this.mPendingRequestCode = -1;
                this.mPendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Each of groups 1 to 3 needs write-settings permission first where the platform
                // requires it; its group number becomes the request code of the chain.
                case 1:
                    if (this.mShowRingtoneAction) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.mShowNotificationAction) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.mShowAlarmAction) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.mShowSharingAction) {
                        Intent shareIntent = null;
                        if (this.mPlaylist != null) {
                            AudioItem item2 = this.mPlaylist.getItem(index);
                            if (item2 != null) {
                                String shareText = this.describeItem(item2);
                                // An empty description falls back to the text built from
                                // ThemeColors.getName, as the share menu item also does.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ThemeColors.getName(this, this.mDefaultColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // The item is stored for onPrepareDialog, which starts the fetch when dialog 3 is
                // shown.
                case 6:
                    if (this.mPlaylist != null) {
                        AudioItem trackInfoItem = this.mPlaylist.getItem(index);
                        if (trackInfoItem != null) {
                            boolean isLive = trackInfoItem.type.isLiveStream();
                            this.mTrackInfoItem = trackInfoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads with autoplay. With the cache bound the service is called directly,
                // otherwise it is started with DOWNLOAD and AUTOPLAY true; the broadcast that
                // follows makes AudioCacheServiceReceiver play the track. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (this.mPlaylist != null) {
                        AudioItem queueItem = this.mPlaylist.getItem(index);
                        if (queueItem != null) {
                            if (queueItem.isDownloadable() && (!queueItem.type.isLiveStream())) {
                                if (this.mAudioCacheService != null) {
                                    this.mAudioCacheService.download(queueItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", queueItem.uri);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }

                                Audio239081.analyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // The same download as group 11 without autoplay, so the track is only stored.
                case 12:
                    if (this.mPlaylist != null) {
                        AudioItem queueItem = this.mPlaylist.getItem(index);
                        if (queueItem != null) {
                            if (queueItem.isDownloadable() && (!queueItem.type.isLiveStream())) {
                                if (this.mAudioCacheService != null) {
                                    this.mAudioCacheService.download(queueItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", queueItem.uri);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancels only while the cache is bound; without it there is no intent fallback.
                case 13:
                    if ((this.mPlaylist != null) && (this.mAudioCacheService != null)) {
                        AudioItem queueItem = this.mPlaylist.getItem(index);
                        if (queueItem != null) {
                            this.mAudioCacheService.cancelDownload(queueItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(index);
                    Audio239081.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    Audio239081.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Acts only when the chosen row is the service's current track of this playlist;
                // autoplay is switched off before the pause action is sent.
                case 16:
                    if ((this.mAudioService != null) && (this.mPlaylist != null) && (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist())) && this.mPlaylist.isCurrentIndex(index)) {
                        this.mAudioService.startIndex = 0;
                        this.mAudioService.setAutoPlay(false);
                        Intent playIntent = new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                // The same guard as for pause, with the stop action.
                case 17:
                    if ((this.mAudioService != null) && (this.mPlaylist != null) && (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist())) && this.mPlaylist.isCurrentIndex(index)) {
                        this.mAudioService.startIndex = 0;
                        this.mAudioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // For the current track the service seeks to 0 and the cache stores 0 for its uri;
                // for another track only the cache entry is reset, which needs the bound cache.
                // The rows are redrawn if anything changed.
                case 18:
                    if ((this.mAudioService != null) && (this.mPlaylist != null)) {
                        boolean isPlayingCurrent = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(index);
                        boolean updated = false;
                        if (isPlayingCurrent) {
                            this.mAudioService.startIndex = 0;
                            this.mAudioService.setAutoPlay(false);
                            this.mAudioService.seekTo(0);
                            if (this.mAudioCacheService != null) {
                                this.mAudioCacheService.putInt(this.mPlaylist.getUri(index), 0);
                            }

                            updated = true;
                        } else if (this.mAudioCacheService != null) {
                            this.mAudioCacheService.putInt(this.mPlaylist.getUri(index), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache, or starts it with a DELETE intent when it is
                // not bound.
                case 19:
                    if ((this.mPlaylist != null)) {
                        AudioItem deleteItem = this.mPlaylist.getItem(index);
                        if (deleteItem != null) {
                            if (this.mAudioCacheService != null) {
                                this.mAudioCacheService.deleteFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.mPlaylist != null && this.mPlaylist.isValidIndex(index)) {
            AudioItem trackItem = this.mPlaylist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mShowRingtoneAction && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mShowNotificationAction) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mShowAlarmAction) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShowSharingAction) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio239081_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A null result hides the stub, and the control lookups below then find nothing and
            // are skipped.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.mPlayButton != null) {
            this.mPlayButton.setOnClickListener(this);
        }

        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.mPauseButton != null) {
            this.mPauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }


        // The list is required: later code uses mRecyclerView without null checks.
        this.mRecyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        // The field still holds 0xFFFFFFFF here, which equals -1, so this always runs on creation.
        if (this.mDefaultColor == -1) {
            this.mDefaultColor = ThemeColors.getDefault(this);
        }

        boolean needToRefresh = false;
        if (savedInstanceState != null) {
            this.mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.mTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.mTrackInfoItem != null) {
                // A fetch that was under way when the state was saved forces the playlist to be
                // reloaded with no age allowance.
                needToRefresh = true;
            }

            this.mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.mStatusText = savedInstanceState.getString("StatusText");
            if (this.mStatusText != null) {
                this.setTrackTitle(this.mStatusText);
            }

            this.mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needToRefresh = false;
        }

        this.mRefreshPending = false;
        if (!Audio239081_PlaylistManager.isLoading(this)) {
            this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio239081_track_types, R.array.Audio239081_track_files);
            if (this.mPlaylistExpandable) {
                this.mNeedRefreshAction = true;
                long maxAge;
                // A max age of 0 is used while track info is showing or pending; otherwise
                // 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                if (this.mShowingTrackInfo||needToRefresh) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built here from the four arrays and shown
                // at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio239081/playlist_719654_605300_239081";
                builder = builder.withResources(this, R.array.Audio239081_track_files, R.array.Audio239081_track_titles, R.array.Audio239081_track_descriptions, R.array.Audio239081_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.mPlaylist = builder.build();
                this.setupList();
            }
        } else {
            // On a fresh start the expandable flag is computed here, since no saved state holds
            // it; a recreated instance keeps its restored value.
            if (savedInstanceState == null) {
                this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio239081_track_types, R.array.Audio239081_track_files);
                this.mNeedRefreshAction = this.mPlaylistExpandable;
            }

            if (Audio239081_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager mgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            this.mDisplayRotation = display.getRotation();
        }

        // 0xFFFFFFFF is -1, so the colors come from the toolbar theme until a swatch arrives.
        this.applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pdialog;
        switch (id) {
            case 2:
                this.mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.c.a(this)).a().a(this.mTrackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        mShowingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(this.getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel leaves the dialog registered and the item
                        // kept.
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.mShowShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        if (this.mNeedRefreshAction) {
            this.mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (this.mStartProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument version finishes the menu with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mTrackInfoTask != null) {
            this.mTrackInfoTask.cancel(true);
            this.mTrackInfoTask = null;
        }

        this.mTrackInfoItem = null;
        if (this.mBlinker != null) {
            this.mBlinker.stop();
        }
        this.mAudioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (this.mAudioService != null) {
                    Intent intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Audio239081.analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // A track in the service gives "listening to" plus its now-playing text, unless
                // that text is the no_track message, and a remote item adds its uri. Example: now
                // playing "S" from a remote uri gives the formatted text, a space and the uri.
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String nowPlaying = mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem item2 = mAudioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        String url = item2.uri;
                        if (shareText.length() > 0) {
                            shareText = shareText + " " + url;
                        } else {
                            shareText = url;
                        }
                    }
                } else if (this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.mPlaylist.getCurrentItem();
                    shareText = this.describeItem(item2);
                }

                // The fallback built from ThemeColors.getName ensures the share text is never
                // empty.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ThemeColors.getName(this, this.mDefaultColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.mRetainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while track info is meant to be showing and the panel exists.
            if (this.mShowingTrackInfo && this.mTrackInfoView != null) {
                TextView titleText = (TextView) this.mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.mTrackInfoTitle != null && this.mTrackInfoTitle.length() > 0) {
                        titleText.setText(this.mTrackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.mTrackInfoView.findViewById(R.id.artist_text);
                if (this.mTrackInfoArtist != null && this.mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = this.mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.mTrackInfoView.findViewById(R.id.album_text);
                if (this.mTrackInfoAlbum != null && this.mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = this.mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.mTrackInfoView.findViewById(R.id.year_text);
                if (this.mTrackInfoYear != null && this.mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = this.mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (this.mTrackInfoShoutcast != null && this.mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = this.mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.mTrackInfoView.findViewById(R.id.description_text);
                if (this.mTrackInfoDescription != null && this.mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only in this description branch, the
                        // section that carries the ScrollView's long text.
                        final ScrollView scrollView = (ScrollView) this.mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio239081.this.mTrackInfoScrollY);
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
        } else if (id == 3) {
            // A null item, as after a cancel, makes the posted removal close the progress.
            final AudioItem item = this.mTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched with MetadataFetchTask unless its uri equals
                    // mLastBadHtml, in which case empty info is shown at once.
                    if (this.isNewHtml(item.uri)) {
                        this.mTrackInfoItem = item;
                        MetadataFetchTask.ResultListener metadataCallback = new Audio239081_MetadataResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                        this.mTrackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.mTrackInfoItem = item;
                    TrackInfoListener metadataCallback = new Audio239081_TrackInfoLoadedListener(this, item);
                    // Assets are opened through AssetManager.openFd; a non-empty playlist folder
                    // is put in front of the uri. Example: folder "f" and uri "a.mp3" open
                    // "f/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask md = new AssetTrackInfoTask(metadataCallback);
                        this.mTrackInfoTask = md;
                        String trackfile = item.uri;
                        try {
                            if ((this.mPlaylist != null) && (this.mPlaylist.folder != null) && (!"".equals(this.mPlaylist.folder))) {
                                trackfile = mPlaylist.folder + "/" + trackfile;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(trackfile);
                            md.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read by FileInfoTask from its uri.
                        FileInfoTask fm = new FileInfoTask(metadataCallback);
                        this.mTrackInfoTask = fm;
                        fm.execute(item.uri);
                    }
                }
            } else {
                if (this.mHandler != null) {
                    this.mHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int subId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subId = R.id.shuffle_mode_off;
                } else {
                    subId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = sub.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int subId;
                switch (repeatMode) {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    default:
                        subId = R.id.repeat_mode_off;
                }

                MenuItem subItem = sub.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239081_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.mRetainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.mTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        if (this.mShowingTrackInfo) {
            if (this.mTrackInfoView != null) {
                ScrollView sv = (ScrollView) this.mTrackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    // The scroll is read from the live panel only while it is showing; otherwise
                    // no scroll key is written and onCreate restores 0.
                    this.mTrackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", this.mTrackInfoArtist);
        outState.putString("TrackInfoYear", this.mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.mPlaylistExpandable);
        outState.putString("StatusText", this.mStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.mPlayerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, 1);
        }

        // Receivers are created only when null, and onStop resets each to null, so every onStart
        // registers a fresh one and none is registered twice.
        if (this.mAudioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.mAudioServiceReceiver = new AudioServiceReceiver();
            if (this.mAudioServiceReceiver != null) {
                this.registerReceiver(this.mAudioServiceReceiver, audioFilter);
            }
        }

        if (this.mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (this.mSetRingtoneReceiver != null) {
                this.registerReceiver(this.mSetRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.mPlaylistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            this.mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (this.mPlaylistManagerReceiver != null) {
                this.registerReceiver(this.mPlaylistManagerReceiver, managerFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (mPlayerType == PlayerType.PODCAST) {
            if (!mCacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (mAudioCacheServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(mAudioCacheServiceReceiver, filter);
            }
        }

        // Runs before the connection arrives on a first start, so the bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        this.updateSeekBar();
    }

    /**
     * On connection, stores the service, refreshes the bar and starts the blink if it is paused.
     * It then reconciles playlists: a non-empty service list that isSameAs the local one replaces
     * it, so both share one instance; an empty or missing one receives the local list. Autoplay is
     * switched off in both cases.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio239081.this.mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio239081.this.serviceBound = true;
            Audio239081.this.updateSeekBar();
            if (Audio239081.this.mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio239081.startBlink(Audio239081.this);
            }

            if ((Audio239081.this.mPlaylist != null) && (Audio239081.this.mAudioService != null)) {
                Playlist servicePlaylist = Audio239081.this.mAudioService.getPlaylist();
                // Adopting the service's instance keeps the current index and playback state in
                // one object for the screen and the service.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio239081.this.mPlaylist.isSameAs(servicePlaylist)) {
                        Audio239081.this.mPlaylist = servicePlaylist;
                        Audio239081.this.mAudioService.startIndex = 0;
                        Audio239081.this.mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio239081.this.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio239081.this.mAudioService.setPlaylist(Audio239081.this.mPlaylist);
                    Audio239081.this.mAudioService.startIndex = 0;
                    Audio239081.this.mAudioService.setAutoPlay(false);
                }

                // A refresh still pending at connection time starts track 0 here.
                if (Audio239081.this.mRefreshPending) {
                    Audio239081.this.playTrack(0);
                    Audio239081.this.mRefreshPending = false;
                }
            }

            Audio239081.refreshIndicators(Audio239081.this);

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mAudioService keeps the old reference until onDestroy.
            Audio239081.this.serviceBound = false;
        }
    };

    /**
     * On connection, stores the cache service and asks it to load the screen's cache file; the
     * LOADED broadcast that follows starts PlaylistCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio239081.this.mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio239081.this.mCacheServiceBound = true;
            Audio239081.this.mAudioCacheService.queueLoad("Audio239081_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio239081.this.mCacheServiceBound = false;
            // The disconnect leaves mAudioCacheService set and clears only mCache.
            Audio239081.this.mCache = null;
        }
    };

    /**
     * Phase of the blink: the next tick shows the time text if true and hides it if false.
     */
    private boolean mBlinkVisible = false;

    /**
     * Each tick flips the time text between visible and invisible; ticks before the time view is
     * known do nothing.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio239081.this.mCurrentTime != null) {
                if (Audio239081.this.mBlinkVisible) {
                    Audio239081.this.mCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    Audio239081.this.mCurrentTime.setVisibility(View.INVISIBLE);
                }

                Audio239081.this.mBlinkVisible = !Audio239081.this.mBlinkVisible ? true : false;
            }

        }
    });

    @Override
    protected void onStop() {
        super.onStop();
        if (this.mPlaylistExpandable && !Audio239081_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.mPlaylistCacheTask != null) {
            this.mPlaylistCacheTask.cancel(true);
            this.mPlaylistCacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.mAudioServiceReceiver != null) {
            this.unregisterReceiver(this.mAudioServiceReceiver);
            this.mAudioServiceReceiver = null;
        }

        if (this.mSetRingtoneReceiver != null) {
            this.unregisterReceiver(this.mSetRingtoneReceiver);
            this.mSetRingtoneReceiver = null;
        }

        if (this.mPlaylistManagerReceiver != null) {
            this.unregisterReceiver(this.mPlaylistManagerReceiver);
            this.mPlaylistManagerReceiver = null;
        }

        if (mCacheServiceBound) {
            unbindService(cacheConnection);
            mCacheServiceBound = false;
        }
        if (mAudioCacheServiceReceiver != null) {
            unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }

        this.mTrackTitle = null;
        this.mSeekBar = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            this.mToolbarColor = backgroundColor;
            // Found by the id the controls' root carries in its own layout.
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.mToolbarColor);
            }
        }

        this.applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the cache service. LOADED starts a new reconciliation, ERROR shows its
         * message, and any other broadcast with AUTOPLAY true plays the track with that uri from
         * the cache. Every broadcast ends with the adapter being given the cache again, so the
         * rows are redrawn with its states.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each LOADED broadcast starts a new task; only the latest is kept for onStop to
            // cancel.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                mPlaylistCacheTask = new PlaylistCacheTask();
                mPlaylistCacheTask.activity = Audio239081.this;
                mPlaylistCacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && mPlaylist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(mPlaylist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(mAudioCacheService);
            }
        }
    }

    // The earlier track info is done with: its texts are emptied.
    void clearTrackInfo() {
        // After this, onPrepareDialog shows track_has_no_title and hides every other section until
        // new texts are set.
        this.mTrackInfoTitle = "";
        this.mTrackInfoArtist = "";
        this.mTrackInfoAlbum = "";
        this.mTrackInfoYear = "";
        this.mTrackInfoShoutcast = "";
        this.mTrackInfoDescription = "";
    }

    // The new text starts at the top of the panel.
    void updateTrackInfoText() {
        this.mTrackInfoScrollY = 0;
    }

    // Once the dialog has made the panel, it is scrolled to the kept position.
    void refreshTrackInfoPanel() {
        // Does nothing until onCreateDialog has inflated the panel for dialog 2.
        if (this.mTrackInfoView != null) {
            this.mTrackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.mTrackInfoScrollY);
        }
    }
}
