/*
 * Runs one screen of an audio player: a track list built from resource arrays or from a saved
 * playlist file, with play, pause, skip, shuffle, repeat and seek controls that forward to a bound
 * AudioService. Whenever isSameAs reports a match, the activity's playlist and the service's
 * playlist are kept as one object, and next, previous, seeking and the service receiver check
 * isPlayingThisPlaylist before acting. Loading and expanding go to Audio237716_PlaylistManager by
 * intents, and the results come back as broadcasts to PlaylistManagerReceiver; player state comes
 * back through AudioServiceReceiver. In podcast mode a bound AudioCacheService and CacheSyncTask
 * keep a cache state for each track. Service binding and receiver registration are set up in
 * onStart and undone in onStop, so broadcasts reach this screen only while it is started, and
 * track-info dialog text lives in fields that are saved with the instance state.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.talvalia.anna.All.fayrouz2018.AudioService.PlaybackState;
import com.talvalia.anna.All.fayrouz2018.CacheItem.CacheState;
import com.talvalia.anna.All.fayrouz2018.Playlist.AdvanceReason;
import com.talvalia.anna.All.fayrouz2018.Playlist.ExpandMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter rows, so all user input arrives in onClick,
 * onItemClick, onCreateContextMenu and onContextItemSelected.
 */
