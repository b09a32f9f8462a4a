/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls and leaves playback
 * to a bound AudioService. The playlist is built from the Audio239078 resource arrays or, when
 * expandable, loaded, expanded and saved by Audio239078_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver applies to the list and the service. AudioServiceReceiver mirrors player
 * broadcasts into the seek bar, times, title and buttons; with the podcast player type an
 * AudioCacheService is bound and CacheSyncTask reconciles its entries. Shuffle and repeat modes
 * are stored in shared preferences under PREFS_KEY. onStart binds and registers, onStop undoes it,
 * so broadcasts reach the UI only between them.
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

public class Audio239078 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
		
	/**
	 * -1 means no theme chosen yet; onCreate replaces it with ThemeColors.getDefault, and both
	 * share actions use its name as fallback text when no track text is available.
	 */
	int themeId = -1;
	
	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected while the item
	 * id carries the track index. onCreateContextMenu here adds groups 1, 2, 3, 4 and 6; the
	 * download, cache and transport groups are still handled when selected.
	 */
	private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
	private static final int CONTEXTMENU_GROUP_NOTIFICATIONSOUND = 2;
	private static final int CONTEXTMENU_GROUP_ALARMSOUND = 3;
	private static final int CONTEXTMENU_GROUP_SHARE = 4;
	private static final int CONTEXTMENU_GROUP_TRACKINFO = 6;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXTMENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXTMENU_GROUP_RESUME_TRACK = 15;
	private static final int CONTEXTMENU_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXTMENU_GROUP_STOP_TRACK = 17;
	private static final int CONTEXTMENU_GROUP_CLEAR_CACHE = 18;
	private static final int CONTEXTMENU_GROUP_DELETE_CACHE = 19;
	
	/**
	 * Last background color other than -1 from onToolbarSwatchReady, painted onto the music
	 * controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Managed dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog
	 * fills it before it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Text last put into the title, kept even when the view is missing. It is saved across
	 * recreation, and the Stopped and now-playing handlers compare it with the no_track string so
	 * that message is not overwritten.
	 */
	private String statusText;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection's onServiceConnected and onServiceDisconnected or onStop,
	 * so onStop unbinds only a live binding and onStart does not bind twice.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Newest reconciliation task started by a cache LOADED broadcast; onStop cancels it and clears
	 * the field.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Root of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog to
	 * fill the fields and by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Texts and scroll offset of the track info dialog. showTrackInfo fills them, onPrepareDialog
	 * shows them, and they travel through the instance state bundle so a recreated activity shows
	 * the same contents.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
	 * to start the fetch; when it comes back non-null in onCreate, the playlist is loaded with a
	 * max age of 0 instead of a day.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Fetch in progress for the track info dialog, cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	Loadable trackInfoTask;
	/**
	 * Saved in the instance state bundle; a live stream whose uri equals this value gets empty
	 * info without a metadata fetch, see hasChangedHtml.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist that needs expanding. It decides whether
	 * onCreate goes through the playlist manager, whether onRestart reloads or expands, and
	 * whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
	 * sets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu is not yet built or has no refresh
     * item; the refresh animation can only run on it.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu starts it once the item is there; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set in onCreate when the playlist is
	 * expandable and restored from the bundle otherwise.
	 */
	private boolean needRefresh;
	
	/**
	 * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
	 * only when it is set, and the dialog's button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * One number serves as the pending request type and as the runtime permission request code, so
	 * onRequestPermissionsResult can tell which sound to set from requestCode alone.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Sound request waiting on a permission answer; -1 in both means nothing is pending. They are
	 * set before any dialog or permission request and reset to -1 once the request is answered or
	 * dropped.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes. The list scroll
	 * position, player state and current track go to the activity's own getPreferences file
	 * instead.
	 */
	private static final String PREFS_KEY = "com.example.app.All.fayrouz2018.AudioActivity";

	/**
	 * Keys in the activity's getPreferences file written by savePreferences; only KEY_LIST_INDEX
	 * is read back here, by refreshList to restore the scroll position.
	 */
	private static final String KEY_PLAYER_STATE = "playerState"; 
	private static final String KEY_CURRENT_TRACK = "currentTrack"; 
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * Keys inside the PREFS_KEY file; each value is an enum constant name written with name() and
	 * read back with valueOf.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Keys of the instance state bundle written by onSaveInstanceState and read in onCreate.
	 */
	private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
	private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * The activity's playlist. It may be replaced by the service's own instance when both are the
	 * same list, so the list and the service then share one object.
	 */
	private Playlist playlist;
	private Cache cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView; 
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Starts as STREAM and is reread from PodcastPreferences on every onStart; PODCAST is the only
	 * type for which the cache service is bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast object reused by showToast, so successive messages go through the same toast.
	 */
	private Toast toast = null;
	/**
	 * ARGB tints for the controls: iconColor for active elements, accentColor for inactive
	 * indicators. Both start at 0xdfffffff until applyThemeColors sets them.
	 */
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	
	/**
	 * serviceBindRequested stops onStart from binding again while a bind is pending, since
	 * serviceBound turns true only in onServiceConnected; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches: the ringtone, notification, alarm and share entries appear in the context
	 * menu and act only while their flag is set, and shareMenuEnabled keeps or removes the share
	 * options item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Visibility the blink runnable gives the current time view on its next tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; track info results and error cleanup are posted here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int lastRotation = -1;

	/********************************************************
	 * Service/receiver handling
	 ********************************************************/
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service object out of the binder's reference, marks the binding and fills the
		// seek bar before reconciling playlists. An empty service playlist is replaced by this one
		// without auto play. When both are the same list, the activity adopts the service's
		// instance and points the adapter at it, so the index and playback state shown are the
		// service's. A different non-empty service playlist is left alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// The service may already be paused when the binding arrives, so the blink starts here
			// instead of waiting for a Paused broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Blink the current position to show we are paused
				if (blinkController != null) {
					blinkController.start();
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Service doesn't have a playlist, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service's playlist if it is the same one.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A pending refresh starts the first track once the service is there to play it.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators follow the stored modes, not the service's.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Asks the cache service to load its entries from Audio239078_cache.dat; the LOADED
			// broadcast later starts CacheSyncTask.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueLoad("Audio239078_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time view on and off while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time view: starting with blinkOn false, the first tick
			// hides it, the second shows it, and so on. Nothing happens while the view has not
			// been looked up yet.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Turns the player service's broadcasts into UI updates; the action picks the branch and each
	 * branch reads its own extras.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are dropped unless the service plays this activity's playlist, so
			// playback of another playlist never moves this seek bar or these buttons.
			if (!isPlayingPlaylist()) {
				return;
			}
				
			if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
				// Audio player state changed. Parse the state extra to get new state.
				String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
				intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf throws for any
				// other string.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing already shows the pause button and restarts the time at 0:00 with
					// the blink stopped, so the UI looks active before audio starts.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								// Make sure the current time is fully on.
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar is looked up again because onStop clears the field.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							if (currentTimeView != null) {
								// Make sure the current time is fully on.
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked on stop unless it shows the no_track message, which
						// stays.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								// Make sure the current time is fully on.
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// A paused track blinks its current time until a later Preparing, Stopped or
					// Playing state stops the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					default:
						break;
				}
				
				// Refresh the playlist UI in case playback of a track started or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
				// Audio player position in the stream changed.  Parse the seek position extra for new position.
				if (seekBar != null) {
					// The position goes straight into the seek bar, whose max updateSeekBar set
					// from getDuration, and is formatted for the time view.
					int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing (Shoutcast) text changed.  Parse the now playing extra for the new response.
				String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty one is blanked while the service is
				// stopped and the title shows something other than no_track; e.g. stopped, title
				// "" and text "No input" give "" again.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))
				) {
					// If the audio service is stopped, then don't replace the "No tracks"
					// message with the shoutcast "No input"
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED replaces cacheSyncTask with a fresh task; activity must be set before execute
			// because doInBackground reads everything through it. ERROR toasts its message, which
			// showToast skips when null or empty. Any other action, such as DOWNLOADED or
			// ALREADY_IN_CACHE, whose AUTOPLAY extra is true plays the track found by its FROM_URI
			// through indexOfUri.
			if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
				// The loaded entries are brought in line with the files and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio239078.this;
				cacheSyncTask.execute();
			} else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			} else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
				// Downloaded to be played: it plays from the cache.
				playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}

			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			// Whatever the action, the adapter gets the current cache service afterwards, even
			// when audioCacheService is null.
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
		}
	}
	
	/**
	 * Asks the playlist manager to write the current playlist to Audio239078_playlist.json. The
	 * playlist goes through the manager's static current-playlist slot, which is set before
	 * startService; the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.action.SAVE", null,
				this, Audio239078_PlaylistManager.class);
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239078_playlist.json");
		Audio239078_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeInMilliseconds) {
		// Asks the playlist manager to read Audio239078_playlist.json with a max age in
		// milliseconds; onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0.
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
		Intent intent = new Intent("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.action.LOAD", null,
				this, Audio239078_PlaylistManager.class);
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239078_playlist.json");
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}
	
	private void expandPlaylist() {
		// Puts a playlist built without resources, carrying the fixed id and the stored shuffle
		// and repeat modes, in the manager's static slot, then passes the four resource array ids
		// and the file name in the intent with saving after expansion requested. The refresh
		// animation starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio239078_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio239078/playlist_719654_605300_239078";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio239078_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// Set the important extras
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239078_track_files);
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239078_track_titles);
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239078_track_descriptions);
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239078_track_types);
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239078_playlist.json");
		intent.putExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying stays true unless there is no service or the service holds a
				// different non-null playlist; a service with no playlist at all counts as true,
				// so it receives the loaded one.
				boolean wasPlaying = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) &&
						(!audioService.getPlaylist().isSameAs(playlist)))) {
					wasPlaying = false;
				}
				// The stored modes are read before the swap and written onto the loaded playlist,
				// so the stored shuffle and repeat choices win over whatever the file held.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio239078_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// playlist already refers to the loaded list here, so applyPlaylist compares
					// the service's playlist against the new one; refreshList then rebinds the
					// adapter to it.
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back with the modes just applied.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// When the service is already paused on this playlist, the blink starts
					// without waiting for a Paused broadcast.
					if ((audioService != null) && (isPlayingPlaylist()) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						// Blink the current position to show we are paused
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else if ("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist is not stored yet, so expand it.
				expandPlaylist();
			}
			else if ("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED but without saving here; the expand intent already
				// asked the manager to save after expanding.
				boolean wasPlaying = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) &&
						(!audioService.getPlaylist().isSameAs(playlist)))) {
					wasPlaying = false;
				}
				
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio239078_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A null status name is ignored; a non-null one must name a PlaylistStatus
				// constant. Only ERROR_EXPANDING changes anything, by stopping the refresh
				// animation.
				String statusName = intent.getStringExtra("com.example.player.All.fayrouz2018.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Receives the set-ringtone service's two outcome broadcasts; neither changes the UI here.
	 */
	public class SetRingtoneReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/********************************************************
	 * Helper methods
	 ********************************************************/
	
    private static String getAudioEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
	
    /**
     * Builds the share text for one track and wraps it in the listening_to string. A titled track
     * gives its title, then album, year and artist in parentheses joined by commas, skipping empty
     * ones, then its uri when remote; e.g. title Song, album A, no year, artist B, local gives
     * "Song (A, B)". An untitled track falls back to its uri, and a null track to the empty string
     * before wrapping.
     */
    private String buildListeningText(AudioItem trackToShare) {
		String listeningTo = "";
		if (trackToShare != null) {
			if ((trackToShare.title != null) && (trackToShare.title.length() > 0)) {
				listeningTo = trackToShare.title;

				// If any, put in the trivia/tags/artist info
				String trivia = trackToShare.album;
				String tags = trackToShare.year;
				String artist = trackToShare.artist;
				boolean hasTrivia = ((trivia != null) && (trivia.length() > 0));
				boolean hasTags = ((tags != null) && (tags.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				if (hasTrivia || hasTags || hasArtist) {
					listeningTo += " (";
					if (hasTrivia) {
						listeningTo += trivia;
						if (hasTags) {
							listeningTo += ", " + tags;
						}
						if (hasArtist) {
							listeningTo += ", " + artist;
						}
					}
					else if (hasTags) {
						listeningTo += tags;
						if (hasArtist) {
							listeningTo += ", " + artist;
						}
					}
					else if (hasArtist) {
						listeningTo += artist;
					}
					listeningTo += ")";
				}
				if (trackToShare.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += trackToShare.uri;
				}
			}
			else if ((trackToShare.uri != null) && (trackToShare.uri.length() > 0)){
				listeningTo = trackToShare.uri;
			}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		
		return(listeningTo);
	}
	
	/**
	 * True only for a non-null value that differs from lastBadHtml; with lastBadHtml null, any
	 * non-null value counts as changed.
	 */
	private boolean hasChangedHtml(String html) {
		return((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * statusText is updated first so it holds the text even when the title view is missing. The
	 * view is looked up lazily because playTrack and onStop null the field.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}
	
	/**
	 * Same lazy lookup as setTitleText; while the time view can't be found the text is dropped.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Hands newPlaylist to the service, carrying over its current track and playback state when
	 * the service already plays the same list. With no service or a null new playlist nothing
	 * happens; when the service playlist neither matches the current one nor is the same as the
	 * new one, it returns and the service keeps its own list.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item. Otherwise the item is searched in the new list, first by item and then
					// by uri; e.g. if the service's item sits at index 3 of the new list, index 3
					// becomes current. An index isValidIndex rejects leaves the new list's index
					// alone.
					if ((trackIndex == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Playback state is copied whether or not an index was carried over, so the rows
				// show the service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Binds the adapter to the current playlist, creating it on first use with the row layout,
	 * gives it the cache service, restores the saved scroll position and, when a refresh is
	 * pending and the service is stopped or paused on another playlist, starts track 0. Nothing
	 * happens before recyclerView exists, and the pending flag is cleared only when a playlist and
	 * service are present.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio239078));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The rows show the cache entries' states, also when the cache was loaded first.
			((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Position saved by savePreferences in the activity's own preferences; 0 when none
				// was saved.
				int index = prefs.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * True only when both exist and the service's playlist isSameAs this one; most UI updates
	 * driven by the service are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Marks trackIndex current, then, only when the adapter has an item there and a service
	 * exists, gives the service this playlist and starts its play action with that index. If the
	 * adapter lookup fails nothing is sent, but the current index has already moved.
	 */
	private void playTrack(int trackIndex) {
		// Set the playlist's current track index
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = adapter.getItem(trackIndex);
		}
		if ((trackItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar call fetch the now-playing text,
			// since it only sets the title while the field is null.
			titleView = null;
			// Without a binding the play intent is also used to bind; onServiceConnected then
			// fills the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Sets the sound for trackIndex once write-external-storage permission is held. The pending
	 * fields are filled first because the explanation dialog and onRequestPermissionsResult read
	 * them later, and requestType doubles as the permission request code. With permission already
	 * granted the sound is set at once and the pending fields are reset.
	 */
	private void checkPermissionAndSetSound(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		
		// Need to check for write permission.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from pendingRequestType when
										// the button is pressed.
										ActivityCompat.requestPermissions(Audio239078.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any answer but the positive one drops the pending
										// request.
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission already available - continue handling the selected action.
			switch (pendingRequestType) {
				// pendingRequestType was just set to requestType, so this switch follows the
				// caller's choice; an unknown type sets nothing.
				case REQUEST_RINGTONE:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * one, which hides and refuses the ringtone action.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Display name of a RingtoneManager type for messages; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return(ringtoneName);
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and a ringtone is not asked for on a non-phone device, showing a
	 * long toast at the first failure. Passing all of them starts SetRingtoneService with the
	 * item, the playlist folder and the type; the outcome is not awaited here.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        
        // Check if able to access the external storage
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        		Toast.makeText(this,
						getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG
				).show();
        } else {
        		if (playlist != null) {
        			AudioItem audioItem = null;
        			if (playlist.isValidIndex(trackIndex)) {
        				audioItem = playlist.getItem(trackIndex);
				}
                if (audioItem != null) {
                		if (audioItem.type.isLiveStream()) {
                			Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
									Toast.LENGTH_LONG
							).show();
						}
						else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					}
                    else {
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
        }
	}

	/**
	 * Stores the request, asks for confirmation and, on the positive button, opens the system
	 * screen for changing system settings with request code 50. onActivityResult checks
	 * canWriteSettings on return and continues with the stored request; any other answer drops it.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Launch the settings action so the user can grant
								// this app permission to modify system settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.example.app.All.fayrouz2018"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Below API level M there is no per-app grant to check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return(canWriteSettings);
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, updates the indicator, stores the
	 * mode and optionally toasts. The local list is shuffled whenever SHUFFLE is chosen; the
	 * service's list is shuffled again only when there is no local list or its order differs from
	 * the local one.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					servicePlaylist.shuffle();
				}
				else if (!servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		// commit writes synchronously, so getPlaylistMode, which reads the file on every call,
		// sees the new mode at once.
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The repeat mode goes to the service directly and to the local playlist, then to the
	 * indicator and the PREFS_KEY file; unlike shuffle, nothing is reordered.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored mode, defaulting to OFF. While the preferences object exists the result is
	 * never null, so the playlist, service and OFF fallbacks apply only when getSharedPreferences
	 * returns null. The stored string must be a RepeatMode name, as setRepeatMode writes it with
	 * name().
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		// Get the previously saved repeat mode
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(KEY_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return(mode);
	}

	/**
	 * Same pattern for shuffle: the stored name with SEQUENTIAL as default, and the fallbacks only
	 * without a preferences object.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		// Get the previously saved playlist shuffle mode
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(KEY_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return(mode);
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index
	 * when there is a playlist, in the activity's own preferences. Nothing is saved before the
	 * layout manager exists. NO_POSITION, e.g. for an empty list, is stored as 0 so refreshList
	 * scrolls to the top.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Set the current index if no position is "completely" visible.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(KEY_LIST_INDEX, index);
					if (playlist != null) {
						edit.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
    /**
     * The pause button shows only when playing and the service plays this playlist; the play
     * button shows in every other case. Both are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingPlaylist());
    		if (playButton == null) {
    			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * Null or empty messages are skipped; the toast is created on first use and reused after that.
	 */
	private void showToast(String toastMessage) {
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	
	/**
	 * With the refresh menu item present the animation starts on it at once; otherwise
	 * progressWhenReady asks onCreateOptionsMenu to start it once the item exists.
	 */
	private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
	}
	
	/**
	 * Clears the deferred request even when there is no menu item to stop.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it iconColor; SEQUENTIAL and anything else
	 * reset the drawable and tint it accentColor, so only shuffling shows the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffle != null) {
    		switch(mode) {
				case SHUFFLE:
	    			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    			break;
				case SEQUENTIAL:
				default:
	    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    			break;
    		}
		}
	}

    /**
     * OFF uses the plain repeat icon in accentColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the plain icon, both ending tinted iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
				case OFF:
                	repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            		break;
				case ONE_TRACK:
                	repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	                break;
				case ALL_TRACKS:
                	repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	                break;
	    		default:
                	repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            		break;
            }
        }
    }
	
	/**
	 * -1 means no foreground color was given. The icons then take the toolbar theme's primary text
	 * color when that attribute resolves, and otherwise keep the current iconColor (0xdfffffff at
	 * first). accentColor is the theme's secondary text color and falls back to iconColor.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			 iconColor = foregroundColor;
		}
		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}
		
		// Tint the player controls with the toolbar colors.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
        		trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
        		currentTime.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in accentColor here; updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode later.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
        		shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
        		repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
        		totalTime.setTextColor(iconColor);
        }
	}

	/**
	 * Looks the seek bar up again on each call and enables it only while the service plays this
	 * playlist. With a track, max comes from the duration and position and times from the service,
	 * -1 showing as 0:00, and the title is fetched only while titleView is null. While playing,
	 * progressUpdater is scheduled one second out. The drag listener is reinstalled and the
	 * play/pause buttons synced each time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// If the active player is playing or paused, then update the state in the
					// seekbar, track name and play/pause button.
					int maxDuration = audioService.getDuration();
					seekBar.setMax(maxDuration);
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					if (maxDuration != -1) {
						setTotalTimeText(TimeFormatter.format(maxDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the seekbar every second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Active player not playing or paused, so reset UI.
					seekBar.setProgress(0);
				}
				// Add a seekbar listener in case user drags or skips the seekbar progress.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// If seeking and there is an active audio player, update position
						if (fromUser && audioService != null) {
							// Only user drags seek, and only on this playlist; the time text
							// follows the drag whenever a service exists.
							if (isPlayingPlaylist()) {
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
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/********************************************************
	 * Overridden methods
	 ********************************************************/
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens, taken from the activity_000_classes array.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Type and title handed to the base class for analytics.
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio239078_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled ()	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The shared navigation helper decides reachability with the "material" key.
		return(navigationHelper.isReachable(this, "material"));
	}
	
	@Override
	protected boolean isDetailActivity() {
		return(false);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/********************************************************
	 * Instantiation
	 ********************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// After the base onCreate, this inflates the music controls, wires every control to
		// onClick, prepares the list, restores saved UI state, then either waits for the playlist
		// manager or builds the playlist. Theme colors are applied last, once all controls exist.
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio239078_activity_title);
		
		
		// The controls must be inflated before the buttons below are looked up; if the stub yields
		// no view, it is hidden.
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout instead of
			// taking a new one.
			musicControlsView.setInflatedId(View.NO_ID);
			View inflated = musicControlsView.inflate();
			if (inflated == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}
		
        // Every control sends its clicks to onClick, which dispatches by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
			prevButton.setOnClickListener(this);
        }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
			nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
        }
	
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size doesn't depend on its contents, which setHasFixedSize tells the
		// RecyclerView.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// themeId is -1 on a fresh instance, so the default theme is picked here.
		if (themeId == -1) {
			themeId = ThemeColors.getDefault(this);
		}

		// Check for previous screen rotation and restore UI state
		boolean showingTrackInfoOnRotationChange = false;
		// Restores the track info texts, the status line and the menu flags. A saved fetch item
		// marks track info as in progress, which changes the max age used below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			gettingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO);
			if (gettingTrackItem != null) {
				showingTrackInfoOnRotationChange = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		refreshPending = false;

		
		// Load saved playlist or else build it from the resources.
		if (!Audio239078_PlaylistManager.isLoadingOrExpanding(this)) {
			// With the manager idle, an expandable playlist is loaded through it with a one-day
			// max age, or 0 when track info was showing or being fetched; a fixed playlist is
			// built from the four resource arrays and shown at once. E.g. a fresh start with an
			// expandable list asks for the saved file up to 86400000 ms old.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239078_track_types, R.array.Audio239078_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Launch the playlist manager. Wait a day before checking for a new playlist online.
				loadPlaylist((!showingTrackInfo && !showingTrackInfoOnRotationChange) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio239078/playlist_719654_605300_239078";
				builder = builder.withResources(this, R.array.Audio239078_track_files, R.array.Audio239078_track_titles,
						R.array.Audio239078_track_descriptions, R.array.Audio239078_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy; its answer reaches PlaylistManagerReceiver once onStart
			// registers it. After recreation the flags come from the bundle, on a fresh start they
			// are computed here.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239078_track_types, R.array.Audio239078_track_files);
			}
			if (Audio239078_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);							
		AdManager.loadAd(this, contentAdLayout);

		
	  	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	  	if (display != null) {
	  		lastRotation = display.getRotation();
	  	}
	  	
		// -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
		// may apply real colors later.
		int colorPrimary = -1;
		applyThemeColors(colorPrimary);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: a manager status of EXPANDED triggers a new
		// expansion, SAVED a reload accepting a file up to one day old, and other statuses do
		// nothing. Ads are refreshed in the same case.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio239078_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is reread on every start. The player service is bound only when neither
		// bound nor already requested, with player type 0 in the START intent.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.example.app.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so every registration is paired with one unregistration.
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
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// The podcast player keeps remote tracks in the download cache.
		if (playerType == PlayerType.PODCAST) {
			// The cache is bound once; its onServiceConnected starts loading the entries.
			if (!cacheBound) {
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
			if (cacheReceiver == null) {
				IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				cacheReceiver = new AudioCacheServiceReceiver();
				registerReceiver(cacheReceiver, filter);
			}
		}

		// This can run before the service is connected, leaving the seek bar disabled until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is the request type passed to requestPermissions. A grant sets the matching
		// sound for the pending track; a denial or an empty result array sets nothing. The pending
		// fields are reset afterwards in every case, including codes passed to the base class.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the write-settings screen from requestWriteSettingsPermission. If the
			// grant now holds and a request is pending, it continues through the
			// storage-permission step; otherwise the pending request is dropped.
			case 50:
				// Check if the write settings permission is now granted.
				if (canWriteSettings()) {
					if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
						checkPermissionAndSetSound(pendingRequestType, pendingTrackIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// Each item id is the track index, so onContextItemSelected knows which row was pressed.
		// An invalid index gives an empty menu, a null item gets the generic header and no track
		// info entry, and the ringtone entry needs a phone device.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXTMENU_GROUP_TRACKINFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(CONTEXTMENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXTMENU_GROUP_NOTIFICATIONSOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXTMENU_GROUP_ALARMSOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXTMENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index and the group the action; an id of -1 or an unknown group
		// goes to the base class.
		int trackIndex = item.getItemId();
		boolean handled;
		if (trackIndex != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case CONTEXTMENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						// Without the write-settings grant the user is first sent to the settings
						// screen; with it, storage permission is checked next.
						if (canWriteSettings()) {
							checkPermissionAndSetSound(REQUEST_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
						}
					}
					break;
				case CONTEXTMENU_GROUP_NOTIFICATIONSOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(REQUEST_NOTIFICATION_SOUND, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
						}
					}
					break;
				case CONTEXTMENU_GROUP_ALARMSOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(REQUEST_ALARM_SOUND, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
						}
					}
					break;
				case CONTEXTMENU_GROUP_SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem trackToShare = playlist.getItem(trackIndex);
							if (trackToShare != null) {
								String listeningTo = buildListeningText(trackToShare);
								// buildListeningText wraps even an empty track text, so the
								// theme-name fallback applies only when the wrapped text itself is
								// empty.
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
					break;
				}
				case CONTEXTMENU_GROUP_TRACKINFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// gettingTrackItem must be set before showDialog, because
							// onPrepareDialog reads it to start the fetch.
							gettingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Only remote, non-live tracks are downloaded. A bound cache service
						// downloads directly with a third argument of true; otherwise the cache
						// service is started with the uri and AUTOPLAY true, so the receiver plays
						// the track once it arrives.
						if ((audioItem != null) && (audioItem.isRemote() && (!audioItem.type.isLiveStream()))) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent cacheServiceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
								startService(cacheServiceIntent);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case CONTEXTMENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Plain download: the same checks, with false as the third argument and
						// AUTOPLAY false.
						if ((audioItem != null) && (audioItem.isRemote() && (!audioItem.type.isLiveStream()))) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent cacheServiceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; without one nothing happens.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXTMENU_GROUP_PLAY_TRACK:
				case CONTEXTMENU_GROUP_RESUME_TRACK:
					// Play and resume both go through playTrack, which sends the track index to
					// the service.
					playTrack(trackIndex);
					getAudioEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXTMENU_GROUP_PAUSE_TRACK:
					// Pause and stop act only when this playlist is the service's and the row is
					// its current track.
					if ((audioService != null) && (playlist != null) &&
							(playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex)))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				case CONTEXTMENU_GROUP_STOP_TRACK:
					if ((audioService != null) && (playlist != null) &&
							(playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex)))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				case CONTEXTMENU_GROUP_CLEAR_CACHE:
					// Stores 0 under the track's uri in the cache and, for the current track of
					// this playlist, also seeks the service to 0. The rows redraw whenever
					// something changed; with no cache service and another track nothing happens.
					if ((audioService != null) && (playlist != null)) {
						boolean updateAfter;
						if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(trackIndex), 0);
							}
							updateAfter = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(trackIndex), 0);
							updateAfter = true;
						}
						else {
							updateAfter = false;
						}
						if (updateAfter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXTMENU_GROUP_DELETE_CACHE:
					// The cached file is deleted through a bound cache service, or by starting the
					// service with a DELETE intent carrying the uri.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							}
							else {
								Intent cacheServiceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				default:
					handled = false;
					break;
			}
		}
		else {
			handled = false;
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}

	/**
	 * Callers' click listeners switch on which, handling the positive button and treating every
	 * other value like the negative one; the cancel listener handles dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(okClickListener)
				.b(okClickListener)
				.a(cancelListener)
				.b().show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the menu item matching the current shuffle mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				MenuItem menuItem;
				// The menu checks follow the stored modes, not the service's.
				switch (mode) {
					case SEQUENTIAL:
						menuItem = subMenu.findItem(R.id.shuffle_mode_off);
						break;

					case SHUFFLE:
					default:
						menuItem = subMenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// Check the menu item matching the current repeat mode.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
				MenuItem menuItem;
				switch (mode) {
					case OFF:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						menuItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
                }
                if (menuItem != null) {
                	menuItem.setChecked(true);
                }
			}
		}
		
		return(super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the options menu, shows share as an action with its icon or removes it, and
		// keeps the refresh item only when the playlist can be refreshed. A refresh requested
		// before the menu existed starts now through progressWhenReady.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        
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
		else
		{
			menu.removeItem(R.id.share);
		}

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
			// Without refresh support the item is removed and refreshMenuItem cleared, so later
			// animation requests only set progressWhenReady.
			refreshMenuItem = null;
        		menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The track info dialog clears showingTrackInfo when its button is pressed or it is
		// cancelled. The getting-info dialog is an indeterminate progress dialog whose cancel
		// cancels a running fetch, forgets the item and removes the dialog so it is rebuilt next
		// time.
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
						.a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						})
						.b();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}	
		return(dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing: track info fills its views from the stored texts, and the
		// progress dialog starts the fetch for gettingTrackItem.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			final View v = trackInfoView;
			if ((showingTrackInfo) && (v != null)) {
				TextView title = (TextView) v.findViewById(R.id.title_text);
				if (title != null) {
					// The title falls back to track_has_no_title. Each other field shows its
					// heading, divider and text only when its text is non-empty and hides all
					// three otherwise, so an empty field leaves no gap.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Set the artist field
				View artistHeading = v.findViewById(R.id.artist_heading);
				View artistLine = v.findViewById(R.id.artist_line);				
				TextView artist = (TextView) v.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				// Set the album field
				View albumHeading = v.findViewById(R.id.album_heading);
				View albumLine = v.findViewById(R.id.album_line);
				TextView album = (TextView) v.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				// Set the year field
				View yearHeading = v.findViewById(R.id.year_heading);
				View yearLine = v.findViewById(R.id.year_line);
				TextView year = (TextView) v.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				// Set the shoutcast field
				View shoutcastHeading = v.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = v.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) v.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				// Set the description field
				View descriptionHeading = v.findViewById(R.id.description_heading);
				View descriptionLine = v.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) v.findViewById(R.id.description_text);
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
						// Preserve the scroll position if necessary.
						final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = gettingTrackItem;
			if (audioItem != null) {
				// Live streams fetch stream metadata unless the uri equals lastBadHtml, in which
				// case the info is shown from the item alone.
				if (audioItem.type.isLiveStream()) {
					// Only fetch the stream metadata if this page wasn't the last bad one.
					if (hasChangedHtml(audioItem.uri)) {
						gettingTrackItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio239078$16(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					gettingTrackItem = audioItem;
					TrackInfoListener listener = new Audio239078$17(this, audioItem);
					// A local asset is opened from the asset manager, prefixed with the playlist
					// folder when there is one: folder music and uri a.mp3 open music/a.mp3.
					if (audioItem.isAsset()) {
						// Local asset file
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetName = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if ((audioFolder != null) && (!"".equals(audioFolder))) {
								assetName = audioFolder + "/" + assetName;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
						} catch (IOException e) {
							// If the asset can't be opened, the fetch state is cleared and the
							// item's own info is shown through a posted call.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						// Remote file
						FileInfoTask task = new FileInfoTask(listener);
						// Anything else is examined as a remote file by its uri.
						trackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
					}
				}
			} else if (handler != null) {
				// Can't get track-related data if there's no item
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Without an item the progress dialog is removed and an error toast shown,
						// from a posted runnable rather than during dialog preparation.
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio239078.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	

	/**
	 * Ends a fetch and shows its result. The fetch fields are cleared at once; the rest is posted
	 * to the handler, which removes the progress dialog, fills the track info texts and shows the
	 * track info dialog.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			final TrackInfo2 finalInfo = trackInfo;
			final AudioItem audioItem = item;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// No info, or the shared empty instance compared by reference, gives just the
					// item's title and no stream section.
					if ((finalInfo == null) || (finalInfo == TrackInfo2.empty())) {
						// Only the track item's own info is available.
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// Add the stream's song title and status to the track info.
						String eol = System.getProperty("line.separator");
						// With info, the title gets the stream's song title after a blank line,
						// and the stream section lists online or offline (status other than 0 is
						// online), current and unique listeners, peak, maximum and bitrate, one
						// per line.
						if (finalInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + eol + eol + finalInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						
						trackInfoShoutcast =
								((finalInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
										getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + eol +
										getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + eol +
										getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + eol +
										getString(R.string.metadata_bitrate, finalInfo.bitrate);
					}
					// Artist, album and year are always emptied, so those sections stay hidden;
					// the description comes from the item and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(audioItem.uri);
				}
			});
		}
	}

	/********************************************************
	 * Cache handling
	 ********************************************************/
	
 	final class CacheSyncTask extends AsyncTask {
		/**
		 * Brings the cache entries in line with the files and the player on a background thread.
		 * activity must be set before execute, since the task reads the playlist, cache and player
		 * through it. It returns whether any entry changed, and onPostExecute redraws the list
		 * only then.
		 */
		Audio239078 activity;
		@Override
    	protected Object doInBackground(Object[] voids){
			boolean changedCacheItem = false;
			
			// Without a playlist or cache service nothing is checked and false is returned.
			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.audioCacheService;
	    			}
			}
			else {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentItem is the service's item only while it plays this playlist;
					// otherwise AudioItem.empty() is compared against.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingPlaylist
								? activity.audioService.getCurrentItem()
								: AudioItem.empty());
					int numItems = activity.playlist.size();
					// isCancelled is checked before each item, so cancelling in onStop stops the
					// loop between items.
					for (int i = 0; ((i < numItems) && (!isCancelled())); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							boolean isCurrentAudio = audioItem.isSameAs(currentItem);
							
							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								// An entry marked downloaded whose file is gone is unmarked. With
								// caching disabled fileExists is false, so every downloaded entry
								// is unmarked.
								if (cacheItem.downloaded) {
									boolean fileExists = ((cacheEnabled) &&
											(activity.audioCacheService != null) &&
											(fileName != null) &&
											(fileName.length() > 0) &&
											(new File(activity.audioCacheService.getString(fileName)).exists()));
									if (!fileExists) {
										activity.audioCacheService.putBoolean(fileName, false);
										changedCacheItem = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, a queued remote non-live entry is
								// downloaded.
								if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									// A playing or streaming entry that isn't the current item of
									// this playlist is set to STOPPED.
									if ((!playingPlaylist) || (!isCurrentAudio)) {
										activity.audioCacheService.putEntry(fileName, CacheItem.CacheState.STOPPED);
										changedCacheItem = true;
									}
								}
							}
							// Check if it is the current audio
							if (playingPlaylist && isCurrentAudio){
								// The current item then gets STREAMING, PLAYING or PAUSED from the
								// service's actual state; a current item that is neither playing
								// nor paused keeps its entry.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putEntry(fileName, CacheItem.CacheState.STREAMING);
										changedCacheItem = true;
									}
									else {
										activity.audioCacheService.putEntry(fileName, CacheItem.CacheState.PLAYING);
										changedCacheItem = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putEntry(fileName, CacheItem.CacheState.PAUSED);
									changedCacheItem = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the missing-file check runs.
					int numItems = activity.playlist.size();
					for (int i = 0; ((i < numItems) && (!isCancelled())); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.downloaded) {
									boolean fileExists = ((cacheEnabled) &&
											(activity.audioCacheService != null) &&
											(fileName != null) &&
											(fileName.length() > 0) &&
											(new File(activity.audioCacheService.getString(fileName)).exists()));
									if (!fileExists) {
										activity.audioCacheService.putBoolean(fileName, false);
										changedCacheItem = true;
									}
								}
							}
						}
					}
				}
			}
			return(new Boolean(changedCacheItem));
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Nothing is redrawn for a cancelled task or when no entry changed.
			Boolean changedCacheItem = (Boolean) result;
			
			if (!isCancelled()) {
				if (changedCacheItem && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
    }
 	
	/********************************************************
	 * Action handling
	 ********************************************************/
	
	@Override
	protected void onToolbarSwatchReady (int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls bar as it is; the foreground, -1 included, goes
		// to applyThemeColors.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColors(foregroundColor);
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices are ignored; any other row tap starts that track.
		if (trackIndex >= 0) {
			// Start playback of the new track.
			playTrack(trackIndex);
			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Copies the service position into the seek bar and time every second while the service plays;
	 * once it stops playing the runnable stops rescheduling itself, and updateSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Update the seekbar current time
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get the current position and update the UI
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// If it is still playing, then repeat in another second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items fall through to the base class; the shuffle items set isHandled false,
		// so the base class receives them too.
		boolean isHandled = true;
		int id = item.getItemId();

		switch(id) {
			case R.id.share:
				String listeningTo = null;
				// Share text: with a current service track, its now-playing text unless it is
				// no_track, plus its uri when remote; otherwise the playlist's current item
				// through buildListeningText; otherwise the theme name.
				if ((audioService != null) && (audioService.hasTrack())) {
					// Use the current track title if there is one
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
						listeningTo = getString(R.string.listening_to, nowPlaying);
					} else {
						listeningTo = "";
					}
					// Append the audio item's URL if it can be shared.
					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && (currentTrack.isRemote())) {
						String listeningAppend = currentTrack.uri;
						if (listeningTo.length() > 0) {
							listeningTo += " ";
							listeningTo += listeningAppend;
						} else {
							listeningTo = listeningAppend;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// There is a valid playlist and current track.
					listeningTo = buildListeningText(playlist.getCurrentItem());
				}

				if ((listeningTo == null) || (listeningTo.length() == 0)) {
					listeningTo = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if ((audioService != null)) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// refreshList can return to it.
				savePreferences();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one they go to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					isHandled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				isHandled = false;
				break;
		}
		
		return(isHandled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds and unregisters what onStart set up, and drops cached views so
		// they are looked up again after a restart.
		super.onStop();
		// Close down listeners and unbind the playback service if it
		// was bound.  The service will go on if it is playing.
		
		if ((playlistExpandable) && (!Audio239078_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		
	    if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
	    }

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		titleView = null;
		// seekBar is nulled so the Stopped handler and updateSeekBar look it up again.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause.
		savePreferences();
		retainingConfig = false;
	}
	      
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any track info fetch, forgets the item, stops the blink and drops the service
		// reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// The fetch item is saved only when set, so its presence tells onCreate that a fetch was
		// running. The scroll offset is read from the live dialog only while track info shows;
		// otherwise the key is absent and onCreate restores 0.
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACKINFO, gettingTrackItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being carried across a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}
    
	@Override
	public void onClick(View view) {
		if (view != null) {
			// Dispatches the player controls by view id; other views do nothing.
			switch(view.getId()) {
				case R.id.play: {
					// The audio system handles the playlist repeat mode and advancing tracks.
					if (audioService != null) {
						// Play gives the service this playlist and plays its current index, or 0
						// without a playlist; the service then handles advancing and repeat.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent audioIntent = new Intent(audioService.getPlayAction(), null,
								Audio239078.this, audioService.getClass());
						
						int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
						audioIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
						startService(audioIntent);
						getAudioEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.prev: {
					// If playing a playlist, send the action to the service. Otherwise,
					// move the playlist item.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getRewindAction(), null,
								this, audioService.getClass()));
					} else if (playlist != null) {
						// Without playback the list's current index moves and the rows redraw;
						// nothing plays.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					// If playing a playlist, send the action to the service. Otherwise,
					// move the playlist item.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getSkipAction(), null,
								this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the
					// stored mode and toasts the new state.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// toasting each new mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();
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
					break;
				}
			}
		}
	}

	// The earlier track info is done with: its texts are emptied.
	void removeTrackInfoButtons() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	void setBadTrackVisibilityByLanguage() {
		trackInfoScrollY = 0;
	}

	// Once the dialog has made the track info view, it is scrolled to the kept position.
	void addTrackInfoButtons() {
		if (trackInfoView != null) {
			// Nothing happens before onCreateDialog has inflated the view; the offset is whatever
			// trackInfoScrollY holds at that moment.
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		}
	}
}
