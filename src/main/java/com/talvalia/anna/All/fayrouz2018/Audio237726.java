/*
 * Shows a playlist of audio tracks with a transport bar (play, pause, stop, previous, next,
 * shuffle, repeat, seek) and drives playback through a bound AudioService, sending each command as
 * an intent built from the service's own action strings. The playlist is built at once from four
 * parallel resource arrays, or, when Playlist.isExpandable says so, loaded, expanded and saved as
 * a JSON file by a playlist manager service that answers by broadcast to PlaylistManagerReceiver.
 * onStart binds the services and registers the receivers, and onStop releases them. For the
 * podcast player type the cache service is also bound, and its LOADED broadcast starts
 * CacheSyncTask to bring cache entries in line with the files on disk and the player. Long-press
 * entries set a track as ringtone, notification or alarm sound after a write-settings then storage
 * permission chain, share it, or open a track info dialog whose metadata is read in the
 * background.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

@SuppressWarnings("deprecation")
public class Audio237726 extends AndromoActivity implements
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener,
View.OnClickListener
{
	/**
	 * Ids for showDialog. DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog shown
	 * while track metadata is fetched. onPrepareDialog starts the fetch, and on success the dialog
	 * is replaced by DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked sound request. It must differ from 1, 2 and 3, which are used as runtime permission
	 * request codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Shared preferences file holding the shuffle and repeat modes; the list scroll row and
	 * playback state go to the activity's own getPreferences store instead.
	 */
	private static final String PREFERENCES_FILE = "com.talvalia.anna.All.fayrouz2018.AudioActivity";
	/**
	 * Holds the ShuffleMode enum name; loadShuffleMode parses it back with valueOf, so renaming an
	 * enum constant makes an old stored value throw.
	 */
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Holds the RepeatMode enum name, read back with valueOf in loadRepeatMode.
	 */
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	/********************************
	 * context menu groups
	 ********************************/
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context entry is added with its group id as the group and the playlist row as the item
	 * id, and onContextItemSelected dispatches on the group. Groups 1 to 3 (ringtone,
	 * notification, alarm) are also the runtime permission request codes and the switch values in
	 * requestStoragePermission, so they must stay distinct from WRITE_SETTINGS_REQUEST_CODE.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIF = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * The download groups act only on items that are downloadable and not live streams; they call
	 * the cache service directly when it is bound and otherwise start it with an intent.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_NOW = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TO_STORAGE = 12;
	private static final int CONTEXT_MENU_GROUP_DEQUEUE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/********************************
	 * app-specific variables
	 ********************************/
	private Playlist playlist;
	private Cache fileCache;
	/**
	 * Reread from PodcastPreferences in every onStart; PODCAST makes onStart bind the cache
	 * service and register the cache receiver.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Category passed to ThemeColors.getName for the fallback share text; -1 means unset, and
	 * onCreate then fills it from ThemeColors.getDefault.
	 */
	int shareCategory = -1;
	/**
	 * Sound request waiting for permissions: the group (1 ringtone, 2 notification, 3 alarm) here
	 * and the playlist row in pendingPermissionType. Both are -1 when nothing is pending; they
	 * survive the trip to the write-settings screen and the runtime prompt, and are reset after a
	 * result, a refusal or a cancel.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast on screen instead of
	 * queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport icons, title and time texts; it keeps this start value until
	 * applyThemeColors resolves a theme colour or receives a foreground colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Views are looked up lazily on first use; onStop nulls seekBar and titleView so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs; onStart binds only while both are false, so a bind still pending is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu;
	 * all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick; the next tick shows the current-time text when true and hides it
	 * when false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text given to setTrackTitle; it is saved in the instance state so the title survives
	 * recreation, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Made while the activity is constructed on the main thread, so runnables posted to it run on
	 * the UI thread even when posted from a background callback.
	 */
	private final Handler handler = new Handler();

	/**
	 * When true, the next service connection or adapter refresh starts the first track; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Rotation of the default display read in onCreate; -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Set while the activity is being kept across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedConfig;
	private static boolean sFirstRun = true;
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.NavigationHelper s_activityHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Vertical list layout, also used to save and restore the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/********************************
	 * toolbar
	 ********************************/
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshMenu runs before the options menu exists; onCreateOptionsMenu replays it
	 * once the refresh item is found. Kept in the instance state.
	 */
	private boolean refreshPending;
	/**
	 * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh action
	 * in the menu.
	 */
	private boolean actionRefreshNeeded;

	/********************************
	 * track info dialog
	 ********************************/
	boolean showingTrackInfo;
	/**
	 * Texts of the track info dialog. onPrepareDialog hides any section whose text is null or
	 * empty, and all of them are kept in the instance state so the dialog can be refilled after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, read in onSaveInstanceState and reapplied after
	 * the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfoDialog.
	 */
	Loadable infoTask;
	/**
	 * Track whose info is being fetched. The context menu stores it before showDialog because
	 * onPrepareDialog reads it from here; it is also parcelled into the instance state.
	 */
	AudioItem pendingItem;
	/**
	 * Status-page URL that isNewHtml treats as already failed, so a live stream with this URL
	 * skips the fetch and gets an empty info dialog.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/********************************
	 * playlist expander
	 ********************************/
	private boolean playlistExpandable;

	/********************************
	 * service broadcast receivers
	 ********************************/
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: made and
	 * registered in onStart, unregistered and nulled in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/********************************
	 * task to resume cached downloads
	 ********************************/
	private CacheSyncTask cacheSyncTask;

	/********************************
	 * views
	 ********************************/
	protected RecyclerView recyclerView;

	/********************************
	 * audio & cache services
	 ********************************/
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set in cacheConnection and cleared on disconnect or in onStop; onStart binds the cache
	 * service only while it is false.
	 */
	private boolean cacheBound;

	/**
	 * Second step of the sound chain, run once write settings is allowed. The group and row are
	 * recorded first, because onRequestPermissionsResult gets only the group back as its request
	 * code and needs the row to call setAsSound. With storage already granted the sound is set at
	 * once; when a rationale is due a confirm dialog comes before the system prompt; otherwise the
	 * system prompt appears directly. Example: ringtone on row 4 with storage granted calls
	 * setAsSound(4, TYPE_RINGTONE).
	 */
	private void requestStoragePermission(int ringtone, int ringtoneType)
	{
		this.pendingPermissionRequest = ringtone;
		this.pendingPermissionType = ringtoneType;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.a_2.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
		{
			// permission granted; set pending sound immediately
			switch (ringtone)
			{
				case 1:
					this.setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Handled already, so nothing stays pending.
			this.pendingPermissionRequest = -1;
			this.pendingPermissionType = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
		{
			// The positive button asks the system, passing the pending group as request code; the
			// negative button, any other button and a cancel all drop the pending request.
			this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio237726.this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								Audio237726.this.pendingPermissionRequest
							);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio237726.this.pendingPermissionRequest = -1;
							Audio237726.this.pendingPermissionType = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					Audio237726.this.pendingPermissionRequest = -1;
					Audio237726.this.pendingPermissionType = -1;
				}
			});
		}
		else
		{
			// The group number is the request code, which onRequestPermissionsResult maps back to
			// a sound type.
			ActivityCompat.requestPermissions(
				this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				ringtone
			);
		}
	}

	/**
	 * Asks the playlist manager to load Audio237726_playlist.json, passing expiryTimeInMillis as
	 * the maximum age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver. onCreate passes one day, or 0 while track info is open or being
	 * restored; onRestart passes one day after a save.
	 */
	private void loadPlaylist(long expiryTimeInMillis)
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.action.LOAD", null, this, Audio237726_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237726_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeInMillis);
		this.startService(intent);
	}

	/********************************
	 * audio service connection
	 ********************************/
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service object read from its
			// serviceReference, which relies on a local binding in the same process.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// refreshPlaybackUi reads audioService, so it must run after the assignment above.
			refreshPlaybackUi();
			// A service that is already paused gets the blinking time text straight away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null)
				{
					blinkHandler.start();
				}
			}
			// Reconciles the two playlists. If the service holds a non-empty playlist that
			// isSameAs the local one, the service's copy, with its own current index and state,
			// replaces the local one and goes into the adapter; if the service holds none or an
			// empty one, the local playlist is handed over. A non-empty, different service
			// playlist is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh starts the first track now that the service is known.
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators are drawn from the saved preferences, the same source the menus and
			// onClick read.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		} // end of onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Binding also asks the cache service to load its saved entries from
			// Audio237726_cache.dat; a LOADED broadcast is what starts CacheSyncTask in
			// AudioCacheServiceReceiver.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueLoad("Audio237726_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			fileCache = null;
		}
	};

	/**
	 * Each run of this runnable flips the visibility of the current-time text, so a paused track's
	 * time blinks. It is started when playback pauses and stopped on the other states and in
	 * onDestroy.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing until setCurrentTimeText has looked the time view up.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position in milliseconds and reposts itself every 1000 ms while the
	 * service is playing, so the loop ends on its own once playback stops or the seek bar is gone.
	 * A position of -1 is shown as 0:00. Example: 83500 ms sets the bar progress to 83500 and the
	 * text to TimeFormatter.format(83500).
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msecs = audioService.getPosition();
					if (msecs != -1)
					{
						seekBar.setProgress(msecs);
						setCurrentTimeText(TimeFormatter.format(msecs));
					}
					else
					{
						seekBar.setProgress(msecs);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posted on the seek bar, so each run happens on the UI thread.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/********************************
	 * callback methods
	 ********************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio237726_activity_title);
		// The music controls layout is inflated into the stub; NO_ID leaves the inflated root with
		// the id from its own layout file.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are wired only if the layout has them; every click goes to onClick, which
		// dispatches on the view id.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The recycler is used without a null check, so the layout must contain it; fixed size
		// means row changes never resize the list itself.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.shareCategory == -1)
		{
			this.shareCategory = ThemeColors.getDefault(this);
		}
		boolean restoringTrackInfo;
		// Restores the track info state; restoringTrackInfo is true when a fetch was pending or
		// the dialog was open, and later makes the playlist load with a maximum age of 0.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown before any service connection.
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.actionRefreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		// Reset on every create, so only a later change can make a service connection start the
		// first track.
		this.pendingRefresh = false;
		// When the manager is idle the playlist is decided here: an expandable one is loaded
		// through the manager and arrives by broadcast, otherwise it is built at once from the
		// four parallel resource arrays and shown.
		if (!Audio237726_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio237726_track_types, R.array.Audio237726_track_files);
			if (this.playlistExpandable)
			{
				this.actionRefreshNeeded = true;
				// Example: a fresh launch passes DateUtils.DAY_IN_MILLIS (86400000 ms); a
				// recreation with the info dialog open passes 0.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id as the playlist built in expandPlaylist.
				expander.id = "Audio237726/playlist_719654_605300_237726";
				Playlist.PlaylistExpander tracks = expander.withResources(
					this,
					R.array.Audio237726_track_files,
					R.array.Audio237726_track_titles,
					R.array.Audio237726_track_descriptions,
					R.array.Audio237726_track_types
				);
				// The saved shuffle and repeat modes are set before build, so the first playlist
				// already follows the last choice.
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = this.loadShuffleMode();
				tracks.repeatMode = this.loadRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				this.playlist = tracks.build();
				this.refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy the playlist arrives later by broadcast. On a fresh start
			// the expandable flag is computed here; after a restore it came from the bundle.
			if (savedInstanceState == null)
			{
				this.actionRefreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio237726_track_types, R.array.Audio237726_track_files);
			}
			// An expansion in progress shows the refresh state; before the menu exists
			// showRefreshMenu only records it in refreshPending.
			if (Audio237726_PlaylistManager.isExpanding(this))
			{
				this.showRefreshMenu();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the colours from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first fully visible row and the playlist state each time the activity leaves
		// the foreground.
		savePlaybackPosition();
		retainedConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation; onPause clears the mark.
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Read on every start, so a player type changed elsewhere takes effect when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// bind to audio service
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService, so a second onStart before onServiceConnected does not bind
			// again.
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
			// BIND_AUTO_CREATE creates the service if it is not running; player type 0 is sent
			// with the START action.
			audioServiceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			this.bindService(audioServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// register receiver for song title, position changes
		if (this.audioServiceReceiver == null)
		{
			// All broadcasts of the audio service; AudioServiceReceiver acts on them only while
			// the service plays this playlist.
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
			// Adding the default category still lets broadcasts without any category match, since
			// an intent with no categories passes the category test.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		// register receiver for ringtone events
		if (this.ringtoneReceiver == null)
		{
			// Result broadcasts of SetRingtoneService.
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		// register receiver for playlist events
		if (this.playlistReceiver == null)
		{
			// Broadcasts of the playlist manager: loaded, not loaded, saved, expanded and error.
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// The podcast player keeps remote tracks in the download cache.
		if (this.playerType == PlayerType.PODCAST)
		{
			// The cache service is bound only once per start cycle; cacheConnection then asks it
			// to load its entries.
			if (!this.cacheBound)
			{
				this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
			}
			if (this.cacheReceiver == null)
			{
				// Cache service broadcasts: status change, loaded, downloaded, already in cache
				// and error.
				IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				this.cacheReceiver = new AudioCacheServiceReceiver();
				this.registerReceiver(this.cacheReceiver, intentFilter);
			}
		}
		// Draws the controls from the service reference held now; onServiceConnected draws them
		// again once the binding completes.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is written back unless the manager is already saving, so its
		// current state persists.
		if (playlistExpandable && !Audio237726_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		// The sync task reads the services, so it is cancelled before they are unbound below.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Releases everything onStart acquired, so the next onStart binds and registers afresh.
		if (this.serviceBound)
		{
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.cacheReceiver != null)
		{
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		// With titleView null the next refreshPlaybackUi rewrites the title from the service.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshMenu();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back from the background, an expandable playlist picks up the manager's work:
		// EXPANDED requests a fresh expansion, SAVED reloads the file with a one-day maximum age,
		// and other states change nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio237726_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Written only when present; a missing key restores as null, meaning no fetch to resume.
		if (this.pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read only from an open dialog; otherwise the key is not written
		// and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		// The keys differ from the field names (StartProgressWhenActionReady for refreshPending,
		// NeedRefreshAction for actionRefreshNeeded, LastBad7Html for lastBadHtml); onCreate must
		// read the same strings.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.actionRefreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A fetch still running is cancelled and dropped together with the pending item and the
		// service reference, and the blink is stopped so no more ticks touch the time view.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		if (this.blinkHandler != null)
		{
			this.blinkHandler.stop();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls' colour unchanged; the foreground is passed on
		// either way, and -1 there means the toolbar theme colour.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Called by showDialog before every display, so the contents follow the current fields
		// even when the dialog object is reused.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Fills only while the info is meant to be showing and onCreateDialog has made the
				// view.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title falls back to the track_has_no_title text, while the
						// other sections are hidden instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					// Each section (artist, album, year, stream status, description) has a
					// heading, a divider line and a text; all three are shown for a non-empty
					// value and set to GONE otherwise. Example: an artist with an empty album
					// shows the artist block and collapses the album block.
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					// Holds the multi-line stream status built by setTrackInfo; it is empty for
					// files and assets, so the section stays hidden for them.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is restored only when there is a description, and is
							// posted so it runs after layout has measured the new text.
							ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								final ScrollView scrollView2 = scrollView;
								scrollView2.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView2.scrollTo(0, Audio237726.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Uses the item chosen in the context menu or restored from the bundle; with none,
				// only a failure toast is posted and no fetch starts.
				final AudioItem item = this.pendingItem;
				if (item != null)
				{
					// Live streams read their server status page through MetadataFetchTask. A URL
					// already recorded in lastBadHtml skips the fetch and shows the dialog with
					// empty info.
					if (item.type.isLiveStream())
					{
						// live stream: status page metadata
						if (this.isNewHtml(item.uri))
						{
							this.pendingItem = item;
							MetadataFetchTask.ResultListener listener = new Audio237726$16(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							// Kept so that cancelling the progress dialog or destroying the
							// activity can cancel it.
							this.infoTask = task;
							task.execute(new String[]{ item.uri });
						}
						else
						{
							// TrackInfo2.empty() makes setTrackInfo fill only the title and
							// description.
							this.showTrackInfoDialog(item, TrackInfo2.empty());
						}
					}
					else
					{
						this.pendingItem = item;
						// For files and assets, the listener fills the dialog from the tags read.
						TrackInfoListener listener = new Audio237726$17(this, item);
						// An asset inside a playlist folder is opened as folder/name. Example:
						// folder music and uri a.mp3 open music/a.mp3.
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							this.infoTask = task;
							try
							{
								String assetFileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									assetFileName = folder + "/" + assetFileName;
								}
								// openFd throws IOException when the asset is missing or stored
								// compressed, which leads to the catch below.
								AssetFileDescriptor afd = this.getAssets().openFd(assetFileName);
								task.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e1)
							{
								// On failure the fetch state is cleared and the toast is posted
								// through the handler.
								e1.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											Toast.makeText(Audio237726.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
							return;
						}
						else
						{
							// non-asset, MP3 metadata
							FileInfoTask task = new FileInfoTask(listener);
							this.infoTask = task;
							task.execute(new String[]{ item.uri });
							return;
						}
					}
				}
				else
				{
					// Without an item there is nothing to fetch, so only the failure toast is
					// shown.
					if (this.handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public final void run()
							{
								Toast.makeText(Audio237726.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
							}
						});
					}
					return;
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The info view is inflated with each dialog creation and kept in trackInfoView for
			// onPrepareDialog and onSaveInstanceState.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
				.a()
				.a(this.trackInfoView)
				.a(new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						// Closing by the button or by cancel clears showingTrackInfo, so
						// onSaveInstanceState stops saving the scroll position and onCreate no
						// longer restores the dialog contents.
						showingTrackInfo = false;
					}
				})
				.a(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.b();
				break;
			// Indeterminate progress dialog; cancelling it stops the running task and removes the
			// dialog, so the next showDialog builds a fresh one.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Does nothing once the task has finished and cleared infoTask.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The check marks follow the saved modes, read from preferences each time the menu is
		// prepared.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem mi = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Starts at off, so a mode outside the three cases still checks an item.
				int repeatMenuId = R.id.repeat_mode_off;
				switch (this.loadRepeatMode())
				{
					case OFF:
						repeatMenuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem mi = subMenu.findItem(repeatMenuId);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share action always shows in the toolbar; otherwise it is
		// removed from the menu.
		if (this.shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Refresh stays only for expandable playlists. A showRefreshMenu call made before this
		// menu existed left refreshPending set, and is replayed now that the item is known.
		if (this.actionRefreshNeeded)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending)
			{
				this.showRefreshMenu();
			}
		}
		else
		{
			// With no item, showRefreshMenu and hideRefreshMenu only update refreshPending.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// true marks the item as handled here; false passes it on to the base class.
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.share:
				// Share text: with a service track, the listening_to text around the now-playing
				// title (skipped when empty or equal to no_track), then the uri of a remote item
				// after a space; without one, the local current item is described; with nothing,
				// the fallback names the share category. Example: title T with remote uri u gives
				// listening_to(T) + space + u.
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
					{
						text = this.getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null)
				{
					// -1 means the playlist has no current track.
					int current = this.playlist.getCurrentIndex();
					if (current != -1)
					{
						text = describeTrack(this.playlist.getCurrentItem());
					}
				}
				if (text.length() == 0)
				{
					text = this.getString(R.string.listening_to, ThemeColors.getName(this, this.shareCategory));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				result = true;
				break;
			case R.id.stop:
				if (this.audioService != null)
				{
					// Commands go to the service as startService intents with its own stop action,
					// the same path the transport buttons use.
					Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				result = true;
				break;
			case R.id.refresh:
				// The list position is saved first, then a fresh expansion is requested; the
				// answer arrives as PLAYLIST_EXPANDED.
				this.savePlaybackPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			// Shuffle items leave result false, so the base class also receives them.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// Repeat items need a playlist; without one nothing changes and the base class
				// receives the item.
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		// The base class is asked only when nothing here handled the item.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// An invalid position yields an empty menu. Every entry's item id is the row position,
		// which onContextItemSelected uses to find the track again.
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);
			// Track info is offered only for a non-null item; the header then falls back to a
			// generic title.
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs a phone radio; isPhoneCapable also answers true when no
			// TelephonyManager is returned.
			if (this.ringtoneEnabled && this.isPhoneCapable())
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIF, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean result;
		// An item id of -1 is not a row, so the item goes straight to the base class.
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_RINGTONE: // ringtone
					if (this.ringtoneEnabled)
					{
						// Setting a sound needs two grants in order: write settings, then storage.
						// Without write settings the request is parked and onActivityResult
						// resumes it. Example: ringtone on row 3 without write settings parks the
						// pair (1, 3) and opens the settings screen; on return with the grant,
						// requestStoragePermission(1, 3) runs.
						if (this.canWriteSettings())
						{
							this.requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
						}
						else
						{
							this.requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
						}
					}
					// result is true even when the switch is off, so the base class never receives
					// these groups.
					result = true;
					break;
				case CONTEXT_MENU_GROUP_NOTIF: // notification
					if (this.notificationEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStoragePermission(CONTEXT_MENU_GROUP_NOTIF, itemId);
						}
						else
						{
							this.requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIF, itemId);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_ALARM: // alarm
					if (this.alarmEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStoragePermission(CONTEXT_MENU_GROUP_ALARM, itemId);
						}
						else
						{
							this.requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, itemId);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (this.shareEnabled)
					{
						Intent shareIntent;
						// Share text comes from describeTrack for the selected row; a missing
						// playlist or item is reported as a toast and no share activity starts.
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null)
							{
								String shareText = describeTrack(audioItem);
								if (shareText.length() == 0)
								{
									shareText = this.getString(R.string.listening_to, ThemeColors.getName(this, this.shareCategory));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO: // track info
					if (this.playlist != null)
					{
						// Stored before showDialog because onPrepareDialog reads the item from
						// pendingItem to start the fetch.
						AudioItem item2 = this.playlist.getItem(itemId);
						if (item2 != null)
						{
							item2.type.isLiveStream();
							this.pendingItem = item2;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_NOW: // download to cache and play now
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						// Live streams and items that are not downloadable are ignored.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// tells the cache service to download AND play
							if (this.audioCacheService != null)
							{
								// When the cache service is not bound, the same request goes by
								// intent with FROM_URI and AUTOPLAY extras; an AUTOPLAY broadcast
								// back later plays the row through AudioCacheServiceReceiver.
								this.audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent cacheAndPlayIntent = new Intent(this.getApplicationContext(), AudioCacheService.class);
								cacheAndPlayIntent.setAction("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD");
								cacheAndPlayIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								cacheAndPlayIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
								this.startService(cacheAndPlayIntent);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_TO_STORAGE: // download to cache queue
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// downloads and caches, does not play
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent cacheIntent = new Intent(this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.setAction("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD");
								cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
								this.startService(cacheIntent);
							}
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_DEQUEUE: // dequeue
					// Dequeueing needs a bound cache service; there is no intent path here.
					if (this.playlist != null && this.audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							// dequeues download
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_PLAY_NOW: // play now
					// Both play entries call playTrackAt with the row position.
					this.playTrackAt(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					result = true;
					break;
				case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING: // play from beginning
					this.playTrackAt(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					result = true;
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					if (this.audioService != null && this.playlist != null)
					{
						// Pause, stop and reset act on the service only when it plays this
						// playlist and the position is its current track.
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (this.audioService != null && this.playlist != null)
					{
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_RESET_POSITION:
					if (this.audioService != null && this.playlist != null)
					{
						// For the current track of this playlist the service seeks to 0 and the
						// cached position becomes 0; for any other row only the cached position is
						// reset, which needs the cache service. When something changed the list
						// redraws so the rows show the new position.
						boolean updatePlaylist;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null)
							{
								this.audioCacheService.putInt(this.playlist.getUri(itemId), 0);
							}
							updatePlaylist = true;
						}
						else if (this.audioCacheService != null)
						{
							this.audioCacheService.putInt(this.playlist.getUri(itemId), 0);
							updatePlaylist = true;
						}
						else
						{
							updatePlaylist = false;
						}
						if (updatePlaylist)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_DELETE: // delete
					// Deletion goes to the bound cache service or, without one, as a DELETE intent
					// carrying the uri.
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							// deletes file from cache
							if (this.audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							}
						}
					}
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings result is handled; resultCode is not read, and the grant is
		// checked again with canWriteSettings.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (this.canWriteSettings())
			{
				// user accepted; continue with the pending request
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1)
				{
					this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
				}
			}
			else
			{
				// user denied; cancel pending request
				this.pendingPermissionRequest = -1;
				this.pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context group (1, 2 or 3), which picks the sound type, and
		// pendingPermissionType holds the row. A denial or an empty result array, as an
		// interrupted request returns, sets nothing.
		switch (requestCode)
		{
			// ringtone
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			// notification
			case CONTEXT_MENU_GROUP_NOTIF:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			// alarm
			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including codes handed to the base class.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionType = -1;
	}

	/********************************
	 * user interface
	 ********************************/
	@Override
	public void onClick(View view)
	{
		// Dispatches on the view id through nested checks: play, pause, stop, prev, next, shuffle,
		// repeat. Play, pause and stop need a service reference; prev and next fall back to moving
		// the local playlist when the service is not playing this playlist.
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId != R.id.play)
			{
				if (viewId != R.id.pause)
				{
					if (viewId != R.id.stop)
					{
						if (viewId != R.id.prev)
						{
							if (viewId != R.id.next)
							{
								if (viewId != R.id.indicator_shuffle)
								{
									if (viewId == R.id.indicator_repeat)
									{
										// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
										// OFF, with a toast naming each new mode.
										Playlist.RepeatMode mode = loadRepeatMode();
										switch (mode)
										{
											case OFF:
												this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
												break;
										}
									}
								}
								else
								{
									// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast
									// for the new state.
									Playlist.ShuffleMode mode = loadShuffleMode();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL)
									{
										this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
									}
								}
							}
							else
							{
								if (this.isPlayingThisPlaylist())
								{
									Intent serviceIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
									this.startService(serviceIntent);
								}
								else if (this.playlist != null)
								{
									// Without the service playing it, next only advances the local
									// current index as a manual advance and redraws the rows;
									// nothing starts playing.
									this.playlist.advance(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (this.isPlayingThisPlaylist())
							{
								Intent serviceIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
								this.startService(serviceIntent);
							}
							else if (this.playlist != null)
							{
								// Likewise, previous only moves the local index back and redraws.
								this.playlist.previous();
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					else if (this.audioService != null)
					{
						Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(serviceIntent);
					}
				}
				else if (this.audioService != null)
				{
					Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
			}
			else if (this.audioService != null)
			{
				// Play hands the local playlist to the service and asks for its current index, or
				// 0 without a playlist. Example: current index 5 sends TRACK_INDEX 5.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
				this.startService(serviceIntent);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			this.playTrackAt(position);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/********************************
	 * helper methods
	 ********************************/
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the caller reports playing and the service holds this playlist;
		// otherwise play shows. Once both buttons are found, exactly one of them is visible.
		if (isPlaying && this.isPlayingThisPlaylist())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isPlaying == true)
			{
				this.playButton.setVisibility(ImageButton.GONE);
			}
			else
			{
				this.playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isPlaying == true)
			{
				this.pauseButton.setVisibility(ImageButton.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The screen title string, used as the analytics title.
		return this.getString(R.string.Audio237726_activity_title);
	}

	private void notifySomethingChanged()
	{
		// Redraws every row, so the rows can reflect a new playback state.
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, so a missing error extra shows nothing.
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// false without a service or a local playlist; otherwise Playlist.isSameAs decides against
		// the service's playlist.
		if (this.audioService != null && this.playlist != null)
		{
			return this.playlist.isSameAs(this.audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * A foregroundColor of -1 means the primary colour is taken from the toolbar theme. The
	 * secondary colour defaults to the primary one and becomes the theme accent when a toolbar
	 * theme resolves. Shuffle and repeat start in the secondary colour and switch to the primary
	 * one when active.
	 */
	private void applyThemeColors(int foregroundColor)
	{
		if (foregroundColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the toolbar theme attribute did not resolve, and the
			// primary colour keeps its previous value.
			if (themeResId != 0)
			{
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			this.primaryColor = foregroundColor;
		}
		this.secondaryColor = this.primaryColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
		}
		// Play, pause, previous, next, the title and both time texts use the primary colour;
		// shuffle and repeat get the secondary one here and are recoloured by their update
		// methods.
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}

	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// The local playlist takes the mode first and is reshuffled when shuffle turns on. The
		// service playlist also takes the mode, but is reshuffled only when there is no local
		// playlist or the two do not match.
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist == null || !servicePlaylist.matches(this.playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously; the stored enum name is what loadShuffleMode parses
				// back.
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// SHUFFLE only recolours and keeps the current drawable; every other mode also resets
			// the plain shuffle icon.
			switch (mode)
			{
				case SHUFFLE:
					indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
			// and differ in colour.
			switch (mode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Unlike shuffle, the service is told through its own setRepeatMode call, while the local
		// playlist field is set directly.
		if (this.audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Callers pass one click listener that switches on the which argument for the positive and
		// negative buttons, and a cancel listener that drops the pending request.
		new android.support.v7.app.c.a(this)
		.b(message)
		.a(listener)
		.b(listener)
		.a(cancelListener)
		.b()
		.show()
		;
	}

	private void expandPlaylist()
	{
		// Builds a playlist with the same id and the saved modes but without resource arrays,
		// parks it in the manager's static current playlist, and asks the manager to fill it from
		// the four arrays and save the result to the JSON file. The answer is PLAYLIST_EXPANDED or
		// an ERROR with status ERROR_EXPANDING, and the refresh state stays shown until the
		// receiver hides it.
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio237726_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio237726/playlist_719654_605300_237726";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio237726_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237726_track_files);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237726_track_titles);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237726_track_descriptions);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237726_track_types);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237726_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshMenu();
	}

	private void setTotalTimeText(String time)
	{
		// The view is looked up on first use and reused.
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(time);
		}
	}

	private void showRefreshMenu()
	{
		// With the menu item known the call is applied to it at once and nothing stays pending;
		// otherwise refreshPending remembers it for onCreateOptionsMenu.
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.g.b(this.refreshMenuItem);
			this.refreshPending = false;
		}
		else
		{
			this.refreshPending = true;
		}
	}

	private void playTrackAt(int position)
	{
		// Sets the local current index, then hands the whole playlist to the service with a play
		// intent for that row. Nothing is sent when the adapter has no item at the position or
		// there is no service reference. Example: playTrackAt(3) sets index 3 and sends
		// TRACK_INDEX 3.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
				this.startService(serviceIntent);
				// Dropped so refreshPlaybackUi rewrites the title from the service.
				this.titleView = null;
				// When not bound, the play intent itself is used to bind, so a lost binding is
				// restored.
				if (!this.serviceBound)
				{
					this.serviceBinding = true;
					this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		// The view is looked up on first use and reused.
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(time);
		}
	}

	private String soundTypeName(int type)
	{
		String result;
		// Display name of a RingtoneManager type for the toasts; any other type throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the title can still be saved and
		// restored.
		this.statusText = title;
		if (this.titleView == null)
		{
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(title);
		}
	}

	private void setAsSound(int position, int type)
	{
		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and for ringtones a phone radio; each failure is reported as a toast. The work is handed
		// to SetRingtoneService with the item, the playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
						setSoundIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
						setSoundIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setSoundIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(setSoundIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void hideRefreshMenu()
	{
		// refreshPending is cleared even without a menu item, so a later onCreateOptionsMenu does
		// not replay an old request.
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.g.a(this.refreshMenuItem);
		}
		this.refreshPending = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared navigation helper with the key material.
		return s_activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	private void refreshAdapter()
	{
		// The first call creates the adapter with this activity as click and context menu listener
		// and gives it the cache service; later calls only swap the playlist.
		if (this.recyclerView != null)
		{
			if (this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio237726)
				);
				// A cache loaded before the playlist shows in the new rows too.
				((PlaylistAdapter)this.recyclerView.getAdapter()).setCache(this.audioCacheService);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				}
			}
			// Scrolls back to the row savePlaybackPosition stored under listIndex, or 0 when none
			// was stored.
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int position = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(position);
				}
			}
			// With pendingRefresh set, the first track starts when the service is stopped, or
			// paused on a playlist that is not this one; either way the flag is consumed.
			if (this.pendingRefresh && this.playlist != null && this.audioService != null)
			{
				boolean newPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !newPlaylist))
				{
					this.playTrackAt(0);
				}
				this.pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// The preference defaults to the name of OFF. valueOf never returns null and throws
		// IllegalArgumentException for an unknown name, so the fallbacks to the playlist, the
		// service and OFF apply only when getSharedPreferences yields null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Same scheme as loadRepeatMode, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (playlistMode == null)
		{
			if (this.playlist != null)
			{
				playlistMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				playlistMode = this.audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private boolean canWriteSettings()
	{
		boolean result;
		// From API level M writing system settings is a separate special grant; before that the
		// manifest permission suffices, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	private void requestWriteSettingsPermission(int ringtone, int ringtoneType)
	{
		// Records the pending pair, then asks. The positive button opens the system write-settings
		// screen for this package with WRITE_SETTINGS_REQUEST_CODE, so onActivityResult continues
		// the chain; the negative button or a cancel drops the request.
		this.pendingPermissionRequest = ringtone;
		this.pendingPermissionType = ringtoneType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
						Audio237726.this.startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio237726.this.pendingPermissionRequest = -1;
						Audio237726.this.pendingPermissionType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				Audio237726.this.pendingPermissionRequest = -1;
				Audio237726.this.pendingPermissionType = -1;
			}
		});
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// true when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
		// TelephonyManager is returned.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void setContentView()
	{
		// The layout in which onCreate finds the recycler, the control buttons and the music
		// controls stub.
		this.setContentView(R.layout.audio_main);
	}

	private String describeTrack(AudioItem item)
	{
		// Builds the title, then artist, album and year in brackets joined by commas, then the uri
		// of a remote item after a space; without a title only the uri is used. The result is
		// always wrapped in listening_to. Example: title Song, artist A, no album, year 1999,
		// local file gives listening_to(Song (A, 1999)).
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					text = text + " (";
					if (haveArtist)
					{
						text = text + artist;
						if (haveAlbum)
						{
							text = text + ", " + album;
						}
						if (haveYear)
						{
							text = text + ", " + year;
						}
					}
					else if (haveAlbum)
					{
						text = text + album;
						if (haveYear)
						{
							text = text + ", " + year;
						}
					}
					else if (haveYear)
					{
						text = text + year;
					}
					text = text + ")";
				}
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	private boolean isNewHtml(String url)
	{
		// false for a null URL or for the URL recorded in lastBadHtml.
		return url != null && !url.equals(this.lastBadHtml);
	}

	// true if the cached copy of the given url exists on disk
	private boolean isCachedFilePresent(String url)
	{
		// The cache service's getString(url) is taken as the path of the cached file; without the
		// service or with an empty url the answer is false.
		return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getString(url)).exists();
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		// Compared by reference with TrackInfo2.empty(), so only that exact object counts as no
		// info. Otherwise the title gains the song title after a blank line, and the status text
		// has five lines: online or offline (status other than 0 counts as online), current and
		// unique listeners, peak, maximum and bitrate. Example: item Radio with song Tune gives
		// Radio, an empty line, then Tune.
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
			{
				this.trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast =
				(trackInfo.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + newline +
				this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
				this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
				this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
				this.getString(R.string.metadata_bitrate, trackInfo.bitrate)
			;
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied here, so those sections stay hidden in the dialog;
		// the description comes from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The dialog work is posted to the handler, so it runs on the UI thread whichever thread
		// calls this. It removes the progress dialog, fills the fields, resets the scroll to the
		// top and shows the info dialog, whose onPrepareDialog fills the view.
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio237726.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio237726.this.setTrackInfo(item, trackInfo);
					Audio237726.this.trackInfoScrollY = 0;
					Audio237726.this.showingTrackInfo = true;
					Audio237726.this.showDialog(DIALOG_TRACK_INFO);
					Audio237726.this.isNewHtml(item.uri);
				}
			});
		}
	}

	// hands the newly loaded playlist to the audio service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service playlist matches the local one, no index is remapped; if it differs and
		// is not isSameAs the new playlist, the method returns without handing anything over.
		// Otherwise the current index comes from the service playlist, or, when that index is -1
		// or points at another item than the one playing, from finding the playing item in the new
		// playlist, first by item and then by uri. Example: b.mp3 playing at index 2 of the old
		// copy but at 4 in the new one gives index 4.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up anew on every call. It is enabled only while the service plays
		// this playlist, and takes the duration as its maximum and the position as progress, both
		// in milliseconds, with -1 shown as 0:00.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null)
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1)
					{
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}
					// The progress loop is started only while the service is playing.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. Only user drags seek, and only while
				// this playlist is playing, though the time text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist reaches the manager through its static current-playlist slot, not in the
		// intent; the manager writes it to the JSON file.
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.action.SAVE", null, this, Audio237726_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237726_playlist.json");
		Audio237726_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void savePlaybackPosition()
	{
		// Writes to this activity's own preferences: listIndex, the first fully visible row or 0
		// when none, and with a playlist its playback state name and current index. refreshAdapter
		// reads listIndex back.
		if (this.layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (this.playlist != null)
					{
						editor.putString(
							"playerState",
							this.playlist.playbackState.name()
						);
						editor.putInt(
							"currentTrack",
							this.playlist.getCurrentIndex()
						);
					}
					editor.commit();
				}
			}
		}
	}

	/**********************************
	 * TASKS & BROADCAST RECEIVERS
	 **********************************/

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads on its background thread.
		 */
		Audio237726 activity;
		public CacheSyncTask(Audio237726 activity)
		{
			super();
			this.activity = activity;
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// For each row known to the cache: a downloaded entry keeps its flag only if caching
			// is enabled and its file exists, otherwise its boolean is set to false; with
			// auto-download on, QUEUED entries are queued again; a PLAYING or STREAMING entry that
			// is not this playlist's current item becomes STOPPED. The current item of this
			// playlist is then set to STREAMING, PLAYING or PAUSED from the service. Without an
			// audio service only the downloaded flags are checked. Each row checks isCancelled, so
			// the cancel from onStop ends the pass early.
			boolean didSomething;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean resumePendingDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem nowPlaying = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					didSomething = false;
					for (int i = 0; i < len && !this.isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(nowPlaying);
							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(url)))
								{
									activity.audioCacheService.putBoolean(url, false);
									didSomething = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								if (resumePendingDownloads && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
								{
									if (!isPlayingPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.putEntry(url, CacheItem.CacheState.STOPPED);
										didSomething = true;
									}
								}
							}
							if (isPlayingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.putEntry(url, CacheItem.CacheState.STREAMING);
										didSomething = true;
									}
									else
									{
										activity.audioCacheService.putEntry(url, CacheItem.CacheState.PLAYING);
										didSomething = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.putEntry(url, CacheItem.CacheState.PAUSED);
									didSomething = true;
								}
							}
						}
					}
				}
				else
				{
					int len = activity.playlist.size();
					didSomething = false;
					for (int i = 0; i < len && !this.isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.audioCacheService.contains(url)
								&& activity.audioCacheService.getItem(url).downloaded
								&& !(cacheEnabled && activity.isCachedFilePresent(url)))
							{
								activity.audioCacheService.putBoolean(url, false);
								didSomething = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				didSomething = false;
			}
			// Tells onPostExecute whether any entry changed and the list needs a redraw.
			return new Boolean(didSomething);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean didSomething = (Boolean)result;
			// A cancelled task leaves the list alone.
			if (!this.isCancelled())
			{
				if (didSomething && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService registered in
		 * onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist, so playback
			// of another playlist does not touch these controls.
			if (Audio237726.this.isPlayingThisPlaylist())
			{
				if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) // playback state changed
				{
					String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException for a missing state extra and
					// IllegalArgumentException for an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state)
					{
						// Preparing takes the title from the service, shows pause, stops the blink
						// and resets the bar and time to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped resets the bar and time, shows play and stops the blink; a title
						// other than no_track is cleared, while a null title is left as it is.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)Audio237726.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Audio237726.this.statusText != null && !Audio237726.this.statusText.equals(Audio237726.this.getString(R.string.no_track)))
							{
								Audio237726.this.setTrackTitle("");
							}
							break;
						// Playing refreshes the controls, which restarts the progress loop, and
						// stops the blink.
						case Playing:
							Audio237726.this.refreshPlaybackUi();
							Audio237726.this.updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows play and starts the blinking time text.
						case Paused:
							Audio237726.this.updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
							break;
					}
					// Rows are redrawn after every state change.
					Audio237726.this.notifySomethingChanged();
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) // position changed
				{
					if (seekBar != null)
					{
						// Position in milliseconds; a missing extra counts as 0.
						int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) // title changed
				{
					// A missing or empty text becomes no_track. A non-empty text arriving while
					// the service is stopped is blanked, unless the title currently reads no_track
					// or is null.
					String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
					else
					{
						text = Audio237726.this.getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
				{
					// do nothing
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		} // end of onReceive
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean shouldResume;
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: true when the service has no
				// playlist or holds the current local one. The loaded playlist takes the saved
				// modes, is synced to the service, shown and saved back, and when shouldResume it
				// is also set on the service directly.
				shouldResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio237726_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (shouldResume)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// A paused service restarts the blinking time text for the new
							// playlist.
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved file could not be used, so the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, but without saving or redrawing the controls here;
				// the refresh state is hidden even when no playlist came back.
				shouldResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio237726_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (shouldResume)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshMenu();
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null)
				{
					// Only ERROR_EXPANDING needs work, ending the refresh state; valueOf throws
					// for an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
			{
				// The loaded entries are brought in line with the files and the player.
				cacheSyncTask = new CacheSyncTask(Audio237726.this);
				// A new task replaces the one held in the field, which onStop cancels.
				cacheSyncTask.execute();
			}
			else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
			{
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			}
			else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
			{
				// Downloaded to be played: it plays from the cache.
				playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}
			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}
		}
	}

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio237726 activity)
	{
		// Empty strings, not null; onPrepareDialog treats both alike, hiding the sections and
		// showing the no-title text.
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio237726 activity)
	{
		// updateTrackInfoView and onPrepareDialog scroll to this value.
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio237726 activity)
	{
		// Does nothing before onCreateDialog has inflated the view; the layout must contain
		// R.id.scrollview, since that lookup has no null check.
		if (activity.trackInfoView != null)
		{
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