@SuppressWarnings("all")
public class Audio237716 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
 {
	/**
	 * Shared preference file holding the shuffle and repeat modes, read by getShuffleMode and
	 * getRepeatMode; the list scroll index goes instead to the activity's own getPreferences
	 * store.
	 */
	private static final String PREF_FILE_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";
	/**
	 * File name handed to the playlist manager for both loading and saving.
	 */
	private static final String PLAYLIST_FILENAME = "Audio237716_playlist.json";
	/**
	 * Id given to the PlaylistExpander built in expandPlaylist and to the one built in onCreate.
	 */
	private static final String LOADER_KEY = "Audio237716/playlist_719654_605300_237716";
	/**
	 * File the cache service is asked to load as soon as the cache connection comes up.
	 */
	private static final String CACHE_FILENAME = "Audio237716_cache.dat";

	/**
	 * Keys in PREF_FILE_NAME; the values are enum names, turned back into modes with valueOf.
	 */
	private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
	/**
	 * Keys in the getPreferences store that savePosition writes; refreshList reads listIndex back
	 * to restore the scroll position.
	 */
	private static final String LIST_INDEX_PREF_NAME  = "listIndex";
	private static final String CURRENT_TRACK_PREF_NAME = "currentTrack";
	private static final String PLAYER_STATE_PREF_NAME  = "playerState";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_FOR_ACTION_BUTTON = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_BUTTON = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String LAST_BAD_HTML = "LastBad7Html";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Shared by all instances; canReachParent asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from the GROUP_* values, which serve as permission request codes.
	 */
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
	/**
	 * Sound action and row waiting on a permission answer, both -1 when nothing is pending. The
	 * result callbacks use them to finish setting the ringtone, notification or alarm sound.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private static boolean firstLaunch = true;
	/**
	 * Replaced in onStart from PodcastPreferences; PODCAST turns on the cache service binding and
	 * the cache broadcasts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private Toast toast = null;
	/**
	 * Tints replaced by applyControlColors: accentColor marks active controls, defaultColor marks
	 * idle shuffle and repeat indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int defaultColor = 0xdfffffff;
	/**
	 * Views are looked up lazily and cached; onStop clears titleView and seekBar so they are found
	 * again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text put in the title view. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Stops onStart and playTrackAt from binding twice before onServiceConnected sets
	 * serviceBound; onStop clears both.
	 */
	private boolean bindRequested = false;
	/**
	 * Switches for the context-menu actions, all starting true; they decide which entries are
	 * added and whether a chosen entry acts.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * List shown by the adapter. After a match with the service it is the very object the service
	 * holds, so index changes made in either place are seen by both.
	 */
	private Playlist playlist;
	/**
	 * True while the details dialog is meant to be visible; it is saved with the instance state
	 * and gates onPrepareDialog's filling.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Phase of the paused-time blink, flipped on each BlinkTimer tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Each tick shows or hides the current time in turn. Example: with blinkOn false the view is
	 * hidden and blinkOn becomes true, so the next tick shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});


	// Layout stuff

	int appNameRes = -1;
	/**
	 * Rotation of the default display read in onCreate, -1 until then.
	 */
	private int screenRotation = -1;

	/**
	 * Row list for the playlist; its adapter is made on the first refreshList call.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	// Group IDs for context menu items.

	private static final int GROUP_RINGTONE             = 1;
	/**
	 * GROUP_RINGTONE, GROUP_NOTIFICATION_SOUND and GROUP_ALARM_SOUND double as the permission
	 * request codes that onRequestPermissionsResult switches on.
	 */
	private static final int GROUP_NOTIFICATION_SOUND   = 2;
	private static final int GROUP_ALARM_SOUND          = 3;
	private static final int GROUP_SHARE                = 4;
	private static final int GROUP_GET_INFO             = 6;
	private static final int GROUP_PLAY                 = 14;
	private static final int GROUP_PLAY_SHUFFLED        = 15;
	private static final int GROUP_PAUSE_PLAYBACK       = 16;
	private static final int GROUP_STOP_PLAYBACK        = 17;
	private static final int GROUP_RESTART              = 18;
	/**
	 * Download entries act through the cache service when it is bound, and otherwise through an
	 * intent to AudioCacheService.
	 */
	private static final int GROUP_DOWNLOAD             = 11;
	private static final int GROUP_DOWNLOAD_PASSIVELY   = 12;
	private static final int GROUP_CANCEL_DOWNLOAD      = 13;
	private static final int GROUP_DELETE               = 19;

	// Dialogs

	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Managed dialog ids: TRACK_INFO_DIALOG shows the details, while this one spins during the
	 * fetch, which onPrepareDialog starts.
	 */
	private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Refresh item while the options menu keeps it, otherwise null. startProgressWhenReady records
	 * a showRefreshAction call made while it was null so that onCreateOptionsMenu can repeat it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Uses are guarded because broadcasts and
	 * clicks can arrive before binding finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Bound only in podcast mode; cacheBound tracks the binding so onStart and onStop bind and
	 * unbind once.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private Cache pendingConnection;

	// Metadata delivery stuff

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the details text, saved while the dialog shows and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts the details dialog shows; onPrepareDialog hides any section whose text is null or
	 * empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose details are being fetched. It is set before the progress dialog is shown, saved
	 * as a parcelable, and cleared when a result or an error arrives.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running details fetch, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	Loadable trackInfoTask;
	/**
	 * Compared by isNewBadHtml with a live stream's uri to choose between fetching stream metadata
	 * and showing details without it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays hold entries the manager must expand; it decides loading,
	 * saving and the refresh action.
	 */
	private boolean playlistExpandable;
	private boolean serviceBound = false;

	/**
	 * Created with the activity, so its posts run on the main thread; track-info results use it to
	 * work with dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text for an item: the title, then whichever of album, artist and year are
	 * non-empty in brackets, then the uri for remote items; with no title, the uri alone. Example:
	 * title "Song", empty album, artist "Band" and year "1970" give "Song (Band, 1970)". The text
	 * is placed into the listening_to string, and a null item gives that string with empty text.
	 */
	private String getNowPlayingText(AudioItem currentTrack) {
		String thisText = "";

		if (currentTrack != null) {
			String title = currentTrack.title;
			if (title != null && title.length() > 0) {
				String album = currentTrack.album;
				String artist = currentTrack.artist;
				String year = currentTrack.year;

				boolean hasAlbum =  album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear =   year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					thisText = title + " (";

					if (hasAlbum) {
						thisText += album;

						if (hasArtist)
							thisText += ", " + artist;

						if (hasYear)
							thisText += ", " + year;
					} else if (hasArtist) {
						thisText += artist;

						if (hasYear)
							thisText += ", " + year;
					} else if (hasYear) {
						thisText += year;
					}

					thisText += ")";
				} else {
					thisText = title;
				}

				// Remote tracks also carry their address, after one space.
				if (currentTrack.isRemote()) {
					if (thisText.length() > 0)
						thisText += " ";

					thisText += currentTrack.uri;
				}
			} else {
				String path = currentTrack.uri;
				if (path != null && path.length() > 0)
					thisText = currentTrack.uri;
				else
					thisText = "";
			}
		}

		return getString(R.string.listening_to, thisText);
	}


	/**
	 * Storage step of setting a sound, reached after the write-settings step. It records the
	 * request as pending, then shows a rationale, or asks for WRITE_EXTERNAL_STORAGE with the type
	 * as request code, or starts the service at once when the permission is already held.
	 * onRequestPermissionsResult reads pendingTrackIndex because the request code carries only the
	 * type.
	 */
	private void ensureStoragePermissionThenSet(final int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button goes on to the system request; any other button
						// drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio237716.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Permission denied.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				// Dismissing the rationale counts as a refusal and drops the pending request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Permission denied.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(Audio237716.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Already have permission, so continue what we came here to do.
			switch (type) {
				// Types other than the three sound groups do nothing here, but the pending request
				// is still cleared below.
				case GROUP_NOTIFICATION_SOUND:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case GROUP_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case GROUP_ALARM_SOUND:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object, so later calls go straight to
			// it.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service found paused restarts the blink of the time view.
			if (blinkTimer != null) {
				if (audioService.getPlaybackState() == PlaybackState.Paused)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this list without starting playback. A service already
				// holding an equal list is adopted, so the adapter and service share one object; a
				// service holding a different list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
						if (audioAdapter != null) {
							((PlaylistAdapter) audioAdapter).setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh waiting for the service starts the first track now that it is
				// connected.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
			// read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Binding asks the cache to load CACHE_FILENAME, and the LOADED broadcast that follows starts
	 * a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			cacheService.queueLoad(CACHE_FILENAME);
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingConnection = null;
		}
	};

	// Updates the seek bar as the audio plays.
	private Runnable progressUpdater = new Runnable() {

		// Shows the service position and posts itself again after 1000 ms while the service plays;
		// a position of -1 shows "0:00". Once playback stops, the next run does not post again,
		// which ends the chain.
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * SHUFFLE tints the button with accentColor; any other mode restores the plain shuffle icon in
	 * defaultColor.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			switch (playlistMode) {
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, updates the button, and stores
	 * the mode name under PLAYLIST_MODE in PREF_FILE_NAME. The service's list is shuffled only
	 * when there is no local list or hasSameOrder reports a different order. This keeps a list that
	 * was just brought into that order from being shuffled again.
	 */
	private void setPlaylistMode(ShuffleMode playlistMode, String toastMessage) {
		// The local list is reordered first, so when the service holds the same object,
		// hasSameOrder below finds the orders equal and no second shuffle follows.
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if(playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if(playlistMode == ShuffleMode.SHUFFLE && (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		// The new mode is stored so that later getShuffleMode calls, which prefer the stored
		// value, return it.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF_NAME, playlistMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast; button taps pass a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and
	 * differ only by accentColor versus defaultColor.
	 */
	private void updateRepeatIndicator(RepeatMode playlistMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			switch (playlistMode) {
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next call sets the filter again, so accentColor is the tint that
					// remains.
					repeat.setColorFilter(com.talvalia.anna.All.fayrouz2018.ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, then to the button and PREF_FILE_NAME, in
	 * the same way as setPlaylistMode but with no reordering.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF_NAME, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Callers pass one click listener that tells the buttons apart by its which argument, treating
	 * BUTTON_POSITIVE as consent, plus a cancel listener that drops the pending request.
	 */
	private void showConfirmDialog(
						String message,
						DialogInterface.OnClickListener okListener,
						DialogInterface.OnCancelListener cancelListener
						) {
		android.support.v7.app.c alert = new android.support.v7.app.c.a(this)
			.b(message)
			.a(okListener)
			.b(okListener)
			.a(cancelListener)
			.b();

		alert.show();
	}

	/**
	 * When true, the next refreshList or service connection starts track 0; onCreate clears it.
	 */
	private boolean pendingRefresh;

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service holds this list; false always shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;

		if (isPlaying && isPlayingThisPlaylist()) {
			playing = true;
		}

		// Looked up once and cached for later calls.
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
	 * True only for a non-null uri that differs from lastBadHtml; a null uri counts as already
	 * known, so no fetch starts for it.
	 */
	private boolean isNewBadHtml(String currentUri) {
		boolean newBadHtml;
		if (currentUri != null && ! currentUri.equals(lastBadHtml))
			newBadHtml = true;
		else
			newBadHtml = false;

		return newBadHtml;
	}

	/**
	 * From API 23 (M) onward, writing system settings needs a grant the user gives in Settings;
	 * earlier versions rely on the manifest, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean permitted;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
		} else {
			permitted = true;
		}

		return permitted;
	}

	/**
	 * Write-settings step of setting a sound on API 23 and later. It records the request as
	 * pending and offers the system screen for this package; onActivityResult with
	 * REQUEST_WRITE_SYSTEM_SETTINGS then goes on to the storage step, and declining clears the
	 * request.
	 */
	private void ensureWriteSettingsThenSet(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent openSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: scheme points the settings screen at this app's own entry.
						Uri uri = Uri.parse("package:com.talvalia.anna.All.fayrouz2018");
						openSettingsIntent.setData(uri);
						startActivityForResult(openSettingsIntent, REQUEST_WRITE_SYSTEM_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						// Permission denied.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Permission denied.
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * Null or empty messages show nothing; any other message reuses the single toast instance.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Instead of recreating the toast, we just reuse it if it's still
			// around, changing the text of it.

			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeString) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * A controlColor of -1 means no colour was chosen, so accentColor comes from the toolbar
	 * theme's text colour; if that theme attribute resolves to 0, accentColor keeps its earlier
	 * value. defaultColor starts as accentColor and becomes the theme's secondary text colour
	 * derived from it. Transport buttons, title and times take accentColor, and the shuffle and
	 * repeat indicators take defaultColor until their update methods recolour them.
	 */
	private void applyControlColors(int controlColor) {
		if (controlColor == -1) {
			int toolbarThemeRes = com.talvalia.anna.All.fayrouz2018.ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				Context colorContext = com.talvalia.anna.All.fayrouz2018.ThemeUtils.getThemedContext(this, toolbarThemeRes);
				accentColor = com.talvalia.anna.All.fayrouz2018.ThemeUtils.getTextColor(colorContext);
			}
		} else {
			accentColor = controlColor;
		}

		defaultColor = accentColor;

		int toolbarThemeRes = com.talvalia.anna.All.fayrouz2018.ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			Context colorContext = com.talvalia.anna.All.fayrouz2018.ThemeUtils.getThemedContext(this, toolbarThemeRes);
			defaultColor = com.talvalia.anna.All.fayrouz2018.ThemeUtils.getSecondaryTextColor(colorContext, accentColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio, and ringtones are refused there. A
	 * missing TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhoneHardware() {
		boolean hasPhoneHardware = false;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				hasPhoneHardware = true;
		} else {
			// We were unable to get a TelephonyManager, so just assume the device
			// has phone hardware.
			hasPhoneHardware = true;
		}

		return hasPhoneHardware;
	}

	/**
	 * Checks mounted external storage, a playlist, a valid index and a non-live item in that
	 * order, and toasts the reason at the first failure. The item, the playlist folder and the
	 * RingtoneManager type go to SetRingtoneService as extras.
	 */
	private void startSetRingtoneService(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String who = getSetTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, who), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed without phone hardware; only
						// TYPE_RINGTONE needs it.
						if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String who = getSetTypeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, who), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeString) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Moves the local cursor first. Then, if the adapter has an item at that index and a service
	 * object is known, hands over the list and sends a play intent carrying TRACK_INDEX. When the
	 * binding has been dropped, the same intent is used to bind again; otherwise the seek bar is
	 * refreshed straight away.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (audioAdapter != null) {
			selectedItem = ((PlaylistAdapter) audioAdapter).getItem(trackIndex);
		}

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
												null,
												Audio237716.this,
												audioService.getClass());

			serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// We set titleView to null here so updateSeekBar() will set the
			// title from audioService.
			titleView = null;

			if (! serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The local values equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2
	 * and 4), which callers pass; any other value throws IllegalArgumentException.
	 */
	private String getSetTypeLabel(int ringtoneType) {
		final int RINGTONE = 1;
		final int NOTIFICATION = 2;
		final int ALARM = 4;
		String label;

		switch (ringtoneType) {
			case RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still holds the
	 * latest title.
	 */
	private void setTitleText(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Acts on service broadcasts only while the service holds this activity's list, so progress
	 * and state from another list never show on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

					// valueOf throws if the state name is missing or is not a PlaybackState
					// constant.
					PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state) {
						// A track is loading: the title follows the service, pause is shown, the
						// blink stops with the time visible, and progress returns to zero.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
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

						// Paused shows the play button and starts the blink.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						// Stopped resets progress and the buttons; the title is blanked unless it
						// already shows no_track.
						case Stopped:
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

							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
								setTitleText("");

							break;

						// Playing reloads duration and progress through updateSeekBar, which also
						// restarts the progress updater.
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							break;

						default:
							break;
					}

					// Rows are redrawn after each state change so every row can show its playing
					// state.
					RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
					if (audioAdapter != null)
						audioAdapter.notifyDataSetChanged();
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}

					setTitleText(nowPlayingText);
				} else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
						&& "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
					String error_message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
					if (error_message != null) {
						setTitleText(error_message);
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call and enables it only when the service holds this
	 * list. With a track, max becomes the duration and progress, times and title follow the
	 * service; -1 from either getter shows "0:00". A new change listener sends user drags to the
	 * service only while this list is held, although the time text follows the drag either way.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				int progress;

				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);

					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}

					progress = audioService.getPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progress chain; each call made while playing posts
						// another.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				if (audioService.isPlaying())
					updatePlayPauseButtons(true);
				else
					updatePlayPauseButtons(false);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean canReachParent() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * True whenever the service holds a list that isSameAs this one, paused or stopped included;
	 * false without a service or a local list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				isPlayingThisPlaylist = true;
			}
		}

		return isPlayingThisPlaylist;
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
	 */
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
	 * LOADED starts a sync and ERROR toasts its message. Any other action carrying the AUTOPLAY
	 * extra plays the downloaded track, found in the list by its FROM_URI. Each received broadcast
	 * then passes cacheService to the adapter, if one exists.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
				// The loaded entries are brought in line with the files and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio237716.this;
				cacheSyncTask.execute();
			} else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			} else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
				// Downloaded to be played: it plays from the cache.
				playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}

			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
		}
	}

	// Hands the given playlist to the audio service, keeping the service's
	// current track position when it is playing an equivalent playlist.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's list does not match the current field, the handover goes
				// ahead only if that list isSameAs the new one; otherwise the service keeps its
				// other list and the method returns.
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist))
						return;

					AudioItem currentServiceTrack;
					// The service's own index is kept unless it is -1 or points at an item other
					// than the one playing; in that case the playing item is looked up in the new
					// list, first by item and then by uri. Example: the service's index 3 holds Y
					// while X plays, and the new list has X at 5, so the new list's index becomes
					// 5.
					int newPosition = servicePlaylist.getCurrentIndex();

					if (newPosition == -1 || ! AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
						currentServiceTrack = audioService.getCurrentItem();
						if (currentServiceTrack != null) {
							newPosition = newPlaylist.indexOf(currentServiceTrack);
							if (newPosition == -1)
								newPosition = newPlaylist.indexOfUri(currentServiceTrack.uri);
						} else {
							newPosition = -1;
						}
					}

					if (newPlaylist.isValidIndex(newPosition))
						newPlaylist.setCurrentIndex(newPosition);
				}

				// The new list takes over the service's playback state whenever the service
				// already had a list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's list with
				// the old local one: true when a service exists and holds either no list or an
				// equal one.
				boolean useThisPlaylist = ! ((audioService == null)
					|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)));

				// The stored modes override whatever the loaded list carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio237716_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Loaded lists are saved back. Expanded ones are not saved here, because
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();

					if (useThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service on this list resumes the blink that the list swap would
					// otherwise leave off.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so the list is built again from the resources.
				expandPlaylist();
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for PLAYLIST_LOADED, taken before playlist is replaced.
				boolean useThisPlaylist = ! ((audioService == null)
					|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio237716_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (useThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Expansion has finished, with or without a list, so the refresh progress ends.
				hideRefreshAction();
			} else if (!"com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The SAVED test always holds when ERROR matches, so only ERROR lands here.
				// ERROR_EXPANDING ends the refresh progress, other statuses are ignored, and
				// valueOf throws on an unknown status name.
				String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

				if (statusString != null) {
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
	 * Builds the details of a live stream from fetched data and shows them from the main thread.
	 * Non-empty details put the song title under the item title after a blank line, and a block of
	 * listener counts and bitrate into the stream section. Null details, or the empty instance,
	 * leave that section empty, and artist, album and year are cleared for streams.
	 */
	void showTrackInfo(AudioItem selectedItem, TrackInfo2 details) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);

					// Compared by reference with the shared empty instance.
					if (details != null && details != TrackInfo2.empty()) {
						String cr = System.getProperty("line.separator");
						String status;

						if (details.getSongTitle().length() > 0)
							trackTitle = selectedItem.title + cr + cr + details.getSongTitle();
						else
							trackTitle = selectedItem.title;

						// Any non-zero status counts as online.
						if (details.status != 0)
							status = getString(R.string.metadata_status_online);
						else
							status = getString(R.string.metadata_status_offline);

						trackShoutcast = status
							+ cr + getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners)
							+ cr + getString(R.string.metadata_peak_listeners, details.peakListeners)
							+ cr + getString(R.string.metadata_max_listeners,  details.maxListeners)
							+ cr + getString(R.string.metadata_bitrate,        details.bitrate);
					} else {
						trackTitle = selectedItem.title;
						trackShoutcast = "";
					}

					trackArtist      = "";
					trackAlbum       = "";
					trackYear        = "";
					trackDescription = selectedItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * Asks the playlist manager to read PLAYLIST_FILENAME. maxAgeMillis is in
	 * milliseconds and is sent as the maximum age of the saved file. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist().
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.LOAD",
			null,
			Audio237716.this,
			Audio237716_PlaylistManager.class);

		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
									PLAYLIST_FILENAME);

		// onCreate passes 0 while details are being restored and one day, 86,400,000 ms,
		// otherwise; onRestart passes one day.
		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(serviceIntent);
	}

	/**
	 * The list is published through the manager's static holder before the SAVE intent is sent, so
	 * the service finds it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.SAVE",
				null,
				Audio237716.this,
				Audio237716_PlaylistManager.class);

		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio237716_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Builds a list without the resource arrays, using the stored modes, hands it to the manager,
	 * and asks the manager to fill it from the four arrays and save the result. The answer arrives
	 * as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows in the meantime.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.EXPAND",
											null,
											getApplicationContext(),
											Audio237716_PlaylistManager.class);

		PlaylistExpander loader = new PlaylistExpander(this);

		loader.id = LOADER_KEY;
		loader.expandMode = ExpandMode.AUTOMATIC;
		loader.shuffleMode = getShuffleMode();
		loader.repeatMode = getRepeatMode();
		loader.ownerClassName = getClass().getName();

		Playlist p = loader.build();
		Audio237716_PlaylistManager.setCurrentPlaylist(p);

		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237716_track_files);
		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237716_track_titles);
		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237716_track_descriptions);
		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237716_track_types);
		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and later swaps the playlist into it, then restores
	 * the stored scroll index. With pendingRefresh set, track 0 starts when the service is
	 * stopped, or when it is paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
													this,
													this,
													playlist,
													R.layout.audio_list_row_audio237716));
				// The rows show the cache entries' states, also when the cache was loaded first.
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
			} else {
				RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();

				if (audioAdapter != null) {
					((PlaylistAdapter) audioAdapter).setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX_PREF_NAME, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThisPlaylist)) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * The PREF_FILE_NAME value wins, defaulting to OFF. The list, service and OFF fallbacks are
	 * reached only when no preferences object comes back, and valueOf throws on a stored name that
	 * is not a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_NAME, RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_NAME, ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
	 * playback state and current index; refreshList scrolls back to that row.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

			if (sharedPrefs != null) {
				SharedPreferences.Editor thisEditor = sharedPrefs.edit();

				if (thisEditor != null) {
					thisEditor.putInt(LIST_INDEX_PREF_NAME, firstVisiblePosition);

					if (playlist != null) {
						thisEditor.putString(PLAYER_STATE_PREF_NAME, playlist.playbackState.name());

						int currentTrack = playlist.getCurrentIndex();

						thisEditor.putInt(CURRENT_TRACK_PREF_NAME, currentTrack);
					}

					thisEditor.commit();
				}
			}
		}
	}

	// Refresh action

	private void showRefreshAction() {
		// With the menu item present it acts at once and clears the deferred flag. Without the
		// item the flag stays true, so onCreateOptionsMenu applies it later and
		// onSaveInstanceState keeps it across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// The deferred flag is cleared whether or not the item exists, so a menu created later
			// shows no progress.
			android.support.v4.view.g.a(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	// AndromoActivity methods

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return canReachParent();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio237716_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Activity methods

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles only the write-settings screen. If the grant is now present and a request is
	 * pending, the storage step follows; without the grant the request is dropped.
	 * canWriteSettings is checked instead of the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its own icon, or removed when sharing
		// from the menu is off.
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

		// The refresh item stays only for expandable lists; a progress request made before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens and checks the submenu entries that match the stored
		// modes; any mode other than SEQUENTIAL checks shuffle on.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				ShuffleMode playlistMode = getShuffleMode();

				int menuItemID = playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = submenu.findItem(menuItemID);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemID;

				switch (repeatMode) {
					case ONE_TRACK:
						menuItemID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemID = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						menuItemID = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(menuItemID);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share:
				// The share text prefers the service's now-playing text plus the uri of a remote
				// current item. Without a service track it uses the local current item, and if the
				// text is still empty it uses the app name.
				String title = "";

				if (audioService != null && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && ! name.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, name);

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (title.length() > 0)
							title += " ";

						title += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();

					title = getNowPlayingText(currentItem);
				}

				if (title.length() == 0)
					title = getString(R.string.listening_to, ThemeColors.getName(this, appNameRes));

				Intent	sendIntent = new Intent(android.content.Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);

				result = true;
				break;

			// The scroll position is saved before expanding so that refreshList can restore it
			// when PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;

			// Shuffle entries leave result false, so the superclass also sees the selection.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			// Repeat entries act only when a list is loaded; without one, the selection goes to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					result = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					result = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					result = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.stop:
				result = true;

				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
														null,
														Audio237716.this,
														audioService.getClass());

					startService(serviceIntent);
				}

				break;

			// Shows the no_current_track toast whatever the playback state is.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		if (! result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio237716_activity_title);

		// The controls are inflated into the stub, and because the inflated id is NO_ID they keep
		// the ids from their own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Hook up button presses to the appropriate event handler.

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the recyclerView that displays the audio list.

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Content changes never alter the list view's own size, so changes in the adapter can skip
		// a full layout of the view.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hadPendingTrack = false;

		// Resolved once and used for the app-name fallback in share texts.
		if (appNameRes == -1)
			appNameRes = ThemeColors.getDefault(this);

		// Restores the details and refresh-progress state; statusText is written to the title view
		// at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			hadPendingTrack =  (pendingTrackItem != null);

			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_FOR_ACTION_BUTTON);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUTTON);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingRefresh = false;

		// If the manager is idle, the list is loaded or built now. Otherwise the manager's next
		// broadcast supplies the list, and only the flags are set up here.
		if (! Audio237716_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio237716_track_types, R.array.Audio237716_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load immediately if a track info dialog is being restored,
				// otherwise accept a saved playlist up to one day old.
				long maxAge = 0;

				if (! showingTrackInfo && ! hadPendingTrack)
					maxAge = 1000 * 60 * 60 * 24;

				// maxAge is 0 or 86,400,000 ms; the int product stays well within int range before
				// it is widened to long.
				loadPlaylist(maxAge);
			} else {
				// A list with nothing to expand is built straight from the four resource arrays
				// and shown without the manager.
				PlaylistExpander loader = new PlaylistExpander(this);
				loader.id = LOADER_KEY;
				loader = loader.withResources(this, R.array.Audio237716_track_files, R.array.Audio237716_track_titles, R.array.Audio237716_track_descriptions, R.array.Audio237716_track_types);
				loader.expandMode = ExpandMode.AUTOMATIC;
				loader.shuffleMode = getShuffleMode();
				loader.repeatMode = getRepeatMode();
				loader.ownerClassName = getClass().getName();

				playlist = loader.build();

				refreshList();
			}
		} else {
			// After recreation the saved flags are kept; a fresh start works them out from the
			// resources.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio237716_track_types, R.array.Audio237716_track_files);

			if (Audio237716_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// The volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			screenRotation = display.getRotation();

		// -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a chosen
		// one.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll. The button and the cancel both clear
			// showingTrackInfo.
			case TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.c.a(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.b();
				}
				break;

			// Cancelling cancels the running fetch, clears the pending item and removes the
			// dialog, but only while a fetch is held.
			case GETTING_TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section of the details has a heading, a line and a text, shown together when the
		// text is non-empty and hidden together otherwise; a missing title shows
		// track_has_no_title.
		if (id == TRACK_INFO_DIALOG) {
			if (this.showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackTitle != null && trackTitle.length() > 0)
							textView.setText(trackTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine    = trackInfoView.findViewById(R.id.artist_line);

					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine    = trackInfoView.findViewById(R.id.album_line);

					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine    = trackInfoView.findViewById(R.id.year_line);

					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);

					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine    = trackInfoView.findViewById(R.id.description_line);

					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out;
							// trackInfoScrollY holds the saved offset after recreation and 0 for
							// new details.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_PROGRESS_DIALOG) {
			// Showing the progress dialog starts the fetch for pendingTrackItem, chosen by the
			// item's kind: stream metadata for a live stream with a new uri, tags from the bundled
			// asset, or tags from the file at its uri. Without a pending item, the dialog removes
			// itself.
			if (pendingTrackItem != null) {
				final AudioItem thisItem = pendingTrackItem;

				if (thisItem.type.isLiveStream()) {
					String uri = thisItem.uri;

					// A uri equal to lastBadHtml skips the fetch and shows the details without
					// stream data.
					if (isNewBadHtml(uri)) {
						pendingTrackItem = thisItem;

						final Audio237716 that = this;
						MetadataFetchTask.ResultListener listener = new MetadataResultListener(that, thisItem);

						MetadataFetchTask task = new MetadataFetchTask(listener);

						trackInfoTask = task;

						task.execute(new String[]{thisItem.uri});
					} else {
						showTrackInfo(thisItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = thisItem;
					TrackInfoListener listener = new Audio237716_TrackInfoReadyListener(this, thisItem);

					if (thisItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;

						try {
							String assetPath = thisItem.uri;
							// Asset paths are relative to the list's folder when it has one.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && ! "".equals(audioFolder))
								assetPath =  audioFolder + "/" + assetPath;

							AssetManager assets = getAssets();
							AssetFileDescriptor fileDescriptor = assets.openFd(assetPath);

							task.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new ShowTrackInfoWithError(thisItem));
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[]{thisItem.uri});
					}
				}
			} else {
				// Without a pending item, the dialog is removed on a later main-thread turn.
				if (handler != null)
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
						}
					});
			}
		}
	}

	/**
	 * Fills the dialog fields from file or asset tags and shows the details. A blank tag title
	 * falls back to the item's title, and a null result leaves artist, album and year empty.
	 */
	class TrackInfoReadyListener implements TrackInfoListener {
		private AudioItem thisItem;

		TrackInfoReadyListener(AudioItem theItem) {
			thisItem = theItem;
		}

		public final void onTrackInfo(final TrackInfo metadata) {
			// The task fields are cleared at once; the dialog work is posted to the handler.
			trackInfoTask = null;
			pendingTrackItem = null;

			if (handler != null) {
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);

						if (metadata != null) {
							trackTitle  = metadata.title;
							trackAlbum  = metadata.album;
							trackArtist = metadata.artist;
							trackYear   = metadata.year;
						} else {
							trackTitle = null;
							trackAlbum = trackArtist = trackYear = "";
						}

						if (trackTitle == null || trackTitle.length() == 0)
							trackTitle = thisItem.title;

						trackShoutcast = "";
						trackDescription = thisItem.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Shows the details from the item alone after a failed lookup, with every tag section empty.
	 */
	class ShowTrackInfoWithError implements Runnable {
		private AudioItem thisItem;

		ShowTrackInfoWithError(AudioItem theItem) {
			thisItem = theItem;
		}

		public final void run() {
			removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);

			if (thisItem != null) {
				trackTitle = thisItem.title;
				trackAlbum = trackArtist = trackYear = trackShoutcast = "";
				trackDescription = thisItem.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(TRACK_INFO_DIALOG);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any fetch and drops the service reference; unbinding has already happened in
		// onStop.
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag set here is reset in the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);

		outState.putString(LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog and stored only while the dialog is
		// showing; otherwise onCreate defaults it to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		outState.putBoolean(START_PROGRESS_FOR_ACTION_BUTTON, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_BUTTON, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remembers the scroll row each time the screen leaves the foreground.
		savePosition();

		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from the background refreshes an expandable list: an earlier expansion runs
		// again, and a saved list is reloaded if it is no older than a day.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio237716_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the GROUP_* types, and a grant finishes the pending action for
		// pendingTrackIndex.
		switch (requestCode) {
			case GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Every outcome clears the pending request, including codes passed on to the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds once per start; bindRequested covers the time before onServiceConnected runs.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
												null,
												Audio237716.this,
												AudioService.class);

			startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive status updates from the audio service.

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register to receive broadcasts from SetRingtoneService.

		if (ringtoneReceiver == null) {
			IntentFilter selectSoundFileFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			selectSoundFileFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			selectSoundFileFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, selectSoundFileFilter);
		}

		// Register to receive broadcasts from the playlist manager.

		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.ERROR");

			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistManagerFilter);
		}

		// The podcast player keeps remote tracks in the download cache.
		if (playerMode == PlayerType.PODCAST) {
			// Only podcast mode binds the cache and listens for its status, load, download and
			// error broadcasts.
			if (! cacheBound)
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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

		// If the service is not connected yet, the seek bar stays disabled until
		// onServiceConnected refreshes it.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding it.
		if (playlistExpandable && ! Audio237716_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync is cancelled so its result does not redraw rows after the screen stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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

		// Clearing these makes the next updateSeekBar look them up again and take the title from
		// the service.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	// Event methods

	@Override
	public void onClick(View view) {

		if (view != null) {
			switch (view.getId()) {
				// Play hands this list to the service and starts it at the list's current index,
				// which is sent as it is.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent serviceIntent = new Intent(audioService.getPlayAction(),
															null,
															Audio237716.this,
															audioService.getClass());

						int position = 0;

						if (playlist != null)
							position = playlist.getCurrentIndex();

						serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

						startService(serviceIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}

					break;

				case R.id.pause:
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
															null,
															Audio237716.this,
															audioService.getClass());

						startService(serviceIntent);
					}

					break;

				case R.id.stop:
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(),
															null,
															Audio237716.this,
															audioService.getClass());

						startService(serviceIntent);
					}

					break;

				// With the service on this list, skipping is left to the service. Otherwise only
				// the local cursor moves and the rows redraw, with nothing played.
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getSkipAction(),
															null,
															Audio237716.this,
															audioService.getClass());

						startService(serviceIntent);
					} else {
						if (playlist != null) {
							playlist.advance(AdvanceReason.MANUAL);

							RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
							if (audioAdapter != null)
								audioAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.prev:
					// Same split as next: the service rewinds this list, or the local cursor steps
					// back.
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getRewindAction(),
															null,
															Audio237716.this,
															audioService.getClass());

						startService(serviceIntent);
					} else {
						if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
							if (audioAdapter != null)
								audioAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// The shuffle button toggles between the two modes and toasts the new state.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				case R.id.indicator_repeat:
					RepeatMode repeatMode = getRepeatMode();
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
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position starts that row.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		// onCreateContextMenu adds every entry with the track index as its item id and the action
		// as its group id, so both are read back here. The GROUP_* values must stay distinct from
		// each other.
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Each sound type runs the write-settings step first when that grant is missing,
				// then the storage step. A disabled type is consumed without acting.
				case GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(GROUP_RINGTONE, trackIndex);
						} else {
							ensureWriteSettingsThenSet(GROUP_RINGTONE, trackIndex);
						}
					}

					result = true;
					break;

				case GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(GROUP_NOTIFICATION_SOUND, trackIndex);
						} else {
							ensureWriteSettingsThenSet(GROUP_NOTIFICATION_SOUND, trackIndex);
						}
					}

					result = true;
					break;

				case GROUP_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(GROUP_ALARM_SOUND, trackIndex);
						} else {
							ensureWriteSettingsThenSet(GROUP_ALARM_SOUND, trackIndex);
						}
					}

					result = true;
					break;

				// Shares the chosen row's text rather than the playing track's.
				case GROUP_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);

							if (currentItem != null) {
								String title = getNowPlayingText(currentItem);

								if (title.length() == 0)
									title = getString(R.string.listening_to, ThemeColors.getName(this, appNameRes));

								sendIntent = new Intent(android.content.Intent.ACTION_SEND);

								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
							startActivity(sendIntent);
					}

					result = true;
					break;

				case GROUP_PLAY:
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();

					result = true;
					break;

				// Plays the row in the same way as GROUP_PLAY.
				case GROUP_PLAY_SHUFFLED:
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();

					result = true;
					break;

				// Pause acts only when the row is the current index of the list the service holds.
				case GROUP_PAUSE_PLAYBACK: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null,
							Audio237716.this,
							audioService.getClass());

						startService(serviceIntent);
					}

					result = true;
					break;
				}

				// Stop uses the same test as pause: the row must be current in the service's list.
				case GROUP_STOP_PLAYBACK: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(),
							null,
							Audio237716.this,
							audioService.getClass());

						startService(serviceIntent);
					}

					result = true;
					break;
				}

				// Restart seeks the playing row to 0 and stores 0 under its uri in the cache. A
				// row that isn't playing only gets the stored 0, and without a cache service it is
				// left alone. The rows redraw when either path ran.
				case GROUP_RESTART: {
					if (audioService != null && playlist != null) {
						boolean performed = false;
						int restartPosition = 0;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(restartPosition);
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(trackIndex), restartPosition);
							}
							performed = true;
						} else if (cacheService != null) {
							cacheService.putInt(playlist.getUri(trackIndex), restartPosition);
							performed = true;
						}

						if (performed) {
							RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
							if (audioAdapter != null)
								audioAdapter.notifyDataSetChanged();
						}
					}

					result = true;
					break;
				}

				// Records the item and shows the progress dialog; onPrepareDialog then starts the
				// fetch.
				case GROUP_GET_INFO: {
					if (playlist != null) {
						AudioItem itemAt = playlist.getItem(trackIndex);

						if (itemAt != null) {
							itemAt.type.isLiveStream();
							pendingTrackItem = itemAt;
							showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
						}
					}

					result = true;
					break;
				}

				// A downloadable, non-live row is downloaded through the bound cache, or by a
				// DOWNLOAD intent with AUTOPLAY true; the cache broadcast with that extra later
				// plays it.
				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);

						if (currentItem != null && currentItem.isDownloadable() && ! currentItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(currentItem.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", currentItem.uri);
								serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);

								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					result = true;
					break;
				}

				// Same as GROUP_DOWNLOAD, but the fallback intent carries AUTOPLAY false.
				case GROUP_DOWNLOAD_PASSIVELY: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isDownloadable() && ! currentItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(currentItem.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", currentItem.uri);
								serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);

								startService(serviceIntent);
							}
						}
					}
					result = true;
					break;
				}

				// Cancelling needs the bound cache and has no intent fallback.
				case GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.uri);
						}
					}

					result = true;
					break;
				}

				// Deletes the row's cached file through the bound cache, or by a DELETE intent
				// when the cache is unbound.
				case GROUP_DELETE: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);

						if (currentItem != null) {
							if (cacheService != null) {
								String path = currentItem.uri;

								cacheService.deleteFile(path);
							} else {
								Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", currentItem.uri);
								startService(serviceIntent);
							}
						}
					}

					result = true;
					break;
				}
			}
		}

		if (! result)
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * Only valid rows get entries. Each entry's item id is the row index and its group is the
	 * action, as onContextItemSelected expects; track info appears only when the item exists, and
	 * the ringtone entry needs phone hardware.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		String title;
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);

				menu.add(GROUP_GET_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneHardware())
				menu.add(GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(GROUP_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int chosenColor, int controlColor) {
		// A chosen colour of -1 leaves the controls' background as it was, but the tints are
		// redone in either case.
		if (chosenColor != -1) {
			toolbarColor = chosenColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyControlColors(controlColor);
	}

	/**
	 * Brings each row's cache entry in line with the files and the player off the main thread,
	 * reading the activity's fields through activity, which the receiver sets before execute. The
	 * Boolean result tells onPostExecute whether any entry changed, and the rows redraw only then
	 * and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio237716 activity;

		@Override
		protected final void onPostExecute(Object result) {
			boolean	needsUpdate = ((Boolean) result).booleanValue();

			if (! isCancelled() && needsUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean needsUpdate = false;

			// Nothing is checked without a list and a bound cache.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the current track is the empty item, so
					// no row counts as current.
					AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;

						AudioItem thisTrack = activity.playlist.getItem(i);
						if (thisTrack != null) {
							String uri = thisTrack.uri;
							boolean isCurrentTrack = thisTrack.isSameAs(currentTrack);

							if (activity.cacheService.contains(uri)) {
								CacheItem cachedItem = activity.cacheService.getItem(uri);

								// Unpin unless caching is on and the cached file still exists.

								if (cachedItem.downloaded) {
									boolean cachingEnabled = false;
									boolean fileExists	= false;

									if (cacheEnabled) {
										cachingEnabled = true;

										if (activity.cacheService != null && uri != null && uri.length() > 0) {
											File file = new File(activity.cacheService.getString(uri));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									// Example: caching turned off in settings unpins a downloaded
									// entry even though its file still exists.
									if (! cachingEnabled || ! fileExists) {
										activity.cacheService.putBoolean(uri, false);
										needsUpdate = true;
									}
								}

								CacheState cacheState = cachedItem.state;

								// Only a QUEUED entry with auto-download on starts a download.
								// Otherwise a PLAYING or STREAMING entry that is not the current
								// track of this list is reset to STOPPED.
								if (! autoDownload || cacheState != CacheState.QUEUED) {
									if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
										if (! isPlayingThisPlaylist || ! isCurrentTrack) {
											activity.cacheService.putEntry(uri, CacheState.STOPPED);
											needsUpdate = true;
										}
									}
								} else {
									if (thisTrack.isDownloadable() && ! thisTrack.type.isLiveStream()) {
										activity.cacheService.download(thisTrack.uri, false, false);
									}
								}
							}

							// The current track of this list then takes PLAYING, STREAMING or
							// PAUSED from the service; a stopped service leaves the state set
							// above.
							if (isPlayingThisPlaylist) {
								if (isCurrentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.putEntry(uri, CacheState.STREAMING);
											needsUpdate = true;
										} else {
											activity.cacheService.putEntry(uri, CacheState.PLAYING);
											needsUpdate = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.putEntry(uri, CacheState.PAUSED);
										needsUpdate = true;
									}
								}
							}
						}
					}
				} else {
					// Check pinned items even if audioService isn't currently running.

					int trackCount = activity.playlist.size();
					// Without a service only the unpinning runs, and play states stay as they are.
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;

						AudioItem thisTrack = activity.playlist.getItem(i);
						if (thisTrack != null) {
							String uri = thisTrack.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cachedItem = activity.cacheService.getItem(uri);

								// Unpin unless caching is on and the cached file still exists.

								if (cachedItem.downloaded) {
									boolean cachingEnabled = false;
									boolean fileExists	= false;

									if (cacheEnabled) {
										cachingEnabled = true;

										if (activity.cacheService != null && uri != null && uri.length() > 0) {
											File file = new File(activity.cacheService.getString(uri));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									if (! cachingEnabled || ! fileExists) {
										activity.cacheService.putBoolean(uri, false);
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(needsUpdate);
		}
	}

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio237716 activity) {
		// Empty strings, not null, so onPrepareDialog hides every section and shows
		// track_has_no_title in place of the title.
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio237716 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio237716 activity) {
		if (activity.trackInfoView != null) {
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
