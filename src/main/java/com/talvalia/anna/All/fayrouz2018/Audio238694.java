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
import android.media.MediaMetadataRetriever;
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
import com.talvalia.anna.All.fayrouz2018.Playlist.ExpandMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the control buttons wired in onCreate, and PlaylistAdapter's
 * item-click and context-menu callbacks, which hand in a row position that the rest of the class
 * uses directly as a playlist index.
 */
public class Audio238694 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sOverrideFlag = true;

	/**
	 * Looked up in onCreate without a null check, so the layout must contain R.id.recycler;
	 * several handlers later call getAdapter on it directly.
	 */
	protected RecyclerView recyclerView;

    /**
     * Used by refreshPlaylistView to scroll back to the saved row and by savePlaylistPosition to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Resource id for the fallback share name; -1 means not yet resolved, and onCreate fills it
     * from ThemeColors.getDefault the first time. Both share paths pass it to ThemeColors.getName
     * when their text comes out empty.
     */
    int listeningToFallbackId = -1;

    /**
     * The sound request (one of the OVERWRITE_* codes) waiting for a permission answer, held here
     * because the answer arrives later in onRequestPermissionsResult or onActivityResult. -1 means
     * nothing is pending; the paths that finish or drop a request put both pending fields back to
     * -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending request applies to; onRequestPermissionsResult passes it to
     * setAsSound once storage access is granted.
     */
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences; only PlayerType.PODCAST makes onStart bind the
     * cache service and register the cache receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Made lazily and reused by showToast, which swaps the text of this one Toast and shows it
     * again, so a new message takes over the same toast.
     */
    private Toast toast = null;

    // Dialog identifiers
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs: showDialog builds a dialog once through onCreateDialog and
     * refills it through onPrepareDialog on each showing, and removeDialog drops it so the next
     * showDialog builds it anew.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Permission request codes
    private static final int OVERWRITE_RINGTONE_REQUEST = 1;
    /**
     * Request codes for requestPermissions; they double as pendingRequestType values and are
     * matched again in handleStoragePermission and onRequestPermissionsResult. The FEATURE_*
     * constants reuse the numbers 1 to 3 in a separate role, as context-menu group ids.
     */
    private static final int OVERWRITE_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int OVERWRITE_ALARM_SOUND_REQUEST = 3;

    // Color resources
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tints for the controls, replaced by applyColorTheme from the toolbar theme or the swatch
     * colour; accentColor marks active controls and inactiveColor the shuffle and repeat
     * indicators when they are off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Context menu groups for the sound and share features
    private static final int FEATURE_RINGTONE = 1;
    /**
     * Context-menu group ids added by onCreateContextMenu; each item's id is its playlist row, so
     * onContextItemSelected reads the group for the action and the item id for the track.
     */
    private static final int FEATURE_NOTIFICATION_SOUND = 2;
    private static final int FEATURE_ALARM_SOUND = 3;
    private static final int FEATURE_SHARE = 4;

    // Service objects
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it decides whether
     * playTrack must bind first and whether onStop must unbind.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind has been asked for, in onStart or playTrack, so onStart does not bind a
     * second time while one is pending; only onStop clears it.
     */
    private boolean serviceStarting = false;
	/**
	 * Records that showRefreshButton ran before the refresh menu item existed; onCreateOptionsMenu
	 * calls showRefreshButton again once it holds the item. It is kept across restarts in the
	 * saved state.
	 */
	private boolean startProgressWhenReady;

    /**
     * The receivers are null while unregistered: onStart registers one only when its field is
     * null, and onStop unregisters it and nulls the field, so a start never registers the same
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Feature enables
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The playlist shown in the list. It is built in onCreate or replaced by the PlaylistManager
     * broadcasts, and onServiceConnected may adopt the service's own object when the two match,
     * after which activity and service share one instance.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private Cache cacheSyncHelper;
    /**
     * The running cache sync, started on the cache LOADED broadcast and cancelled in onStop so it
     * stops touching the activity's fields.
     */
    private CacheSyncTask cacheSyncTask;

    // Views for current track info
    private TextView trackTitleView;

    // Registered playlist-changed receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null only while registered, which onStart does for the podcast player type alone.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Bound audio cache service
    private AudioCacheService audioCacheService;

    /**
     * Whether the track resources must be expanded by the PlaylistManager; it picks the loading
     * path in onCreate, the save in onStop and the reload in onRestart, and survives restarts in
     * the saved state.
     */
    private boolean playlistIsExpandable;

    /**
     * Cached views, looked up lazily by their setters; onStop nulls seekBar so the next
     * updateSeekBar looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Last background colour applied by onToolbarSwatchReady to the music controls region.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText, stored even when the title view is not found; it is
     * saved across restarts and compared with the no_track string before a stopped player blanks
     * the title.
     */
    private String statusText;

    // Track info dialog
    private View trackInfoView;
    /**
     * True while the track info dialog is up; its button and cancel clear it, onCreate restores
     * it, and onSaveInstanceState only reads the dialog's scroll position while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text; onPrepareDialog scrolls to it after layout, and
     * showTrackInfo resets it to 0 for new contents.
     */
    int trackInfoScrollY;

    // Track info values
    String trackInfoTitle;
    /**
     * Texts for the track info dialog, filled by showTrackInfo or the fetch error paths, saved
     * across restarts and read by onPrepareDialog, where a null or empty value hides that section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	// Track info task
	Loadable trackInfoTask;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable so a restart can fetch again,
     * onPrepareDialog reads it to pick the fetch, and showTrackInfo, the progress dialog's cancel
     * and onDestroy clear it.
     */
    AudioItem gettingTrackInfoItem;

    // Blinks the current time display
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time text in turn; with blinkVisible starting false
        // the first tick shows it and the next hides it. The blinker runs while playback is paused
        // and is stopped on Preparing, Stopped and Playing, where the text is made visible again.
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
     * Visibility the next blink tick applies, flipped after every tick.
     */
    private boolean blinkVisible = false;
	/**
	 * Compared with a track uri by hasNewHtml and kept across restarts in the saved state.
	 */
	volatile String lastBad7Html;
	/**
	 * True between cacheConnection's connect and onStop's unbind, or until the cache service
	 * disconnects; onStart binds only while it is false.
	 */
	private boolean cacheBound;

    /**
     * Builds the share text for a track: the title, then whichever of artist, album and year are
     * present in brackets separated by commas, then the uri for remote items; with no title only
     * the uri is used. For title "Song", artist "A", no album and year "1970" the inner text is
     * "Song (A, 1970)". The result always goes through the listening_to format, so a null item
     * gives that format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The bracket is opened only when at least one of artist, album or year is
                    // non-empty, so a bare title gets no empty brackets.
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }

                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                // Without a title the uri is used on its own; a null or empty uri leaves the inner
                // text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    /**
     * Created while the activity object is built, so it is tied to that thread's looper; the
     * Runnables that showTrackInfo and onPrepareDialog post run there and may touch dialogs and
     * views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Second step of setting a sound: records the request, then asks for WRITE_EXTERNAL_STORAGE
     * when it is not held, after a rationale dialog if the system wants one or else directly, with
     * type as the request code so onRequestPermissionsResult can finish it. When the permission is
     * already held, setAsSound runs at once with the matching RingtoneManager type and the pending
     * fields are cleared; an unknown type does nothing beyond clearing them.
     */
    private void handleStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so it reads
                                // the request code from pendingRequestType, which still equals
                                // type while the dialog is up.
                                ActivityCompat.requestPermissions(Audio238694.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case OVERWRITE_RINGTONE_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case OVERWRITE_NOTIFICATION_SOUND_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case OVERWRITE_ALARM_SOUND_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    // Playlist context menu groups
    private final int MENU_PLAYLIST_ITEM_SHOW_TRACK_INFO = 6;
    /**
     * Group ids for further playlist-row actions, handled in onContextItemSelected with the row
     * index in the item id; they start at 6 so they stay apart from the FEATURE_* groups 1 to 4.
     */
    private final int MENU_PLAYLIST_ITEM_DOWNLOAD_AND_PLAY = 11;
    private final int MENU_PLAYLIST_ITEM_DOWNLOAD = 12;
    private final int MENU_PLAYLIST_ITEM_CANCEL = 13;
	private final int MENU_PLAYLIST_ITEM_PLAY_FIRST = 14;
	private final int MENU_PLAYLIST_ITEM_PLAY_FROM = 15;
    private final int MENU_PLAYLIST_ITEM_PAUSE = 16;
    private final int MENU_PLAYLIST_ITEM_STOP = 17;
    private final int MENU_PLAYLIST_ITEM_RESET = 18;
    private final int MENU_PLAYLIST_ITEM_DELETE = 19;

    /**
     * Asks Audio238694_PlaylistManager to load the saved playlist file, with the file name and
     * maxAgeMillis as extras. PlaylistManagerReceiver acts on the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts and expands the resources on the second. onCreate passes 0
     * while restoring track info and 86400000 (24 hours in milliseconds) otherwise; onRestart
     * passes the same one-day value.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.action.LOAD", null,
                this,
                Audio238694_PlaylistManager.class);
        loadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238694_playlist.json");
        loadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from a fetch result and shows the dialog. The task and item are
     * cleared first so neither the progress dialog's cancel nor a restart fetches again, and the
     * dialog work is posted to uiHandler so result callbacks running on another thread can call
     * this. A null result, or TrackInfo2.empty() as onPrepareDialog passes when it skips the
     * fetch, leaves only the item title and an empty status section.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// TrackInfo2.empty() is compared by reference, so only that exact object is
					// treated as no result.
					if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
                        String name = trackInfo2.getSongTitle();
						if (name.length() > 0) {
							// A non-empty song title from the stream goes under the item title
							// after a blank line: title "Radio" and song "Tune" give "Radio", two
							// line separators, then "Tune".
							trackInfoTitle = item.title + nl + nl + name;
						} else {
                            trackInfoTitle = item.title;
						}

                        // Status text: online when status is non-zero and offline otherwise,
                        // followed on separate lines by current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = (trackInfo2.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + nl + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
					} else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
					}

                    // These sections have no source in a fetch result, so they are blanked and
                    // onPrepareDialog hides them; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog immediately after preparing its contents
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set above, so they
                    // must be filled before this call.
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
				}
			});
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE where shuffleMode() reads it, and shows the
     * toast when one is given; the options-menu items pass null and get no toast. The service's
     * copy is shuffled only when hasSameOrder reports an order different from the activity's, or
     * when there is no activity playlist.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		// Set on both playlist and service
		if (playlist != null) {
			playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
		}

        Playlist s = null;
        if (audioService != null) {
            s = audioService.getPlaylist();
        }
		if (s != null) {
			s.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !s.hasSameOrder(playlist) : true) {
                    s.shuffle();
                }
            }
        }

		updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            }
        }

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

    /**
     * SEQUENTIAL, and any unlisted value through the default label placed above it, restores the
     * plain shuffle icon with the inactive tint; SHUFFLE keeps the current icon and only tints it
     * with the accent colour.
     */
    private void updateShuffleIndicator(ShuffleMode newMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share one icon and differ only in tint, while ONE_TRACK switches to the
     * repeat-one icon with the accent tint; unlisted values take the OFF branch.
     */
    private void updateRepeatIndicator(RepeatMode newMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist and stores it under
     * REPEAT_MODE, the key loadRepeatMode reads, so the indicator, the options menu and later
     * playlists follow it.
     */
    private void setRepeatMode(RepeatMode newMode, String toastMessage) {
        // Set on both service and playlist
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update the indicator charm
        updateRepeatIndicator(newMode);

        // Store this setting in shared preferences so it can be initialized immediately
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show a toast describing the new mode, if applicable
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The callers' listeners treat BUTTON_POSITIVE as consent and clear the pending request on any
     * other button id and on cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Of the play and pause buttons, pause is visible only when animating is true and the service
     * holds this playlist, and play in every other case. Buttons not yet found are looked up again
     * on each call.
     */
    private void updatePlayPauseVisibility(boolean animating) {
        boolean isPlaying = false;
        if (animating && isServicePlayingPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * True when url is non-null and differs from lastBad7Html; with lastBad7Html null, any
	 * non-null url counts as new. onPrepareDialog uses it to choose between fetching stream
	 * metadata and opening the info at once.
	 */
	private boolean hasNewHtml(String url) {
		boolean hasNewHtml = url != null && !url.equals(lastBad7Html);
		return hasNewHtml;
	}

    /**
     * First step of setting a sound when canWriteSettings is false: records the request and, on
     * BUTTON_POSITIVE, opens the system write-settings screen for this package with request code
     * 50. onActivityResult then checks canWriteSettings again and, when a request is pending, goes
     * on to handleStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored, so callers may pass an absent message or a toast string that
     * is not set.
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
     * Looks the view up lazily and skips the update when it is not found, like the other text
     * setters.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Works out the two control tints and applies them. With foregroundColor -1 the accent is the
     * toolbar theme's text colour, and without a toolbar theme the accent keeps its previous
     * value; any other value becomes the accent directly. The inactive tint is the theme's
     * secondary text colour for that accent, or the accent itself when there is no toolbar theme.
     * The shuffle and repeat indicators get the inactive tint here whatever their mode.
     */
    private void applyColorTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColor(themeColor);
            }
        } else {
            accentColor = foregroundColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Adjust inactive color to avoid it sticking out
            Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themeColor, accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        // These locals shadow the fields of the same names; only the text colour is set, and the
        // cached fields are left as they were.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Final step of setting a sound: checks in order that external storage is mounted, a playlist
     * exists, the index is valid and the item exists, then refuses live streams and refuses
     * ringtones without telephony. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the RingtoneManager type. Each refusal shows a long toast; the live-stream and
     * no-storage toasts call getSoundTypeName, which throws for any type other than the three
     * RingtoneManager types handled.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	/**
	 * Starts the given row: marks it current on the activity's playlist, hands that playlist to
	 * the service with startIndex 0 and auto-play off, and sends the play action with TRACK_INDEX.
	 * The item comes from the adapter, so nothing is sent when the adapter or service is absent or
	 * the row has no item, though the playlist's current index still moves. A service not yet
	 * bound is bound with the same intent and onServiceConnected refreshes the seek bar; a bound
	 * one is refreshed here.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Force the track title view to be looked up again
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the saved state keeps the text even while
     * the title view cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    /**
     * Receives the AudioService once the bind succeeds. It sets up the seek bar, starts blinking
     * for a paused player, and syncs playlists: a service playlist that is non-empty and isSameAs
     * the activity's replaces the activity's object, so both share one instance, while a null or
     * empty one is replaced by the activity's. A non-empty different one is left alone, and the
     * controls then treat the service as busy with another playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service object is read through its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Set up seek bar, time displays, playing indicator
            updateSeekBar();

            // A paused player starts the time display blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync playlist with audio service
            if (playlist != null) {
                if (audioService != null) {
                    Playlist s = audioService.getPlaylist();
                    if (s != null && s.size() != 0) {
                        if (playlist.isSameAs(s)) {
                            playlist = s;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // The adapter is pointed at the adopted object so the rows and the
                            // playlist field refer to the same instance.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(s);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending refresh starts track 0 now that a service exists, and the flag is
                    // cleared so it happens once.
                    if (needsPlaylistRefresh) {
                        playTrack(0);
                        needsPlaylistRefresh = false;
                    }
                }
            }

            // Show the current shuffle mode in any buttons that may be displayed
            updateShuffleIndicator(shuffleMode());

            // Show the repeat mode with onscreen controls
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When true, the next onServiceConnected, or refreshPlaylistView with a service present,
     * starts track 0 and clears the flag; onCreate sets it false.
     */
    private boolean needsPlaylistRefresh;

    /**
     * On connect the cache service is asked to load its data file, and AudioCacheServiceReceiver
     * starts CacheSyncTask on the LOADED broadcast; on disconnect the bound flag and
     * cacheSyncHelper are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio238694_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSyncHelper = null;
        }
    };

    /**
     * Looks the seek bar up again, then enables it only while the service holds this playlist.
     * With a current track the maximum is the duration and the progress the position, a -1 from
     * either shows "0:00", and a playing service starts the once-a-second progressUpdater; without
     * a track the progress goes to 0. The change listener is set again on each call. Otherwise the
     * bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying = audioService != null && isServicePlayingPlaylist();
            if (isPlaying) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only while the cached view is null, which playTrack and
                    // onStop cause, so a title set since then is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Show current position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Show duration
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update progress once a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    // Only user drags act. The service is sought only while it still holds this
                    // playlist, checked at drag time, and the time text follows the drag whenever
                    // a service exists.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    // Don't start playing; just set the new position
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // audioService is non-null in this branch because isPlaying required it; the
                // buttons follow whether the service is playing at this moment.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time text, and reposts itself after 1000
     * ms while the service is playing. The chain ends when the service stops playing, when onStop
     * nulls seekBar, or when onDestroy nulls audioService.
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
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the PlaylistManager to save the current playlist under the playlist file name. The
     * playlist is not placed in the intent; it is handed over through
     * Audio238694_PlaylistManager.setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.action.SAVE", null,
                this,
                Audio238694_PlaylistManager.class);
        saveIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238694_playlist.json");
        Audio238694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hand the given playlist to the audio service, keeping the service's current track
    private void syncPlaylists(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service's playlist does
        // not match the playlist field, the service keeps its own unless it isSameAs the new one;
        // then the service's current track is located in the new playlist, first by the service
        // playlist's current index if that item is the service's current item, otherwise by item
        // and then by uri, and a valid index becomes the new playlist's current one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service playlist's index 2 holds track X while the service
                    // plays Y, so Y is looked up in the new playlist by item and then by uri,
                    // giving for instance 4; a result of -1 leaves the new playlist's current
                    // index as it was.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, also when the
                // index step above was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Handle a playlist click by playing the clicked track.
    @Override
    public void onItemClick(int childPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // plays that row through playTrack.
        if (childPosition >= 0) {
            playTrack(childPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu with the row position as every item's id. The track info entry
     * needs an item, the ringtone entry needs telephony as well as its flag, and the other sound
     * and share entries follow their feature flags; an invalid position or no playlist gives an
     * empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int childPosition) {
        if (playlist != null && playlist.isValidIndex(childPosition)) {
            AudioItem item = playlist.getItem(childPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_PLAYLIST_ITEM_SHOW_TRACK_INFO, childPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu options applicable to the feature flags
            if ((ringtoneEnabled) && hasTelephony()) {
                menu.add(FEATURE_RINGTONE, childPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(FEATURE_NOTIFICATION_SOUND, childPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(FEATURE_ALARM_SOUND, childPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(FEATURE_SHARE, childPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the PlaylistManager to build the playlist from the track resource arrays and save it
     * afterwards. A playlist with the same id as the one onCreate builds, the owner class and the
     * stored modes is handed over through setCurrentPlaylist, and the intent carries the array
     * resource ids and the file name. The refresh progress is shown until PlaylistManagerReceiver
     * sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status, or until onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio238694_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio238694/playlist_719654_605300_238694";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio238694_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238694_track_files);
        expandIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238694_track_titles);
        expandIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238694_track_descriptions);
        expandIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238694_track_types);
        expandIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238694_playlist.json");
        expandIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * Points the list at the current playlist, creating the adapter with this activity as its
     * listeners on first use, passes it the cache service, which may be null, and scrolls to the
     * row saved by savePlaylistPosition. When needsPlaylistRefresh is set and a service exists,
     * track 0 starts if the service is stopped, or paused on a different playlist, and the flag is
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio238694);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);

            // getPreferences is this activity's own file, separate from the shared file holding
            // the shuffle and repeat modes; listIndex defaults to row 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                                || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    // Special methods for Playlist control and synchronization
    private RepeatMode loadRepeatMode() {
        // Reads REPEAT_MODE from the shared preferences file with OFF's name as the default, so
        // the playlist, service and OFF fallbacks below only apply when no preferences object
        // comes back. A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        RepeatMode mode = null;

        // Check the saved preferences
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // No mode stored; check the defaults
        if (mode == null) {
            // Use the current playlist value, if available
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            // Otherwise use the service's mode
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            // If nothing left to try, turn repeat off
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL's name. It is read
     * fresh on each call, so the value setShuffleMode commits is what the toggle, the indicators
     * and the options menu see next.
     */
    private ShuffleMode shuffleMode() {
        ShuffleMode mode = null;

        // Check the saved preferences
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // No mode stored; check the defaults
        if (mode == null) {
            // Use the current playlist value, if available
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            // Otherwise use the service's mode
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            // If nothing left to try, turn shuffle off
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores in this activity's preferences the first fully visible row, or 0 when none is, under
     * listIndex for refreshPlaylistView, plus the playlist's playback state and current track.
     * Called from onPause and before a manual refresh; without a layout manager nothing is
     * written.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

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
     * True only when both the service and the activity have a playlist and isSameAs holds for
     * them; the playback state is not read here.
     */
    private boolean isServicePlayingPlaylist() {
        Playlist s = null;
        boolean isServicePlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            s = audioService.getPlaylist();
            isServicePlayingPlaylist = playlist.isSameAs(s);
        }
        return isServicePlayingPlaylist;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that WRITE_SETTINGS is granted at
     * install, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * An absent TelephonyManager counts as telephony; only a phone type of PHONE_TYPE_NONE, as on
     * devices without a cellular radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * The refresh options item, set by onCreateOptionsMenu when needRefreshAction holds; null
	 * otherwise and before the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh item stays in the options menu; set for an expandable playlist and kept
	 * across restarts in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
	 */
	private boolean retainingInstance;

	/**
	 * When the menu item exists it is handed over right away and the pending flag cleared;
	 * otherwise the flag asks onCreateOptionsMenu to call this again once it holds the item.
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
	 * The pending flag is cleared in every case, so a hide that comes before the menu exists also
	 * cancels an earlier pending show.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Handles the cache service's broadcasts. LOADED starts a CacheSyncTask on this activity,
     * ERROR shows the message as a toast, and any other action carrying AUTOPLAY true plays the
     * row whose uri matches FROM_URI. Every broadcast ends by giving the adapter the cache service
     * again so the rows are redrawn from it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the activity's fields from its background thread through this
                // reference, so it must be set before execute.
                cacheSyncTask.activity = Audio238694.this;
                cacheSyncTask.execute();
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
     * Handles the PlaylistManager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist with the stored modes, sync it into the service and redraw;
     * LOADED also saves it and refreshes the seek bar and blinker. PLAYLIST_NOT_LOADED falls back
     * to expanding, and an ERROR whose status is ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or one matching the old field, in which case the service is given the
                // new playlist below whatever syncPlaylists decided.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist s = audioService.getPlaylist();
                    if (s == null || s.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = shuffleMode();
                // The manager hands the playlist back through a static accessor, not through the
                // intent; a null result leaves the playlist, list and service unchanged.
                Playlist p = Audio238694_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    // Update the adapter
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // samePlaylist can only be true with a service present, so audioService is
                    // non-null here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update any indicators for an in-progress track
                    updateSeekBar();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded; expand the playlist instead
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save and the seek-bar refresh; the
                // refresh progress is hidden even when no playlist came back.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist s = audioService.getPlaylist();
                    if (s == null || s.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = shuffleMode();
                Playlist p = Audio238694_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    // Update the adapter
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
	 * Brings the cache entries of the playlist's tracks in line with the files on disk and with
	 * the player on a background thread, and redraws the list when anything changed. It reads the
	 * activity's fields directly through the activity reference set before execute, and its loops
	 * stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio238694 activity;

		/**
		 * Returns false without touching the cache when there is no playlist or cache service.
		 * With a player service present it also corrects queued and playing states; without one it
		 * only drops downloaded marks whose files are gone.
		 */
		@Override
		protected Boolean doInBackground(Void... args)
		{
			boolean hasChanges = false;

			// Synchronize the playlist and the audio cache
			if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, playingItem is AudioItem.empty(),
					// and the matches test below compares every track against that.
					AudioItem playingItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Fix states
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean matches = item.isSameAs(playingItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem t = activity.audioCacheService.getItem(uri);

								if (t.downloaded) {
                                    // A downloaded mark is kept only with caching enabled, a
                                    // non-empty uri and an existing file at the path the cache
                                    // stores for that uri; a downloaded entry whose file was
                                    // deleted gets its mark set false and counts as a change.
                                    boolean keep = cacheEnabled && activity.audioCacheService != null
                                            && uri != null && uri.length() > 0 && new File(
                                            activity.audioCacheService.getString(uri)).exists();

									if (keep == false) {
										activity.audioCacheService.putBoolean(uri, false);
										hasChanges = true;
									}
								}

                                CacheItem.CacheState state = t.state;
                                // With auto-download on, a queued entry is downloaded now if the
                                // track allows downloading and is not a live stream; these
                                // downloads do not count as changes.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !matches)) {
									// Not the playing track; don't leave it marked as playing
									activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
									hasChanges = true;
								}
							}

							// Runs whether or not the cache held the uri: the service's current
							// track gets STREAMING or PLAYING while playing and PAUSED while
							// paused, and any other player state leaves its entry as it was.
							if (isServicePlaylist && matches) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
										hasChanges = true;
									} else {
										activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
										hasChanges= true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				} else {
					// Cleanup if the service is not running
					int size = activity.playlist.size();
					// Same downloaded-file check as above; the entries' states are not touched
					// while there is no service.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded) {
                                boolean keep = cacheEnabled && activity.audioCacheService != null
                                        && uri != null && uri.length() > 0 && new File(
                                        activity.audioCacheService.getString(uri)).exists();

								if (keep == false) {
									activity.audioCacheService.putBoolean(uri, false);
									hasChanges = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(hasChanges);
		}

		@Override
		protected void onCancelled() {}

		/**
		 * Runs on the UI thread; a cancelled task, or one without changes, leaves the list alone.
		 */
		@Override
		protected void onPostExecute(Boolean hasChanges) {
			if (isCancelled() == false) {
				if (hasChanges && activity.recyclerView != null) {
					RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /**
     * Follows the audio service's broadcasts, but only while the service holds this activity's
     * playlist; otherwise each broadcast is dropped. STATE_CHANGED updates the buttons, time
     * display, blinker and title for the new state and then redraws every row, POSITION_CHANGED
     * moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR write the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only recognize state changes if player state corresponds to activity playlist
            if (isServicePlayingPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws when STATE is null or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the service's now-playing title and the pause button,
                        // stops blinking with the time visible, and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position, shows play, stops blinking and blanks the
                        // title unless it is the no_track text; the seek bar is looked up again
                        // because onStop may have nulled it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Show ready status
                            if (statusText != null
                                            && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing goes through updateSeekBar, which also restarts the
                        // once-a-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored while the seek bar has not been looked up; SEEK_POSITION defaults to
                    // 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A real text is blanked while the
                    // service is stopped, unless the title currently shows the no_track text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // If readying for another title, don't show a status title (e.g. Ready)
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null
                                                && statusText.equals(getString(R.string.no_track)) == false) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

	/**
	 * Sets up the controls and list, restores saved state and chooses how to get the playlist. The
	 * music controls are inflated from the stub before their buttons are looked up. If the
	 * PlaylistManager is idle, an expandable playlist is loaded from its file and a plain one is
	 * built from the resource arrays right away; if it is busy for another instance nothing new is
	 * started and PlaylistManagerReceiver takes its result. Colour setup comes last.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238694_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id set in its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listen for play/pause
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

        // Listen for prev/next
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Listen for shuffle and repeat indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToFallbackId == -1) {
            listeningToFallbackId = ThemeColors.getDefault(this);
        }

        // Whether track info was being shown or fetched before the restart
        boolean restoringTrackInfo = false;
        // The keys read here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was pending or the dialog was open, which makes the load below use
			// a maximum age of 0.
			restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored through the setter so statusText and the title view agree.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// By default, don't start playback if we're manually retrieving the playlist
		needsPlaylistRefresh = false;

		// Check to see if the playlist is loaded for other instances
		if (Audio238694_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Decides from the track types and files arrays whether the manager has to expand
			// them.
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio238694_track_types,
					R.array.Audio238694_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;

				// While track info is shown or being restored the load gets a maximum age of 0;
				// otherwise 86400000 ms.
				boolean checkForNewTracks = true;
				if (showingTrackInfo || restoringTrackInfo) {
					checkForNewTracks = false;
				}

				// Start loading the playlist as a service
				startPlaylistLoad(!checkForNewTracks ? 0L : 86400000L);
			} else {
				// Create the playlist from a resource list
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The id matches the one expandPlaylist gives its playlist.
				builder.id = "Audio238694/playlist_719654_605300_238694";
				builder = builder.withResources(this, R.array.Audio238694_track_files,
						R.array.Audio238694_track_titles,
						R.array.Audio238694_track_descriptions,
						R.array.Audio238694_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = shuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				// Built synchronously from the four resource arrays with the stored modes and
				// shown at once; no manager broadcast is involved on this path.
				playlist = builder.build();

				// Update the adapter
				refreshPlaylistView();
			}
		} else {
			// On a fresh start both flags are set from the resources; after a restart the restored
			// values are kept.
			if (savedInstanceState == null) {
				playlistIsExpandable = needRefreshAction =
						Playlist.isExpandable(this, R.array.Audio238694_track_types, R.array.Audio238694_track_files);
			}

			// The manager is expanding for another instance, so the refresh progress is shown now
			// or queued until the menu exists.
			if (Audio238694_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // colour later.
        applyColorTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * Builds each managed dialog once; later showings reuse it until removeDialog. The track info
     * dialog inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads,
     * and clears showingTrackInfo when closed through its button or cancelled. The progress
     * dialog, when cancelled, cancels the fetch and clears its item so neither the dialog nor a
     * restart resumes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case GETTING_TRACK_INFO_DIALOG:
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
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * Shared by every instance of this activity.
     */
    static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps the share item as an always-shown action with the share icon when shareMenuEnabled
     * holds, and removes it otherwise. The refresh item is kept and remembered only when
     * needRefreshAction is set, and a pending showRefreshButton is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
			if (startProgressWhenReady) {
				showRefreshButton();
			}
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The grant is read back through canWriteSettings rather than
     * from resultCode; with it a pending request goes on to the storage step, and without it the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Handles the control buttons. Play hands the activity's playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop send their actions. Previous and next
     * send rewind or skip to a service on this playlist, and otherwise only move the displayed
     * playlist's current track and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService
                                    .getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex()
                                    : 0);
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService
                            .getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService
                            .getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
				// audioService is non-null here, since isServicePlayingPlaylist requires it.
				if (isServicePlayingPlaylist()) {
					// Continue if the service is playing the displayed playlist
					Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					// Otherwise, use the displayed playlist
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
                }
            } else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					// Continue if the service is playing the displayed playlist
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					// Otherwise, use the displayed playlist
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = shuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist row, and an id of -1 goes to the superclass. The sound
     * groups run the permission chain: write-settings screen when needed, then storage permission,
     * then setAsSound. Pause, stop and reset act on the service only when the row is its current
     * track on this playlist. Unknown groups return the superclass's answer directly, and every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean itemHandled;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case FEATURE_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(OVERWRITE_RINGTONE_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(OVERWRITE_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case FEATURE_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(OVERWRITE_NOTIFICATION_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(OVERWRITE_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case FEATURE_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(OVERWRITE_ALARM_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(OVERWRITE_ALARM_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case FEATURE_SHARE:
                    if (shareEnabled) {
                        // The text comes from buildNowPlayingText; an empty one falls back to the
                        // listening_to text with the fallback name.
                        Intent shareIntent = null;
                        if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getName(
                                                    this, listeningToFallbackId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                case MENU_PLAYLIST_ITEM_SHOW_TRACK_INFO:
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
							boolean isLiveStream = audioItem.type.isLiveStream();

							// Stored before showDialog because onPrepareDialog, run by showDialog,
							// reads it to start the fetch.
							gettingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_PLAYLIST_ITEM_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service downloads at once with the third argument
                            // true; without one, AudioCacheService is started with AUTOPLAY true,
                            // and AudioCacheServiceReceiver plays the row when a later cache
                            // broadcast carries AUTOPLAY and its uri.
                            if (audioCacheService != null) {
                                // Download this item immediately
                                audioCacheService.download(audioItem.uri, false,
                                        true);
                            } else {
                                Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_PLAYLIST_ITEM_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download this item now (either queue or start download)
                                audioCacheService.download(audioItem.uri, false,
                                        false);
                            } else {
                                Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_PLAYLIST_ITEM_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_PLAYLIST_ITEM_PLAY_FIRST:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PLAYLIST_ITEM_PLAY_FROM:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PLAYLIST_ITEM_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Only the row that is current in a playlist matching the service's can be
                        // paused or stopped from here.
                        boolean isPlayableIndex = isServicePlaylist && playlist.isCurrentIndex(index);
                        if (isPlayableIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_PLAYLIST_ITEM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlayableIndex = isServicePlaylist && playlist.isCurrentIndex(index);
                        if (isPlayableIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case MENU_PLAYLIST_ITEM_RESET:
                    if (audioService != null && playlist != null) {
						// Do one of two things -- (1) if the service is playing this playlist, restart the
						// current track from the beginning, or, (2) if the service is not playing this
						// playlist, reset the stored starting position
						boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isPlayableIndex = isServicePlaylist && playlist.isCurrentIndex(index);
						boolean madeChanges = false;
						// In both branches the cache, when bound, records position 0 under the
						// row's uri; the list redraws only if something changed.
						if (isPlayableIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								// Record the reset position
								audioCacheService.putInt(playlist.getUri(index), 0);
							}

							madeChanges = true;
						} else {
                            if (audioCacheService != null) {
								// Record the reset position
								audioCacheService.putInt(playlist.getUri(index), 0);
								madeChanges = true;
							}
                        }

						if (madeChanges) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_PLAYLIST_ITEM_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Either defer this task to the running service...
                                audioCacheService.deleteFile(audioItem.uri);
							} else {
								// ... or start a service task directly
								Intent deleteIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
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
     * Share builds its text from the service when it has a track: the listening_to text for a real
     * now-playing text, plus the uri of a remote item. Without a service track it uses the
     * playlist's current item, and an empty result falls back to the fallback name. Refresh saves
     * the list position and expands again. The shuffle items leave eventHandled false, so they
     * also reach the superclass, and the repeat items act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

		switch (item.getItemId()) {
            case R.id.share: {
                // Build the share text and initialize a Share intent
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                                    && nowPlayingText.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Example: now-playing text "Song" on a remote item with uri U gives the
                    // listening_to text for "Song", a space, then U.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
							AudioItem item2 = playlist.getCurrentItem();
                            text = buildNowPlayingText(item2);
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getName(
                                    this, listeningToFallbackId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                eventHandled = true;
                break;
            }
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService
							.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				eventHandled = true;
				break;
            case R.id.refresh:
                savePlaylistPosition();

                expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				eventHandled = true;
                break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
			default:
				break;
        }

		return eventHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels a running info fetch, stops the blinker and drops the service reference, which also
     * ends progressUpdater at its next run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Saves the list position on every pause and resets retainingInstance to false.
     */
    @Override
    protected void onPause() {
        boolean retainInstance = false;

        super.onPause();

        // Cache the first visible row when the user exits
        savePlaylistPosition();

        retainingInstance = retainInstance;

    }

    /**
     * Runs on every showDialog. For the track info dialog it writes the stored fields into
     * trackInfoView; for the progress dialog it starts the fetch for gettingTrackInfoItem, or
     * closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each optional section (artist, album, year, status, description) shows its
                // heading, line and text only when its value is non-empty and hides all three
                // otherwise; a null or empty title shows track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out.
                                    scrollView.post(new Runnable() {
                                        public void run() {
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
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
			case GETTING_TRACK_INFO_DIALOG:
                if (gettingTrackInfoItem != null) {
					final AudioItem item = gettingTrackInfoItem;

					final boolean isLiveStream = item.type.isLiveStream();
					// A live stream fetches metadata from its uri only when hasNewHtml reports the
					// uri as new; otherwise the info dialog opens at once with TrackInfo2.empty().
					if (isLiveStream) {
						if (hasNewHtml(item.uri)) {
							gettingTrackInfoItem = item;
							// The listener is built with this activity and the item; the task is
							// stored in trackInfoTask so the progress dialog's cancel and
							// onDestroy can stop it.
							final MetadataFetchTask.ResultListener resultListener = new Audio238694$16(this, item);

							MetadataFetchTask f = new MetadataFetchTask(resultListener);
							trackInfoTask = f;
							f.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						gettingTrackInfoItem = item;
						final TrackInfoListener trackInfoListener = new Audio238694$17(this, item);

						// Assets are opened inside the playlist folder when it is non-empty:
						// folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty
						// folder uses the uri alone.
						if (item.isAsset()) {
							AssetTrackInfoTask f = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoTask = f;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && ("").equals(folder) == false) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(filename);
								f.execute(new AssetFileDescriptor[] { descriptor });
							} catch (IOException exception) {
                                // When the asset cannot be opened the fetch state is cleared and
                                // the progress dialog closed; the fields are reset but the info
                                // dialog is not shown.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);

											// Ready for another call
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
										}
									});
								}
							}
						} else {
							// Other tracks are read by FileInfoTask from their uri.
							FileInfoTask f = new FileInfoTask(trackInfoListener);
                            trackInfoTask = f;
							f.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item to fetch the progress dialog is closed and the optional fields
					// emptied.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);

								// Ready for another call
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
							}
						});
					}
				}
				break;
		}
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; unlisted repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem enabledItem = subMenu.findItem(shuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (enabledItem != null) {
					enabledItem.setChecked(true);
				}
			}
		}

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                MenuItem enabledItem = null;
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        enabledItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        enabledItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        enabledItem = subMenu.findItem(R.id.repeat_mode_all);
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
     * Finishes a storage permission request from handleStoragePermission: a grant calls setAsSound
     * for pendingItemIndex with the matching sound type. The pending fields are cleared afterwards
     * in every case, on denial and for codes passed to the superclass as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case OVERWRITE_RINGTONE_REQUEST: {
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case OVERWRITE_NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case OVERWRITE_ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Acts only for an expandable playlist: ads are refreshed, an EXPANDED status expands the
     * resources again, and a SAVED one reloads the file with a one-day maximum age; other statuses
     * do nothing more.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            // Refresh the ads
            AdManager.refresh();

            PlaylistStatus status = Audio238694_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist (will not start playing it immediately)
                long maxAge = 86400000L; // 24 hours
                startPlaylistLoad(maxAge);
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
     * Marks that the instance is being retained before returning the superclass's object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll position is taken from the live
     * view only while the dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);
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

    /**
     * Reads the player type, binds the audio service unless it is bound or a bind is pending,
     * registers the audio, ringtone and playlist receivers, and for the podcast player binds the
     * cache service and registers its receiver. Each registration is skipped while its field is
     * non-null. updateSeekBar runs last and, with no service yet, disables the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Try to bind the service
        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;
            // This intent only serves the bind; onServiceConnected does the rest of the setup.
            Intent playIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the activity to listen for various audio service operations
        if (audioServiceReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter(
                            "com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            broadcastIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            broadcastIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            broadcastIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastIntentFilter);
            }
        }

        // Register the activity to listen for set-ringtone operations
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register the activity to listen for playlist changes
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                            "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter
                            .addAction("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter
                            .addAction("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter
                            .addAction("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter
					.addAction("com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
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

        // Check the reference to the seek bar
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache sync, unbinds both services and unregisters every receiver, nulling each
     * field so onStart can redo it. Nulling trackTitleView and seekBar makes the next
     * updateSeekBar look them up again and ends progressUpdater's chain.
     */
    @Override
    protected void onStop() {
        super.onStop();

		// Save the current playlist, in case it was updated
		if (playlistIsExpandable && Audio238694_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		// Cancel any pending tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

		hideRefreshButton();
    }

    /**
     * A backgroundColor of -1 leaves the controls' background unchanged. foregroundColor goes to
     * applyColorTheme, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlRegion = (LinearLayout) findViewById(R.id.music_controls);
            if (controlRegion != null) {
                controlRegion.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(foregroundColor);
    }

    // Event handlers
    @Override
    protected void onUserLeaveHint() {

    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio238694 activity) {
        // The scroll position is left as it is; prepareTrackInfoView resets it.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238694 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio238694 activity) {
        // findViewById's result is used without a null check, so the track info layout must
        // contain the scrollview id; before onCreateDialog has set trackInfoView nothing happens.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
