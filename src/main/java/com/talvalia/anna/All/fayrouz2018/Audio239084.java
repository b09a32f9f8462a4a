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
 * Serves as the click listener for the player buttons through onClick, and as the row click and
 * row context menu listener that refreshList passes to PlaylistAdapter.
 */
public class Audio239084 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached, passing "material".
     */
    private static final AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; broadcasts, clicks
     * and the cache task can run before binding, so each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Records whether cacheConnection is bound, so onStart binds at most once and onStop unbinds
     * only a live binding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so one start never registers the same
     * receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The most recent cache refresh, started for each cache LOADED broadcast; onStop cancels it so
     * its loop stops early and onPostExecute skips the redraw.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Last text handed to setTrackTitle. It survives recreation through the "StatusText" key, and
     * the Stopped and now-playing handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View infoView;

    /**
     * Volatile, so a write from one thread is seen by reads on another. hasNewHtml compares an
     * item uri against it, and it is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Texts and scroll offset of dialog 2. showTrackInfo fills them, onPrepareDialog renders them,
     * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * redrawn without fetching again.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable,
     * and a restored non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Fetch task behind dialog 3; cancelling the dialog or destroying the activity cancels it, and
     * showTrackInfo clears it once results arrive.
     */
    Loadable infoTask;

    /**
     * When true, the first of refreshList or onServiceConnected that finds both a playlist and the
     * player starts track 0 and clears it; onCreate sets it false.
     */
    private boolean refreshOnResume;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu refresh item, or null before the menu exists or when no refresh is needed.
     * refreshSpinning remembers a showRefreshButton call made while the item was missing, so
     * onCreateOptionsMenu can repeat it; it is saved as "StartProgressWhenActionReady".
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;

    /**
     * True while track info dialog 2 is up; its button and cancel listeners clear it, and a
     * restored true value forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the track
     * resources describe an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It gates saving in
     * onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list the screen shows. Playlist broadcasts replace it, and onServiceConnected swaps in
     * the player's own instance when both describe the same list, so the two then share one
     * object.
     */
    private Playlist playlist;
    private Cache cacheCallback;

    /**
     * Views looked up lazily with findViewById. onStop sets trackTitleView and seekBar to null and
     * playTrack sets trackTitleView to null, so they are found again on their next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 means unset; onCreate replaces it with ThemeColors.getDefault, and both share paths pass
     * it to ThemeColors.getName when they have no description.
     */
    int fallbackColor = -1;

    /**
     * Remember the requested sound type and row across the rationale dialog, the system settings
     * screen and the permission result. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm, the same numbers as the context menu groups; -1 means nothing pending and is restored
     * after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart; only PlayerType.PODCAST binds the cache
     * service and registers its receiver.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the same toast
     * rather than creating another.
     */
    private Toast toast = null;
    /**
     * Both start with the same value and are replaced by applyColors; the shuffle and repeat icons
     * switch between them to show on and off.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;
    /**
     * bindRequested is set when a bind starts, so onStart does not bind again before
     * onServiceConnected sets serviceBound; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected; shareMenuVisible decides whether the options menu keeps its share
     * item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each blinker tick, so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfo and the dialog 3 error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for a row. With a title, non-empty artist, album and year follow in
     * parentheses, joined by ", " in that order; title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". Remote items get a space and their uri appended. Without a
     * title the uri alone is used, and a null item or empty title and uri give "". The result
     * always goes through R.string.listening_to as its format argument.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses appear only when at least one of the three fields is non-empty;
                // a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String choosePhrase = title + " (";
                    if (hasArtist) {
                        choosePhrase += artist;
                        if (hasAlbum) {
                            choosePhrase += ", " + album;
                        }
                        if (hasYear) {
                            choosePhrase += ", " + year;
                        }
                    } else if (hasAlbum) {
                        choosePhrase += album;
                        if (hasYear) {
                            choosePhrase += ", " + year;
                        }
                    } else if (hasYear) {
                        choosePhrase += year;
                    }
                    title = choosePhrase + ")";
                }
                // Applies only on the titled path and after the parentheses, so "Song (A)" becomes
                // "Song (A)", a space, then the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                // With no usable title the uri stands in, without parentheses or the remote
                // suffix.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first, because the dialog callbacks and onRequestPermissionsResult read
     * the fields rather than these arguments. With storage access already granted the sound is set
     * at once and the pending values are cleared; otherwise a rationale dialog or the system
     * request runs, and the result arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks again only when the user confirms; a negative button, any
            // other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239084.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Direct request; requestCode is the sound type code that
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 fall through without action but still clear the pending
            // values below.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age the
     * caller accepts as an extra. The manager answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver expands the list from resources
     * on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.action.LOAD", null, this,
                Audio239084_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239084_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping at once, so a later save or dialog cancel no longer sees a
     * pending fetch, and posts the rest through the handler so the dialog calls run on the
     * handler's thread. The posted work closes progress dialog 3, fills the dialog 2 texts and
     * shows dialog 2.
     */
    void showTrackInfo(AudioItem item, final TrackInfo2 info) {
        final AudioItem item2 = item;
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference and stands for no stream info:
                    // onPrepareDialog passes it when it skips the fetch, and then only the item
                    // title and description are shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String NEWLINE = System.getProperty("line.separator");

                        // With a song title, the item title and the song title are separated by a
                        // blank line: "Radio X" and "Tune" give "Radio X", an empty line, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = (item2.title + NEWLINE) + NEWLINE + info.getSongTitle();
                        }
                        else {
                            infoTitle = item2.title;
                        }

                        // One line each for online status (status 0 is offline, any other value
                        // online), current and unique listeners, peak, maximum and bitrate; every
                        // line except the bitrate ends with the line separator.
                        infoShoutcast = ((((((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NEWLINE)
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) + NEWLINE) +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE) +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE;
                        infoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item2.title;
                        infoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections,
                    // and the scroll offset restarts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item2.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item2.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive color; SHUFFLE only
     * applies the active color and keeps the drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the player's list, persists it and optionally
     * toasts. In SHUFFLE mode the activity list is shuffled first, and the player's list is
     * shuffled as well only when there is no activity list or hasSameOrder reports the two lists
     * differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Persisted by enum name in the shared "AudioActivity" preferences file (mode 0, private),
        // which loadPlaylistMode parses back with valueOf; commit writes synchronously before the
        // toast.
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toolbar toggles show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the repeat or repeat-one drawable and a color: OFF and unknown modes get the
     * inactive color, ONE_TRACK and ALL_TRACKS the active one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the player first, then the activity list, the icon, the
     * "REPEAT_MODE" preference and an optional toast. Unlike shuffle, the player's mode is set
     * through audioService.setRepeatMode rather than on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows the permission dialog from the message and the listeners. The callers'
     * click listeners switch on the which argument, so only BUTTON_POSITIVE carries the request
     * forward and every other outcome clears it.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(
                okListener).
                b(okListener).a(cancelListener).b().show();
    }

    /**
     * The play and pause buttons are shown as alternatives: pause only when the player is playing
     * this screen's list, play in every other case, even while the player is busy with another
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());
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
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog fetches live stream
     * info only when this holds, and a null uri gives false.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && !(html.equals(lastBadHtml)));
    }

    /**
     * Stores the request and asks the user to allow changing system settings. The positive button
     * opens the system screen for this package with request code 50, and onActivityResult then
     * checks canWriteSettings and continues with the storage permission for the stored row and
     * type.
     */
    private void requestWriteSettings(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the playlist to the service, keeping the current track when the service already plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a player or a new list. When the player has no list, the new
        // list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's list does not match the activity's current list, the new list
                // is accepted only if the player's list is the same as it; otherwise the method
                // returns and the player keeps its list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only when it points at the item the player
                    // reports as current. Otherwise that item is searched in the new list, first
                    // as an item and then by uri; a current item found at position 5 gives index
                    // 5, and one missing from both searches gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state before the hand-over, so play and
                // pause displays stay consistent.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages; the toast is created once with empty text and its text is
     * replaced on every call.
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

    /**
     * Finds the total time label lazily and does nothing while the layout has none.
     */
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Sets the control colors. -1 asks for the text color of the toolbar theme, any other value is
     * used as given; onCreate passes -1 and onToolbarSwatchReady the swatch's foreground.
     * inactiveColor is the theme's secondary text color derived from activeColor, or activeColor
     * itself when the theme attribute resolves to 0.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the inactive color here; updateShuffleIcon and updateRepeatIcon
        // recolor them from the saved modes.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage is mounted ("mounted" is Environment.MEDIA_MOUNTED), a
     * playlist exists, the index names an item, the item is not a live stream, and a ringtone
     * needs a device with telephony. Each failed check shows its own long toast and returns. On
     * success SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int i, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds pass on any device; a ringtone also needs
                    // isPhoneCapable.
                    if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the current time label lazily, like setTotalTime.
     */
    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the saved modes, hand it to the player and redraw; LOADED also writes it
     * back and restarts the pause blinker, while EXPANDED stops the refresh spinner. NOT_LOADED
     * falls back to expanding from resources, and an ERROR whose status is ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced: true when the player has no list or
                // holds the screen's previous list, in which case the new list also replaces the
                // player's list below.
                boolean same = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // Saved modes win over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist currentPlaylist = Audio239084_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The list goes back to the manager so the file holds the applied modes.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Paused playback of this list shows as a blinking time.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the manager rebuilds the list from resources.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same2 = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode2 = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = loadPlaylistMode();
                Playlist currentPlaylist2 = Audio239084_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (same2) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshButton();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name; a missing extra is skipped.
                String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. LOADED starts a CacheRefreshTask, ERROR shows its
     * message, and any other broadcast carrying the AUTOPLAY extra plays the track whose uri it
     * names. Every broadcast then hands the cache service to the adapter so rows show cache
     * states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheRefreshTask();
                // The task reads its activity through this field, so it must be set before
                // execute.
                cacheTask.activity = Audio239084.this;
                cacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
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
     * Receives player broadcasts and ignores every one of them unless the player holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                // State changes reset or refresh the controls; after any state the rows are
                // redrawn so they mark the current track.
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for null or any other name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button at once and resets
                        // the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar reads duration and position from the player and starts the
                        // progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and makes the current time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the position; the title is cleared unless it already
                        // shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio239084.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, including states not handled
                    // above.
                    RecyclerView.Adapter adapter = Audio239084.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line; an error without a message is ignored.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, player and
         * cache fields from its worker thread.
         */
        Audio239084 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem nowPlaying;
                boolean audioPlaying2;
                boolean audioActive;
                int i;
                int listSize;
                String fileName;
                boolean fileExists;
                AudioItem item;
                String itemUri;
                CacheItem cacheItem;
                // With a player, the current row's state is synced too; without one only the
                // downloaded-file check runs.
                if (activity.audioService != null) {
                    // audioActive holds when the player plays this list; otherwise
                    // AudioItem.empty() is the item each row is compared against.
                    audioActive = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    if (audioActive) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    listSize = activity.playlist.size();
                    i = 0;
                    // The loop stops early once the task is cancelled.
                    while (i < listSize && !isCancelled()) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            audioPlaying2 = item.isSameAs(nowPlaying);
                            // Only rows with a cache entry get the file and queue checks; the
                            // current-row update below runs for any row.
                            if (activity.cacheService.contains(itemUri)) {
                                cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    fileName = itemUri;
                                    // A pinned entry keeps its flag only if caching is
                                    // enabled and its file exists. In every other case the flag is
                                    // cleared with putBoolean(false).
                                    fileExists = ((cacheEnabled && activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getString(itemUri)).exists()));
                                    if (!fileExists) {
                                        activity.cacheService.putBoolean(itemUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloads on, queued entries of downloadable
                                // non-live items are started, with the same false arguments as the
                                // non-playing download of context group 12.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioActive || !audioPlaying2)) {
                                    activity.cacheService.putEntry(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as it is otherwise.
                            if (audioActive && audioPlaying2) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putEntry(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putEntry(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.putEntry(itemUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player only the downloaded-file check runs.
                    listSize = activity.playlist.size();
                    i = 0;
                    while (i < listSize && !isCancelled()) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri)) {
                                cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    fileName = itemUri;
                                    fileExists = ((cacheEnabled && activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getString(itemUri)).exists()));
                                    if (!fileExists) {
                                        activity.cacheService.putBoolean(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the player. On connect it keeps the service, refreshes the seek bar, starts
     * the blinker when paused and reconciles playlists; disconnect only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A player without a list, or with an empty one, takes this screen's list without
                // starting playback.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, the screen adopts the player's instance
                    // and hands it to the adapter, so the rows show the index and state the player
                    // keeps.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending refreshOnResume starts track 0 once the player is known.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service; on connect it queues loading of the cache file, whose
     * completion arrives as the LOADED broadcast.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio239084_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }

    };

    /**
     * Time label blinker; each tick flips the label between visible and invisible. It is started
     * when playback of this list pauses and stopped, with the label made visible, on other states
     * and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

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
     * Moves the activity list to index, looks the item up through the adapter and, when both item
     * and player exist, hands the list to the player and sends the play action with TRACK_INDEX.
     * trackTitleView is nulled so the next updateSeekBar takes the title from the player. Without
     * a binding the same intent is used to bind, and onServiceConnected then refreshes the
     * controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
            } else {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name of a RingtoneManager sound type; only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded even when the label is missing, so the text still reaches instance
     * state.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays. A builder without
     * resources is set as the manager's current playlist first, carrying the id, saved modes and
     * owner class; the arrays travel to the service as resource ids, with the JSON file name and a
     * request to save after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239084_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239084/playlist_719654_605300_239084";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio239084_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239084_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239084_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239084_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239084_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239084_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the
     * "listIndex" that savePlaybackState wrote to this activity's private preferences, or 0 if
     * none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity serves as the adapter's context and as both of its listeners.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239084));
            } else {
                PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
                if (ad != null) {
                    ad.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refreshOnResume starts track 0 when the player is stopped, or when it is
            // paused on another list (&& binds tighter than ||); paused on this list or playing
            // leaves playback alone. The flag is cleared either way.
            if (refreshOnResume && (playlist != null) && (audioService != null)) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF; a stored name that is not
     * a RepeatMode constant makes valueOf throw. The list, the player and then OFF are consulted
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            Playlist.RepeatMode rm;
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
            return rm;
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            Playlist.ShuffleMode mode;
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            return mode;
        }
        return result;
    }

    /**
     * -1 from the layout manager, meaning no fully visible row, is stored as 0. The player state
     * is written by name, so playlist.playbackState must not be null here.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItemIndex);
                    // listIndex is written even without a playlist; refreshList reads it back.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the player's list is the same as this screen's;
     * AudioServiceReceiver and the seek bar, play/pause and prev/next controls act on the player
     * only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Changing system settings needs explicit permission from API 23 on; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE does not, which hides and
     * refuses the ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Acts on refreshItem at once when it exists; otherwise refreshSpinning records the request so
     * onCreateOptionsMenu can repeat it once the item is found.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            refreshSpinning = false;
            return;
        }
        refreshSpinning = true;
    }

    /**
     * Always clears the pending request, with or without a menu item.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the bar up again on each call because onStop clears it. With no player, or another
     * list in the player, the bar is disabled and nothing else changes. Otherwise it loads
     * duration, position and labels from the player, starts the once-a-second progress updater
     * while playing, installs the drag listener and syncs play/pause.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // A nulled trackTitleView, as playTrack leaves it, pulls the title from the
                // player.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // -1 from the player means no position and shows as 0 and "0:00"; a duration of -1
                // likewise shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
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
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the player holds this list; the time
                    // label follows the drag either way.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through setCurrentPlaylist, since the intent carries
     * only the file name, and asks it to save; the PLAYLIST_SAVED broadcast falls through
     * PlaylistManagerReceiver without action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.action.SAVE", null, this,
                Audio239084_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239084_playlist.json");
        Audio239084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the bar and time from the player and re-posts itself after 1000 ms while the
     * player is playing, so the chain ends on pause or stop, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // -1 is passed through; ProgressBar clamps progress into its range, so the
                        // bar shows 0.
                        seekBar.setProgress(pos);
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
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu: the group id names the action and the item id carries the row index,
     * which onContextItemSelected reads back with getItemId. Track info is offered only when the
     * row has an item, and nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires a telephony-capable device.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239084_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationHelper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If permission
     * was granted and a request is pending, it continues with the storage permission; otherwise
     * the pending request is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int i, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, i, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat toggles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the list to the player and starts the list's current index, or 0 with
                // no list, always with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the player on this list, prev and next go to it as rewind and skip actions;
                // otherwise only the list's cursor moves and the rows are redrawn, and with no
                // list an error toast appears.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it stays in step with the options menu.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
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

    /**
     * Dispatches a row menu action by group id, with the row index as item id. Groups 1 to 3 set a
     * sound, 4 shares, 6 opens track info, 11 to 19 act on the cache or the player, and unknown
     * groups return super's answer. Handled groups return true even when a precondition stops them
     * silently; an item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem aItem = null;
        int obj = item.getItemId();
        boolean processed = false;
        if (obj != -1) {
            switch (item.getGroupId()) {
                // Sound types need the write-settings permission first, then storage; the group
                // number doubles as the request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, obj);
                        } else {
                            requestWriteSettings(1, obj);
                        }
                    }
                    processed = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, obj);
                        } else {
                            requestWriteSettings(2, obj);
                        }
                    }
                    processed = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, obj);
                        } else {
                            requestWriteSettings(3, obj);
                        }
                    }
                    processed = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            aItem = playlist.getItem(obj);
                            if (aItem != null) {
                                String description = describeItem(aItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ThemeColors.getName(this, fallbackColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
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
                    processed = true;
                    break;
                // Shows progress dialog 3; onPrepareDialog then starts the fetch for
                // pendingInfoItem.
                case 6:
                    if (playlist != null) {
                        aItem = playlist.getItem(obj);
                        if (aItem != null) {
                            aItem.type.isLiveStream();
                            pendingInfoItem = aItem;
                            showDialog(3);
                        }
                    }
                    processed = true;
                    break;
                // Downloads a non-live downloadable item for playing: through the bound cache
                // service, with a third argument of true here and false in group 12, or, when
                // unbound, through a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        aItem = playlist.getItem(obj);
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(aItem.uri, false, true);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;
                // Same as 11 without playing after the download.
                case 12:
                    if (playlist != null) {
                        aItem = playlist.getItem(obj);
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(aItem.uri, false, false);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                // Cancels a download only when the cache service is bound.
                case 13:
                    if (playlist != null && cacheService != null) {
                        aItem = playlist.getItem(obj);
                        if (aItem != null) {
                            cacheService.cancelDownload(aItem.uri);
                        }
                    }
                    processed = true;
                    break;
                case 14:
                    playTrack(obj);
                    eventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                case 15:
                    playTrack(obj);
                    eventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                // Pause and stop (16, 17) act only when the row is the current track of the list
                // the player holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean pauseCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (pauseCurrent && playlist.isCurrentIndex(obj)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    processed = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stopCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (stopCurrent && playlist.isCurrentIndex(obj)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    processed = true;
                    break;
                // Restart sets the row's stored cache position to 0 and, for the current track,
                // seeks the player to 0; the rows redraw when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean success = false;
                        String key;
                        if (isCurrent && playlist.isCurrentIndex(obj)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            success = true;
                            if (cacheService != null) {
                                key = playlist.getUri(obj);
                                cacheService.putInt(key, 0);
                            }
                        } else {
                            if (cacheService != null) {
                                key = playlist.getUri(obj);
                                cacheService.putInt(key, 0);
                                success = true;
                            }
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        aItem = playlist.getItem(obj);
                        if (aItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(aItem.uri);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", aItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Wires the inflated controls and the list, restores dialog and menu state, then obtains the
     * playlist: from the manager when expandable, built directly from resources otherwise, or left
     * to the manager's pending broadcast if it is already loading. Volume keys are routed to the
     * music stream and the controls take their initial colors last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean forceRefresh = false;
        boolean expandNeeded = false;
        super.onCreate(savedInstanceState);
        Playlist.PlaylistExpander builder;
        setToolbarTitle(R.string.Audio239084_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // R.id.recycler must exist in the layout; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = ThemeColors.getDefault(this);
        }

        // Restores what onSaveInstanceState wrote; a visible or pending track info dialog sets
        // forceRefresh.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            forceRefresh = showingTrackInfo;
            if (pendingInfoItem != null) {
                forceRefresh = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnResume = false;
        // Starts a load only when the manager is not already loading; otherwise its broadcast will
        // deliver the list.
        if (!Audio239084_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239084_track_types, R.array.Audio239084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a restored track info dialog asks for a max age of 0
                // instead.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || forceRefresh) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list without expandable entries is built here from the four resource arrays
                // and shown at once, with no manager round trip.
                builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio239084/playlist_719654_605300_239084";
                builder = builder.withResources(this, R.array.Audio239084_track_files,
                        R.array.Audio239084_track_titles,
                        R.array.Audio239084_track_descriptions,
                        R.array.Audio239084_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadPlaylistMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Fresh starts recompute expandability; restored ones keep the saved flags.
            if (savedInstanceState == null) {
                expandNeeded = Playlist.isExpandable(this, R.array.Audio239084_track_types, R.array.Audio239084_track_files);
                needRefreshAction = expandNeeded;
                playlistExpandable = expandNeeded;
            }
            if (Audio239084_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // A null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info built around infoView, 3 an indeterminate progress dialog
     * while info is fetched. Closing dialog 2 by button or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;
        Dialog result;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.c.a(this).a().a(infoView).a(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
                // showDialog(3) creates it anew.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Keeps or removes the share and refresh items. The share item is shown as an action with its
     * icon (2 is MenuItem.SHOW_AS_ACTION_ALWAYS). refreshItem is captured here, and a spinner
     * requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch, drops the player reference and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Menu actions. Shuffle items return false so super also sees them; repeat items count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.share:
                // Share prefers the player's now-playing text, unless it is the no-track text,
                // plus the current item's uri when remote; without a player track it describes the
                // list's current item, and with nothing it falls back to ThemeColors.getName for
                // fallbackColor.
                String description = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (description.length() > 0) {
                            // Now-playing text "Tune" on a remote item gives listening_to with
                            // "Tune", then a space and the item's uri.
                            description = description + " ";
                        }
                        description = description + item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // A current index of -1 means no current item, so this description is skipped.
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ThemeColors.getName(this, fallbackColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For 2 it fills the sections from the info fields; for 3 it starts
     * the fetch that matches pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        View heading;
        View line;
        TextView text;
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        titleText.setText(infoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                text = (TextView) infoView.findViewById(R.id.artist_text);
                // Each section shows heading, line and text together when its text is non-empty
                // and hides all three otherwise; the same pattern repeats for album, year, stream
                // info and description.
                if ((infoArtist == null) || (infoArtist.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView.findViewById(R.id.album_text);
                if ((infoAlbum == null) || (infoAlbum.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                if ((infoYear == null) || (infoYear.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast == null) || (infoShoutcast.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView.findViewById(R.id.description_text);
                if ((infoDescription == null) || (infoDescription.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout; only the description
                            // branch restores infoScrollY.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the posted error runnable can still name the item after
            // the field is cleared.
            final AudioItem pendingItem = pendingInfoItem;
            if (pendingItem != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case dialog 2 opens at once with empty info.
                if (pendingItem.type.isLiveStream()) {
                    if (hasNewHtml(pendingItem.uri)) {
                        pendingInfoItem = pendingItem;
                        // The listener receives this activity and the item; the task is kept in
                        // infoTask so a cancel can stop it.
                        MetadataFetchTask.ResultListener listener = new Audio239084_MetadataLoadListener(this, pendingItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    // Other items use AssetTrackInfoTask for bundled assets and FileInfoTask with
                    // the uri for everything else.
                    pendingInfoItem = pendingItem;
                    TrackInfoListener listener = new TrackInfoReady(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3". A null or empty folder opens "a.mp3", as does a
                            // playlist that is not loaded yet.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        String message = getString(R.string.error_getting_track_info, pendingItem.uri);
                                        removeDialog(3);
                                        toast = Toast.makeText(Audio239084.this, message, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask streamTask = new FileInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        String message = getString(R.string.unable_to_get_track_info);
                        removeDialog(3);
                        toast = Toast.makeText(Audio239084.this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for request codes 1 to 3 from requestStoragePermission set the sound for the stored
     * row only when the first permission was granted; other codes go to super. Pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable lists, returning to the screen refreshes the ad and re-syncs: a status of
     * EXPANDED expands again and SAVED reloads the file with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio239084_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Flags a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live dialog only while
     * dialog 2 is showing; otherwise the key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds the player once, registers the receivers that are missing,
     * binds the cache for the podcast player and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the player if needed; this START intent is what its onBind
        // receives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // All five player actions with the default category; AudioServiceReceiver itself then
        // filters on isPlayingThisPlaylist.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playbackType == PlayerType.PODCAST) {
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * unbinds and unregisters everything onStart set up, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio239084_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbinding resets bindRequested too, so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cleared views are found again by their lazy lookups and by updateSeekBar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * A background of -1 leaves the controls' background alone; the foreground color always goes
     * to applyColors, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    /**
     * Layout holding the recycler, the controls stub and the ad container this activity looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // The earlier track info is done with: its texts are emptied.
    void removeTrackInfoRunnable() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoShoutcast = "";
        infoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void postTrackInfoDelayed() {
        infoScrollY = 0;
    }

    // Once the dialog has made the track info view, it is scrolled to the kept position.
    void stopTrackInfoLoader() {
        if (infoView != null) {
            infoView.findViewById(R.id.scrollview).scrollTo(0, infoScrollY);
        }
    }
}
