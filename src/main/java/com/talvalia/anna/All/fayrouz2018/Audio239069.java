/*
 * Shows a list of audio tracks as a playlist screen and drives playback through a bound
 * AudioService. The screen has a control bar with play, pause, previous, next, shuffle and repeat
 * buttons, a seek bar and a title line. The playlist is either built here from resource arrays or,
 * when those arrays make it expandable, loaded, expanded and saved as a JSON file by
 * Audio239069_PlaylistManager, which reports back through broadcasts to PlaylistManagerReceiver.
 * onStart binds the playback service (and, for the podcast player type, AudioCacheService) and
 * registers the receivers, and onStop saves, unbinds and unregisters, so service calls are only
 * meaningful between the two. Playback state reaches the views through AudioServiceReceiver
 * broadcasts and the once-a-second seekBarUpdater, while the per-track context menu sets sounds,
 * shares, shows a track info dialog and manages cache entries.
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
import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity to display a list of audio files.
 * 
 */
public class Audio239069 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/** Context menu groups. */
	private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each value is used as a menu group id while the item id carries the track position, and
	 * onContextItemSelected switches on the group. onCreateContextMenu adds only the ringtone,
	 * notification, alarm, share and track info groups; the queue, cache and playback groups are
	 * handled when they arrive but are not added by that method.
	 */
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_ADD_TO_QUEUE = 11;
	private static final int AUDIO_CONTEXT_MENU_ADD_TO_QUEUE_NO_PLAY = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOADS = 13;
	private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
	private static final int AUDIO_CONTEXT_MENU_RESUME_PLAY_FROM = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_RESET_PLAY_FROM = 18;
	private static final int AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

	/** Dialog ids. */
	private static final int AUDIO_TRACK_INFO_DIALOG = 2;
	/**
	 * The managed dialog cycle runs in this order: showDialog(AUDIO_PROGRESS_DIALOG) makes
	 * onPrepareDialog start a metadata task, and the result path calls showTrackInfo, which
	 * removes this dialog and shows AUDIO_TRACK_INFO_DIALOG.
	 */
	private static final int AUDIO_PROGRESS_DIALOG = 3;

	/** Permission request codes. */
	private static final int AUDIO_RINGTONE_PERMISSION = 1;
	/**
	 * The ringtone, notification and alarm codes are passed as the requestCode of
	 * requestPermissions and stored in pendingRingtoneType, so onRequestPermissionsResult and
	 * setSoundWithPermission can map them back to a RingtoneManager type.
	 */
	private static final int AUDIO_NOTIFICATION_PERMISSION = 2;
	private static final int AUDIO_ALARM_PERMISSION = 3;
	/**
	 * Request code for startActivityForResult on the system write-settings screen; it is in a
	 * separate id space from the storage permission codes above.
	 */
	private static final int AUDIO_WRITE_SETTINGS_PERMISSION = 50;

	/** Maximum age of a saved playlist before it is reloaded. */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set in onCreate and used without null checks by playTrackAt, the receivers and the context
	 * menu, so those paths rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** The bound audio playback service. */
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
	 * bindRequested keeps onStart and playTrackAt from issuing a second bindService while one is
	 * pending, and onStop clears it together with serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Bound only when the player type is PODCAST, so it stays null for other player types, and the
	 * cache menu actions then send intents to AudioCacheService instead of calling it.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/** The display name of the currently playing track or station. */
	private String statusText;
	/**
	 * Re-read from PodcastPreferences in each onStart; only PODCAST binds the cache service and
	 * registers the cache receiver.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * -1 means not chosen yet; onCreate replaces it with ThemeColors.getDefault, and the share
	 * actions pass it to ThemeColors.getName when they have no other text.
	 */
	int themeResId = -1;
	
	/** Pending permission request and the track it applies to. */
	private int pendingRingtoneType = -1;
	/**
	 * Together with pendingRingtoneType, holds a set-sound request while a permission dialog or
	 * the write-settings screen is open. -1 in either field means nothing is pending, and the
	 * dialog listeners, onActivityResult and onRequestPermissionsResult reset both on every
	 * outcome.
	 */
	private int pendingTrackIndex = -1;
	
	/** The current playlist. */
	private Playlist playlist;
	private Cache cachePending;
	/**
	 * When true, onServiceConnected or bindPlaylist starts track 0 once both the playlist and the
	 * service exist, then clears it.
	 */
	private boolean pendingTrackRestore;
	/**
	 * The running cache reconciliation, kept so onStop can cancel it.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * True when the track arrays need expanding by the playlist manager; saved across recreation
	 * and used by onRestart to reload or expand and by onStop to save.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	
	/**
	 * The views are looked up on first use and cached; onStop nulls trackTitleView and seekBar so
	 * they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	private int toolbarColor;
	
	/**
	 * Starting values, replaced by applyControlColors from onCreate and again from
	 * onToolbarSwatchReady. Active icons and texts take activeColor, while idle shuffle and repeat
	 * icons take inactiveColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/** Context menu options. */
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Decide which entries onCreateContextMenu adds; onContextItemSelected checks the same flag
	 * again before acting.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/** Option menu items. */
	private boolean shareOptionEnabled = true;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
	 * action is not needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshAction call made before the menu item existed; onCreateOptionsMenu
	 * replays it, and the value survives recreation through the saved state.
	 */
	private boolean progressActionPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set whenever the playlist is
	 * expandable.
	 */
	private boolean refreshActionNeeded;

	/**
	 * Saved info about the track whose info is being fetched, for when the
	 * metadata task is running.
	 */
	AudioItem pendingTrackInfoItem;
	
	/** Handles for showing track info. */
	boolean showingTrackInfo;
	/**
	 * Inflated again each time AUDIO_TRACK_INFO_DIALOG is created; onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	View trackInfoView;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and it is cleared by showTrackInfo.
	 */
	Loadable trackInfoTask;
	int trackInfoScrollY;
	/**
	 * A stream uri for which isNewHtml returns false, so onPrepareDialog shows empty info for that
	 * stream instead of fetching. It is restored in onCreate and saved in onSaveInstanceState
	 * under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * These texts are filled by fillTrackInfo and saved across recreation. An empty or null value
	 * makes onPrepareDialog hide that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Shared handler for all delayed processing. */
	private final Handler handler = new Handler();

	/** Blinks the current time while playback is paused. */
	private boolean blinkOn = false;
	
	private int displayRotation = -1;
	

	/**
	 * Services connection listener. When the service connects, initialize the
	 * playlist if needed. Otherwise, sync the user interface.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service object out of the binder's serviceReference, so later calls go
			// straight to the service instead of through intents; the cast requires the binder to
			// be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Needs audioService set; it syncs the seek bar, the times and the play/pause buttons
			// with whatever the service is already doing.
			updateSeekBar();
			
			// A service that was already paused when this activity attached makes the current time
			// blink at once.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}
			
			// A non-empty service list that isSameAs the local one replaces the local list, so
			// both share the current index and state. An empty or absent service list receives the
			// local one instead. A different non-empty service list is left untouched, so playback
			// started from another list keeps going. In both handover paths autoplay is turned off
			// and startIndex is reset to 0.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
			    if (servicePlaylist != null && servicePlaylist.size() != 0) {
		            if (playlist.isSameAs(servicePlaylist)) {
		            	playlist = servicePlaylist;
				    	audioService.startIndex = 0;
				    	audioService.setAutoPlay(false);
	            	
		            	// if the list is already populated, refresh the list
				    	PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					    if (playlistAdapter != null) {
					    	playlistAdapter.setPlaylist(servicePlaylist);
					    }
		            }
			    } else {
		            // load a new one
			    	audioService.setPlaylist(playlist);
			    	audioService.startIndex = 0;
			    	audioService.setAutoPlay(false);
	            }
		            
			    // A pending restore starts track 0 only after the playlists are reconciled above,
			    // so playTrackAt hands the service the right list.
			    if (pendingTrackRestore) {
		            playTrackAt(0);
			    	pendingTrackRestore = false;
			    }
			}
			
			// Redraws the shuffle and repeat icons from the modes read by getShuffleMode and
			// getRepeatMode.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag drops; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/** Audio cache connection listener. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Loading of the cache index from Audio239069_cache.dat is queued as soon as the
			// service is bound. AudioCacheServiceReceiver starts CacheStatusTask when a LOADED
			// broadcast arrives.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.queueLoad("Audio239069_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cachePending = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, and blinkOn records which of
	 * the two comes next. Nothing happens before the time view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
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

	/** Updates the seek bar once a second while playing. */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			// Runs on the main thread through seekBar.postDelayed and posts itself again after
			// 1000 ms only while the service reports playing, so pausing or stopping ends the loop
			// without an explicit removal.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, and the time then reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// This check comes last, so the final tick after playback stops still shows
					// the last position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio239069.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/** Returns the share text for a track. */
	private String describeTrack(AudioItem item) {
		// Builds the title followed by whichever of artist, album and year are non-empty in
		// parentheses, adds the uri for remote items, and wraps the result in listening_to. For
		// example, title "Blue" with no artist, album "X" and an empty year gives "Blue (X)".
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// The parentheses appear only when at least one detail exists; an item with only a
				// title yields just the title.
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
				
				// Remote items append their uri after a space so the share text carries the
				// address; local items add nothing.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// Without a title, the uri alone is used, or an empty text when the uri is null or
				// empty too.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		// A null item or empty text still goes through listening_to with an empty argument.
		return getString(R.string.listening_to, text);
	}

	/** Sets a sound once the storage permission has been granted. */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		// The request is recorded first, because the dialog listeners and
		// onRequestPermissionsResult receive only the request code and need the track index from
		// these fields.
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		
		// WRITE_EXTERNAL_STORAGE must be granted before the set-sound service starts; when it is
		// already granted, the switch below runs at once.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") 
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog comes first. Only
			// BUTTON_POSITIVE goes on to request the permission with the pending code, and any
			// other button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio239069.this, 
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 
									pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult with this requestCode, which
				// still reads the pending track index.
				ActivityCompat.requestPermissions(this, 
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Maps the request code to its RingtoneManager type; an unknown code sets nothing but
			// still clears the pending request below.
			switch (requestCode) {
			case AUDIO_RINGTONE_PERMISSION:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case AUDIO_NOTIFICATION_PERMISSION:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case AUDIO_ALARM_PERMISSION:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after the sound was set, so a later permission result cannot repeat it.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Asks the playlist manager to load the saved playlist. */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Starts Audio239069_PlaylistManager with the LOAD action and the JSON file name, and the
		// outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0
		// while track info is showing or requested, and otherwise PLAYLIST_MAX_AGE_MILLISECS,
		// which is 86400000 ms or 24 hours.
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.action.LOAD", 
				null, this, Audio239069_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", 
				"Audio239069_playlist.json");
		// onRestart passes the full PLAYLIST_MAX_AGE_MILLISECS when the manager's status is SAVED.
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillisecs);
		startService(intent);
	}

	/** Fills in the track info dialog fields. */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// Compared by reference, so only the shared empty() instance counts as "no info". Any
		// other TrackInfo2 fills the stream fields.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			// Uses the platform line separator between the title and the stream text.
			String newline = System.getProperty("line.separator");
			// A non-empty song title from the stream goes under the item title after a blank line,
			// for example "Radio One", two newlines, then the song title.
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// Lists, one per line, online or offline (a nonzero status means online), current with
			// unique listeners, peak listeners, max listeners and bitrate, each from its format
			// string.
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.status != 0 
							? getString(R.string.metadata_status_online) 
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, 
							Integer.valueOf(trackInfo.currentListeners), 
							Integer.valueOf(trackInfo.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, 
							Integer.valueOf(trackInfo.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, 
							Integer.valueOf(trackInfo.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, 
							Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections. The
		// description comes from the playlist item, not from the fetched info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Shows the track info dialog on the UI thread. */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// Cleared at once on the calling thread, so an onSaveInstanceState that runs before the
		// posted work no longer saves the item as pending.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			// The dialog work is posted to the handler, which was created with the activity, so it
			// runs on the main thread whatever thread calls showTrackInfo. The progress dialog is
			// removed before the info dialog is shown.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(AUDIO_PROGRESS_DIALOG);
					fillTrackInfo(item, trackInfo);
					// A new result starts at the top of the description; onPrepareDialog scrolls
					// to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable with activeColor, while SEQUENTIAL and any other
	 * mode reset the drawable and use inactiveColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, redraws the icon, stores the
	 * mode name under PLAYLIST_MODE and shows the message when there is one.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		// The service's list is shuffled on its own only when it does not match the local one,
		// which was shuffled above; with no local playlist it is always shuffled.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE 
					&& (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		// Stored in the shared "AudioActivity" preferences file that getShuffleMode reads, and
		// commit writes it synchronously before the toast.
		SharedPreferences preferences = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain drawable in
	 * activeColor, and OFF or any other value uses the plain drawable in inactiveColor.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service takes the mode through setRepeatMode, and the local playlist takes it through
	 * its field, so both stay in step before the preference is stored.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds the dialog from the message and listeners and shows it. The same click listener is
	 * passed to two builder calls, and the listeners branch on which, treating only
	 * BUTTON_POSITIVE as consent.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this)
			.b(message)
			.a(clickListener)
			.b(clickListener)
			.a(cancelListener)
			.b()
			.show();
	}

	/** Shows the pause button while playing and the play button otherwise. */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing and holds this activity's playlist, so
		// playback of another list leaves the play button visible. Exactly one of the two buttons
		// is visible when both are found.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the cached file for the given uri exists. */
	private boolean isCached(String uri) {
		// The string the cache service stores for the uri is used as a file path. The result is
		// false without a bound cache or with a null or empty uri.
		return cacheService != null && uri != null && uri.length() > 0 
				&& new File(cacheService.getString(uri)).exists();
	}

	/**
	 * True for any non-null url except lastBadHtml, so a stream recorded there is not fetched
	 * again.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when canWriteSettings is false. A positive click opens the MANAGE_WRITE_SETTINGS screen
	 * for this package, and onActivityResult resumes with setSoundWithPermission once the right
	 * has been granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package uri limits the settings screen to this app's own entry.
					intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
					startActivityForResult(intent, AUDIO_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/** Hands a newly loaded playlist to the service, keeping the current track. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list no longer matches the local one but isSameAs the new
				// one, the new list takes over the service's current track so playback continues
				// on it. A service list unrelated to the new one makes the method return without
				// handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// The service list's own index counts only if its item equals the service's
					// current item; otherwise the current item is looked up in the new list, first
					// with indexOf and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), 
							audioService.getCurrentItem())) {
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
					
					// An index of -1, or one outside the new list, leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, including the
				// matching case.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created on first use and reused; null or empty messages are dropped.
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

	/** Applies the control colors; -1 takes the color from the toolbar theme. */
	private void applyControlColors(int color) {
		// -1 takes the text color of the toolbar theme when one is set, and leaves activeColor
		// unchanged when there is none.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = color;
		}
	    
		// inactiveColor starts equal to activeColor and becomes the theme's secondary text color
		// derived from it when a toolbar theme exists.
		inactiveColor = activeColor;
		
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
	        inactiveColor = ThemeUtils.getSecondaryTextColor(
	        		ThemeUtils.getThemedContext(this, theme), activeColor);
		}
		
	    TextView textView;
	    // Transport icons and both time texts get activeColor here, while shuffle and repeat get
	    // inactiveColor until updateShuffleIcon or updateRepeatIcon recolors them by mode.
	    ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
	    imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
	    textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
	    textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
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
		
	    textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/** Starts the service that sets a track as ringtone, notification or alarm sound. */
	private void startSetSoundService(int trackIndex, int soundType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and a ringtone has a telephony device. Each failure shows
		// a long toast instead of starting SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				
				if (item != null) {
					// getSoundTypeName only receives the three RingtoneManager types here, because
					// every caller passes one of them, so it does not throw.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the sound type as
						// extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", 
								soundType);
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
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found on first use and kept until the activity goes away.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/** Starts playing the track at the given index. */
	private void playTrackAt(int index) {
		// The index is set on the local list first, so the service, which receives this same
		// playlist object below, starts from it.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// Playback starts only when the adapter has an item at index and the service is bound;
		// otherwise only the local current index changed.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null 
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// startService delivers the play action with the track index and keeps the service
			// running after the activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Nulling the title view makes the next updateSeekBar refill the title from the
			// service's now-playing text.
			trackTitleView = null;
			// Before the first connection the same play intent binds the service, and
			// onServiceConnected then syncs the views.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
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

	/** Returns the event name for analytics. */
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * statusText keeps the text even without a view, so onSaveInstanceState can restore it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Asks the playlist manager to expand the playlist. */
	private void expandPlaylist() {
		// The EXPAND intent carries only resource ids and the file name; the playlist itself
		// travels through the manager's static slot set below.
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio239069_PlaylistManager.class);
		
		// A new playlist with this list's id, current modes and owner class is placed in the
		// manager's static slot before the service is started.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio239069/playlist_719654_605300_239069";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio239069_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio239069_track_files);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio239069_track_titles);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio239069_track_descriptions);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio239069_track_types);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", 
				"Audio239069_playlist.json");
		// Asks the manager to save the expanded list to the JSON file, so the next LOAD can use
		// it.
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The refresh progress stays until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING
		// status or onStop calls hideRefreshAction.
		showRefreshAction();
	}

	/** Shows the current playlist in the list. */
	private void bindPlaylist() {
		// The first call creates the adapter with the row layout; later calls only swap its
		// playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
						R.layout.audio_list_row_audio239069));
				// The rows show the cache entries' states, also when the cache loaded before the playlist.
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			// Scrolls to the position that saveListState stored in this activity's own
			// preferences, defaulting to the top.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// A pending restore starts track 0 when the service is stopped, or when it is paused
			// on another list; playing anything, or being paused on this list, leaves it alone.
			// The flag is cleared either way.
			if (pendingTrackRestore && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrackAt(0);
				}
				pendingTrackRestore = false;
			}
		}
	}

	private RepeatMode getRepeatMode() {
		// Reads the name stored by setRepeatMode, defaulting to OFF. Enum.valueOf returns a
		// constant or throws, so the fallback to the playlist, then the service, then OFF runs
		// only when no preferences object comes back, and a stored name matching no constant
		// throws IllegalArgumentException.
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

	private ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", 
					ShuffleMode.SEQUENTIAL.name()));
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

	/** Saves the list position and player state. */
	private void saveListState() {
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
		// example with an empty list, so 0 is stored instead.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// playerState and currentTrack are written only when a playlist exists, while
					// listIndex is always written; bindPlaylist reads listIndex back.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Returns true if the service is playing this activity's playlist. */
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds a list that isSameAs this one, in any playback state;
		// callers check isPlaying separately.
		return audioService != null && playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23 on; below that the check is skipped and true
	 * returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Leaves the time visible whichever blink phase it was in; nothing happens until the time view
	 * has been found.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony, so only PHONE_TYPE_NONE disables ringtones.
	 * The result hides the ringtone menu entry and refuses ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null 
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, it is passed to the call at once and the pending flag cleared;
	 * otherwise the flag records the request so onCreateOptionsMenu calls this again once the item
	 * exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			progressActionPending = false;
		} else {
			progressActionPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
	 * not replay a finished refresh.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		progressActionPending = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Syncs the seek bar and time views with the service. */
	private void updateSeekBar() {
		// Looked up on every call, because onStop nulls seekBar and the view must be found again
		// after a restart.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this activity's playlist; otherwise
			// it is disabled, and the listener and buttons are left as they were.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refilled only when the view field is null, which happens after
					// playTrackAt or onStop cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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
					
					// The update loop starts only while playing; a paused or stopped service shows
					// a fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is set on each call. It seeks the service only for user moves
				// while this list is the service's, and updates the time text for any user move.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				
				// The buttons follow the service state, and updatePlayPauseButtons checks again
				// that this list is the one playing.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/** Asks the playlist manager to save the playlist. */
	private void savePlaylist() {
		// Hands the current list to the manager's static slot and starts the SAVE action; the
		// PLAYLIST_SAVED broadcast that follows changes nothing here.
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.action.SAVE", 
				null, this, Audio239069_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", 
				"Audio239069_playlist.json");
		Audio239069_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * A listener to play the appropriate track when the user clicks on an item
	 * in the playlist.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
            playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Item ids carry the track position and group ids the action, so onContextItemSelected
		// needs no other state to find the track. An invalid position or a missing playlist leaves
		// the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {	
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, 
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone setting is offered only on devices with telephony, matching the refusal in
			// startSetSoundService.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, Menu.NONE, 
						R.string.audio_context_menu_ringtone);
			}
				
			if (notificationMenuEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, 
						Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, 
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_SHARE, position, Menu.NONE, 
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the track position set in onCreateContextMenu, and -1 sends the item to
		// the superclass.
		int menuItemIndex = menuItem.getItemId();

		if (menuItemIndex != -1) {
			// these numbers match AUDIO_CONTEXT_MENU_RINGTONE, etc.
			switch (menuItem.getGroupId()) {
	        case AUDIO_CONTEXT_MENU_RINGTONE:
	            if (ringtoneMenuEnabled) {
	            	// Two permission steps run in order: the write-settings right, through
	            	// requestWriteSettingsPermission and onActivityResult, and then storage,
	            	// through setSoundWithPermission. Both carry the menu position as the track
	            	// index.
	            	if (canWriteSettings()) {
        	            setSoundWithPermission(AUDIO_RINGTONE_PERMISSION, menuItemIndex);
	            	} else {
	                    requestWriteSettingsPermission(AUDIO_RINGTONE_PERMISSION, menuItemIndex);
	            	}
	            }
	            break;
	        case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
	            if (notificationMenuEnabled) {
	               	if (canWriteSettings()) {
        	            setSoundWithPermission(AUDIO_NOTIFICATION_PERMISSION, menuItemIndex);
	            	} else {
	                    requestWriteSettingsPermission(AUDIO_NOTIFICATION_PERMISSION, menuItemIndex);
	            	}
	            }
	            break;
	        case AUDIO_CONTEXT_MENU_ALARM_SOUND:
	            if (alarmMenuEnabled) {
	            	if (canWriteSettings()) {
        	            setSoundWithPermission(AUDIO_ALARM_PERMISSION, menuItemIndex);
	            	} else {
	                    requestWriteSettingsPermission(AUDIO_ALARM_PERMISSION, menuItemIndex);
	            	}
	            }
	            break;
            case AUDIO_CONTEXT_MENU_SHARE:
	            if (shareMenuEnabled) {
	    			// shareIntent stays null on any failure, so nothing is launched after the
	    			// error toast.
	    			Intent shareIntent = null;
	    			String shareText = "";
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(menuItemIndex);
						if (playlistItem != null) {
							shareText = describeTrack(playlistItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, 
										ThemeColors.getName(Audio239069.this, themeResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
	            }
				break;
	        case AUDIO_CONTEXT_MENU_TRACK_INFO:
	            if (playlist != null) {
	                // Only the item is recorded here; showDialog makes onPrepareDialog start the
	                // metadata task for it.
	                AudioItem seekItem = playlist.getItem(menuItemIndex);
	                if (seekItem != null) {
	                	seekItem.type.isLiveStream();
	                    pendingTrackInfoItem = seekItem;
	                    showDialog(AUDIO_PROGRESS_DIALOG);
	                }
	            }
	            break;
	        case AUDIO_CONTEXT_MENU_ADD_TO_QUEUE:
	            if (playlist == null) {
	                break;
	            }
				
	            AudioItem queueItem = playlist.getItem(menuItemIndex);
	            // Live streams and items that are not downloadable are skipped. With a bound cache
	            // the download is requested directly, with true as the last argument here and
	            // false in the no-play case below, matching the AUTOPLAY extra of the intent path
	            // used without a cache.
	            if (queueItem != null && queueItem.isDownloadable()) {
	            	if (!queueItem.type.isLiveStream()) {
		                if (cacheService != null) {
		                	cacheService.download(queueItem.uri, false, true);
		            	} else {
			                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
			                        null, 
			                        getApplicationContext(), 
			                        AudioCacheService.class);
			                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", 
			                		queueItem.uri);
			                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
			                startService(intent);
		            	}
						
						getEventName();
						getActivityTitleForAnalytics();
	            	}
	            }
        	    break;
	        case AUDIO_CONTEXT_MENU_ADD_TO_QUEUE_NO_PLAY:
	            if (playlist == null) {
	                break;
	            }
				
	            AudioItem queueNoPlayItem = playlist.getItem(menuItemIndex);
	            if (queueNoPlayItem != null && queueNoPlayItem.isDownloadable()) {
	            	if (!queueNoPlayItem.type.isLiveStream()) {
		                if (cacheService != null) {
		                	cacheService.download(queueNoPlayItem.uri, false, false);
		            	} else {
			                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
			                        null, 
			                        getApplicationContext(), 
			                        AudioCacheService.class);
			                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", 
			                		queueNoPlayItem.uri);
			                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
			                startService(intent);
		            	}
	            	}
	            }
				break;
	        case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOADS:
	            if (playlist == null) {
	                break;
	            }
				
	            // Cancelling needs a bound cache; without one nothing happens.
	            if (cacheService != null) {
		            AudioItem cancelItem = playlist.getItem(menuItemIndex);
		            if (cancelItem != null) {
			            cacheService.cancelDownload(cancelItem.uri);
		            }
	            }
				break;
	        case AUDIO_CONTEXT_MENU_PLAY:
	            playTrackAt(menuItemIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
	        case AUDIO_CONTEXT_MENU_RESUME_PLAY_FROM:
	            playTrackAt(menuItemIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
	        	break;
	        case AUDIO_CONTEXT_MENU_PAUSE:
	        	if (audioService != null && playlist != null) {
	                // Pauses only when the chosen row is the current track of the service's list;
	                // other rows are ignored.
	                boolean isCurrentTrack = playlist.isSameAs(
	                		audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
	                if (isCurrentTrack) {
		            	audioService.startIndex = 0;
		            	audioService.setAutoPlay(false);

		            	Intent pauseIntent = new Intent(audioService.getPauseAction(), 
		            			null, this, audioService.getClass());
	            	    startService(pauseIntent);
	                }
	        	}
        	    break;
	        case AUDIO_CONTEXT_MENU_STOP:
	        	if (audioService != null && playlist != null) {
	                boolean isCurrentTrack = playlist.isSameAs(
	                		audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
	                if (isCurrentTrack) {
		            	audioService.startIndex = 0;
		            	audioService.setAutoPlay(false);

		            	Intent stopIntent = new Intent(audioService.getStopAction(), 
		            			null, this, audioService.getClass());
	            	    startService(stopIntent);
	                }
	        	}
        	    break;
	        case AUDIO_CONTEXT_MENU_RESET_PLAY_FROM:
	        	if (audioService != null && playlist != null) {
	               	boolean isCurrentTrack = playlist.isSameAs(
	                		audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
	
	                // Sets the stored play position for the track's uri to 0 through the cache;
	                // for the current track the service also seeks to 0. Without a cache only the
	                // current track can be reset, and the rows are redrawn only when a reset
	                // happened.
	                boolean wasReset = false;
	               	if (isCurrentTrack) {
		            	audioService.startIndex = 0;
		            	audioService.setAutoPlay(false);
		            	audioService.seekTo(0);
		            	if (cacheService != null) {
		            		cacheService.putInt(playlist.getUri(menuItemIndex), 0);
		            	}
		            	wasReset = true;
	               	} else if (cacheService != null) {
	               		cacheService.putInt(playlist.getUri(menuItemIndex), 0);
	               		wasReset = true;
	               	}

	               	if (wasReset) {
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
	               	}
	        	}
	            break;
	        case AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE:
	        	if (playlist != null) {
	                AudioItem deleteItem = playlist.getItem(menuItemIndex);
	                if (deleteItem != null) {
		                if (cacheService != null) {
			                // With a bound cache the file is deleted directly; otherwise a DELETE
			                // intent with the uri starts the cache service.
			                cacheService.deleteFile(deleteItem.uri);
				        } else {
			                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
			                        null, 
			                        getApplicationContext(), 
			                        AudioCacheService.class);
			                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", 
			                		deleteItem.uri);
					        startService(intent);
				        }
	                }
	        	}
	        	break;
	        default:
	            return super.onContextItemSelected(menuItem);
			}

			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio239069_activity_title);
		
		// The music controls are inflated from a stub; a null inflate result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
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
		
		// The layout must contain the recycler view, since it is used without a null check; rows
		// have a fixed size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeResId == -1) {
			themeResId = ThemeColors.getDefault(this);
		}
		
		boolean trackInfoRequested;
		// Restores the track info dialog texts, the title and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as requested when a lookup was pending or the dialog was showing.
			trackInfoRequested = pendingTrackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}
		
		pendingTrackRestore = false;
		
		// While the manager is already loading, no second load starts and its broadcast will
		// deliver the list. Otherwise an expandable list is loaded from the JSON file and a plain
		// one is built here from the four resource arrays.
		if (!Audio239069_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239069_track_types, 
					R.array.Audio239069_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// The max age becomes 0 while track info is showing or requested, and
				// PLAYLIST_MAX_AGE_MILLISECS otherwise.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// A plain list is complete from resources, so it is bound at once without the
				// manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio239069/playlist_719654_605300_239069";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, 
						R.array.Audio239069_track_files,
						R.array.Audio239069_track_titles,
						R.array.Audio239069_track_descriptions,
						R.array.Audio239069_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				bindPlaylist();
			}
		} else {
			// Without saved state the expandable flags are recomputed; with saved state the
			// restored values are kept.
			if (savedInstanceState == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio239069_track_types, R.array.Audio239069_track_files);
			}
			if (Audio239069_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Colors come from the toolbar theme until onToolbarSwatchReady supplies a foreground
		// color.
		applyControlColors(-1);
	}
	
	/** Returns the human readable name of the activity for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio239069_activity_title);
	}

	/** Returns the type of activity for analytics. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Returns the list of possible parent activities. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Returns true if this is a detail activity. */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Returns true if the parent activity is reachable. */
	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	/** Returns true if the toolbar should be shown. */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with the right now granted, the storage step
		// follows for the pending request; otherwise the request is dropped.
		if (requestCode == AUDIO_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// continue with the storage permission check
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
				
			} else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/* Listener for the media controller buttons. */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Hands the local list to the service and plays its current index, or 0 without a
			// playlist, with player type 0; nothing happens before the service is bound.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
				    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", 
				    		playlist != null ? playlist.getCurrentIndex() : 0);
				    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			        startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}

				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
				    startService(pauseIntent);
				}
	        	break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
				    startService(stopIntent);
				}
	        	break;

			case R.id.prev:
				// While the service holds this list, it rewinds; otherwise only the local current
				// index moves back and the rows are redrawn, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent backIntent = new Intent(audioService.getRewindAction(), 
							null, this, audioService.getClass());
					startService(backIntent);
				} else if (playlist != null) {
					// we only move the position if the track is not already playing
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.next:
				// Same pattern as prev: the service skips, or the local list advances with MANUAL
				// as the reason.
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), 
							null, this, audioService.getClass());
				    startService(nextIntent);
				} else if (playlist != null) {
					// we only move the position if the track is not already playing
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast for
				// the new mode.
				ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case AUDIO_TRACK_INFO_DIALOG:
			// A new view is inflated each time the dialog is created and kept in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState can reach it.
			trackInfoView = LayoutInflater
					.from(this).inflate(R.layout.audio_track_info, null);
					
			dialog = new android.support.v7.app.c.a(this)
				.a()
				.a(trackInfoView)
				.a(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any button or a cancel ends showingTrackInfo, so onPrepareDialog stops
						// filling the view and the saved state no longer marks the dialog as
						// shown.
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

		case AUDIO_PROGRESS_DIALOG:
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    dialog = progressDialog;
		    progressDialog.setMessage(
		    		getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    // A cancel with a running task stops it and removes the dialog, so the next showDialog
		    // creates it afresh.
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    	trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(AUDIO_PROGRESS_DIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists, and a refresh requested before
		// the menu existed is replayed now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				showRefreshAction();
			}
		} else {
			// remove the refresh action if not needed
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false /* createSearchView */);
	}

	@Override
	protected void onDestroy() {
		// Cancels the metadata task and stops blinking; the service was already unbound in onStop,
		// and only the reference is dropped here.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			// The service's now-playing text comes first unless it equals no_track, and the uri of
			// a remote current item is appended. Without a service track, the local current item
			// is described instead. The theme name fills an empty result.
			String shareText = "";
			
			// currently playing file
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingString = audioService.getNowPlayingText();
				if (nowPlayingString != null && nowPlayingString.length() > 0 
						&& !nowPlayingString.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingString);
				}

				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					
					shareText = shareText + nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// active track from playlist
				AudioItem listItem = playlist.getCurrentItem();
				shareText = describeTrack(listItem);
			}
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, 
						ThemeColors.getName(Audio239069.this, themeResId));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			handled = true;
		
    	    break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
		        startService(stopIntent);
			}
        	handled = true;
    	    break;

		case R.id.refresh:
			// Saves the list position first, because expansion rebinds the list and bindPlaylist
			// scrolls back to the saved position.
			saveListState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
        	break;
        	
        // shuffle mode
		case R.id.shuffle_mode_on:
			// handled stays false for both shuffle items, so the superclass also receives them.
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
        	
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
        	
        // repeat mode
		case R.id.repeat_mode_off:
			// The repeat items are handled only with a playlist; without one the superclass
			// receives them.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
        	
			break;
        	
		case R.id.goto_current_track:
			// This item only shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			
			handled = true;
			break;
		}

		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The list position and playlist state are stored on every pause, so bindPlaylist can
		// scroll back after recreation.
		saveListState();
        
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case AUDIO_TRACK_INFO_DIALOG:
			// the update to the dialog here is needed when an activity is re-created 
			// while a dialog is displayed
			if (showingTrackInfo && trackInfoView != null) {
				// title at top
				TextView titleHeading = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleHeading != null) {
					// An empty title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleHeading.setText(trackInfoTitle);
					} else {
						titleHeading.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// artist section
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are all shown for a non-empty value and
				// all hidden otherwise; album, year, shoutcast and description follow the same
				// pattern.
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
				
				// album section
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
				
				// year section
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
				
				// shoutcast section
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
				
				// description section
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
						
						// The saved scroll position is applied in a posted runnable, so it runs
						// after the view has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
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
			
			break;
			
		case AUDIO_PROGRESS_DIALOG:
	        // Starts the lookup for pendingTrackInfoItem. Without an item, the dialog is removed
	        // through a posted runnable.
	        final AudioItem item = pendingTrackInfoItem;
	        if (item != null) {
				// A live stream with a new uri gets a MetadataFetchTask on its uri, while a uri
				// equal to lastBadHtml goes straight to showTrackInfo with the empty TrackInfo2.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Audio239069$16(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener fileListener = new Audio239069$17(this, item);
                    
                    // Assets are read through an opened file descriptor by AssetTrackInfoTask, and
                    // any other file by FileInfoTask on its uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask mdTask = new AssetTrackInfoTask(fileListener);
                        trackInfoTask = mdTask;

                        try {
                            // the metadata retriever needs the full asset path
                        	String fileName = item.uri;
                        	// The path is the folder, a slash, then the uri: folder "audio" and
                        	// uri "a.mp3" give "audio/a.mp3". A null or empty folder uses the uri
                        	// alone.
                        	String assetDir = playlist != null ? playlist.folder : null;
                        	String assetPath = assetDir != null && !"".equals(assetDir) 
                        			? assetDir + "/" + fileName : fileName;
                                
                        	mdTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        	
                        } catch (IOException e) {
                            // When opening the asset fails, the task state is cleared and a
                            // runnable built from this activity and the item is posted to the
                            // handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            if (handler != null) {
    	                        handler.post(new Audio239069$18(this, item));
                            }
                        }
                        
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                        trackInfoTask = fileInfoTask;
                        
                        fileInfoTask.execute(new String[]{item.uri});
                    }
	            }
	            
	        } else {
	            // The dialog is removed in a posted runnable rather than during prepare.
	            if (handler != null) {
	                handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            removeDialog(AUDIO_PROGRESS_DIALOG);
                        }
                    });
	            }
	        }
			
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;

		// Each time the menu opens, it checks the submenu entries that match the stored shuffle
		// and repeat modes; an unknown repeat mode checks repeat_mode_off.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode selected = getShuffleMode();
				int menuItemId = selected == ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					
				MenuItem selectedGroupItem = subMenu.findItem(menuItemId);
				if (selectedGroupItem != null) {
					selectedGroupItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode selected = getRepeatMode();
				int menuItemId;
				switch (selected) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
					
				MenuItem selectedGroupItem = subMenu.findItem(menuItemId);
				if (selectedGroupItem != null) {
					selectedGroupItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[], 
			int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		
		switch (requestCode) {
		case AUDIO_RINGTONE_PERMISSION: {
			// Only a granted first result sets the sound; an empty grantResults array, as after a
			// cancelled request, is ignored.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Uses pendingTrackIndex, the track recorded before the request was made.
				startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			
			break;
		}
		
		case AUDIO_NOTIFICATION_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			
			break;
		}
		
		case AUDIO_ALARM_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			
			break;
		}
		
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
		}

		// clear the pending request
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart.
		if (playlistExpandable) {
			AdManager.refresh();

	        // EXPANDED reruns the expansion, SAVED reloads with the full max age, and any other
	        // status does nothing.
	        final PlaylistStatus status = Audio239069_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS); 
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
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// if a request for track info is pending, save it 
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll position is read only while the dialog is showing; otherwise the stored
		// trackInfoScrollY is left out of the bundle.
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
		
		// Lets a refresh started just before recreation show its progress again once the new menu
		// is built.
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// save the status bar text
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent, player type 0 and BIND_AUTO_CREATE. bindRequested stops
		// playTrackAt or a repeated onStart from binding again before onServiceConnected runs.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent bindIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", 
            		null, this, AudioService.class);
            bindIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		
		// broadcast receivers are unregistered in onStop()
		if (serviceReceiver == null) {
			// The receiver handles state, now-playing text, position, track change and error
			// broadcasts from the player.
			IntentFilter playerFilter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, playerFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The podcast player keeps remote tracks in the download cache.
		if (playerType == PlayerType.PODCAST) {
			if (!cacheBound) {
				// The cache service is bound without an action, and cacheConnection queues the
				// load of the cache file.
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}

			if (cacheReceiver == null) {
				// These strings must be the same ones that AudioCacheServiceReceiver compares
				// against.
				IntentFilter cacheFilter = new IntentFilter(
						"com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
				cacheFilter.addAction(
						"com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				cacheFilter.addAction(
						"com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				cacheFilter.addAction(
						"com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				cacheFilter.addAction(
						"com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

				cacheReceiver = new AudioCacheServiceReceiver();
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		// Runs before the service connects too, and then disables the seek bar until
		// onServiceConnected syncs it.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving.
		if (playlistExpandable && !Audio239069_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		// Cancelled before unbinding, since the task reads the activity's service fields.
		if (cacheStatusTask != null) {
		    cacheStatusTask.cancel(true);
		    cacheStatusTask = null;
		}
		
		// Unbinds only after a completed connection; a bind still pending here leaves
		// bindRequested set.
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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
		
		// Nulled so the next start looks these views up again and refills the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Applies the toolbar colors to the music controls.
	 * 
	 * @param backgroundColor
	 *        background color of the controls, or -1 to keep the current one
	 * @param foregroundColor
	 *        color of the control icons and text
	 */
	@Override
	protected void onToolbarSwatchReady(
			int backgroundColor, 
			int foregroundColor) {
		// -1 keeps the current background of the music controls.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			// The inflated controls keep their layout's id, so the root is found here as a
			// LinearLayout.
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// The control colors always follow foregroundColor.
		applyControlColors(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Receives the set-sound service's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ringtone set event
			if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)
					|| "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Handles the manager's load, expand, save and error results; the resulting list is read from
	 * the manager's static slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the swap: true when the service is bound and either has no
				// playlist or holds one that isSameAs the old local list.
				boolean wasUsingAudioService = true;
				if (audioService == null || audioService.getPlaylist() != null 
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					wasUsingAudioService = false;
				}
				
			    // The stored modes are read before replacing the list and copied onto the loaded
			    // one, so a reload keeps the modes the user chose.
			    RepeatMode previousRepeatMode = getRepeatMode();
			    ShuffleMode previousShuffleMode = getShuffleMode();
			    Playlist loadedPlaylist = Audio239069_PlaylistManager.getCurrentPlaylist();

		    	if (loadedPlaylist != null) {
		    		playlist = loadedPlaylist;
		    		// keep the playlist modes that were previously active
		    		playlist.repeatMode = previousRepeatMode;
		    		playlist.shuffleMode = previousShuffleMode;
		    		
			    	// fix the playlist so we can keep playing the current track
		    		syncServicePlaylist(playlist);
		    		bindPlaylist();
		    		updateModeIcons();
		    		// The reconciled list is saved back to the JSON file right away.
		    		savePlaylist();
			    	
			        // When the service was on the old list, it is pointed at the new object with
			        // startIndex 0.
			        if (wasUsingAudioService) {
				    	audioService.setPlaylist(playlist);
				    	audioService.startIndex = 0;
			    	}

			        // update the user interface without interrupting the current track
			        updateSeekBar();
			        
		            // A paused track on this list makes the time blink again after the rebind.
		            if (audioService != null && isCurrentPlaylistPlaying() 
		            		&& audioService.getPlaybackState() == PlaybackState.Paused) {
		            	startBlinking();
		            }
		    	}
			    
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved list came back, the list is expanded from the resources instead.
				expandPlaylist();

			} else if ("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handover as PLAYLIST_LOADED, without the save, since the expansion request
				// already asked the manager to save.
				boolean wasUsingAudioService = true;
				if (audioService == null || audioService.getPlaylist() != null 
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					wasUsingAudioService = false;
				}
				
			    RepeatMode previousRepeatMode = getRepeatMode();
			    ShuffleMode previousShuffleMode = getShuffleMode();
			    Playlist expandedPlaylist = Audio239069_PlaylistManager.getCurrentPlaylist();
                
                if (expandedPlaylist != null) {
                	playlist = expandedPlaylist;
                	playlist.repeatMode = previousRepeatMode;
                	playlist.shuffleMode = previousShuffleMode;

                	// fix the playlist so we can keep playing the current track
                	syncServicePlaylist(playlist);
                	bindPlaylist();
                	updateModeIcons();
	                
	                if (wasUsingAudioService) {
				    	audioService.setPlaylist(playlist);
				    	audioService.startIndex = 0;
			    	}
                }
				
				// The refresh progress ends whether or not a playlist came back.
				hideRefreshAction();
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// An ERROR_EXPANDING status ends the refresh progress; other statuses change
				// nothing here.
				String stringExtra = intent.getStringExtra(
						"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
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
	 * Every broadcast ends by passing the cache to the adapter again, so the rows show each
	 * entry's state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
	    		// The loaded entries are brought in line with the files and the player.
	    		cacheStatusTask = new CacheStatusTask();
	    		cacheStatusTask.activity = Audio239069.this;
	    		cacheStatusTask.execute();
	    	} else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
	    		// The cache's error message is shown as a toast, and showToast drops a null
	    		// message.
	    		showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
	    	} else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
	    		// Downloaded to be played: it plays from the cache.
	    		playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
	    	}

	    	// The rows show each entry's state.
	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	// The adapter is null until bindPlaylist has run.
	    	if (adapter != null) {
	    		adapter.setCache(cacheService);
	    	}
	    }
	}

	/**
	 * Updates the controls from player broadcasts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another list does not touch these controls.
			if (isCurrentPlaylistPlaying()) {
				// State changed event
				if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws on
					// anything else.
					PlaybackState playbackState = PlaybackState.valueOf(stateString);
					switch (playbackState) {
						// Preparing already shows the pause button and a zeroed position before
						// sound starts.
						case Preparing:
							if (audioService != null) {					
								setTrackTitle(audioService.getNowPlayingText());
							}
					        // show pause button, hide play button
							updatePlayPauseButtons(true);
							stopBlinking();
								
						    if (seekBar != null) {
						    	seekBar.setProgress(0);
						    }
						    
						    setCurrentTimeText("0:00");
							break;
							
						// Stopped resets the bar and buttons and clears the title unless it
						// already reads no_track.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
						    
                            if (statusText != null 
                            		&& !statusText.equals(
                            			getString(R.string.no_track))) {
                                setTrackTitle("");
						    }
				            
							break;
							
						// Playing calls updateSeekBar, which restarts the once-a-second loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							
							break;
							
						// Paused shows the play button and blinks the current time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
				            
							break;
							
						default: break;
						
					}

	                // update status of list item
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
					// Position changed event
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
						// Moves the bar and time to the SEEK_POSITION extra, or to 0 when the
						// extra is missing.
						if (seekBar != null) {
							int seekPosition = intent.getIntExtra(
									"com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
						    seekBar.setProgress(seekPosition);
						    
						    setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
						
					// Now Playing changed event
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra(
							"com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. A real text is blanked while the
					// service is stopped and the title does not already read no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
								&& statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) {
					        nowPlaying = "";
					    }
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					
					setTrackTitle(nowPlaying);

                    // Track changed event
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // Error event
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
					// The error message replaces the title; a missing message changes nothing.
					String errorMessage = intent.getStringExtra(
							"com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Brings the cache entries in line with the playlist, the files and the player state, reading
	 * the activity's fields from a background thread. onStop cancels it, and the loops stop
	 * between items once cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
    	/**
    	 * Must be set before execute, as the receiver does, since doInBackground reads every field
    	 * through it.
    	 */
    	Audio239069 activity;
        
        /**
         * Reconciles the cache entries with the playlist and the player state
         * so the list reflects the state of the cache.
         */
        @Override
		protected Object doInBackground(Object... params) {
        	String filename;
        	AudioItem item;
            boolean changed;

            // Without both a playlist and a bound cache, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
            	boolean useCaching = CacheSettings.isCacheEnabled();
                boolean useQueueing = CacheSettings.isAutoDownloadEnabled();

	            if (activity.audioService != null) {
	            	boolean wasUsingAudioService = activity.playlist.isSameAs(
	            			activity.audioService.getPlaylist());
	            	
	            	// When the service holds this list, its current item is compared against each
	            	// row; otherwise AudioItem.empty() is compared instead.
	            	AudioItem currentItem = wasUsingAudioService 
	            			? activity.audioService.getCurrentItem() 
	            			: AudioItem.empty();

	            	int count = activity.playlist.size();
	            	changed = false;
	                // Stops between items once the task is cancelled.
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                	item = activity.playlist.getItem(i);
	                	if (item != null) {
		                	filename = item.uri;
		                	
		                	boolean isCurrentItem = item.isSameAs(currentItem);
			                if (activity.cacheService.contains(filename)) {
			                	CacheItem entry = activity.cacheService.getItem(filename);
			                	
			                	// clear the flag when the cached file is gone
			                	if (entry.downloaded && !(useCaching && activity.isCached(filename))) {
			                		// Clears the downloaded flag when caching is off or the file
			                		// is gone, for example after an external delete.
			                		activity.cacheService.putBoolean(filename, false);
			                		changed = true;
			                	}

			                	// An entry left PLAYING or STREAMING becomes STOPPED unless its
			                	// row is the service's current item on this list.
			                	CacheState state = entry.state;
			                	
			                	// requeue outstanding items
			                	if (useQueueing && state == CacheState.QUEUED) {
				                	// Only downloadable, non-live items are queued again, with the
				                	// same arguments as the no-play menu action.
				                	if (item.isDownloadable() && !item.type.isLiveStream()) {
		                    		    activity.cacheService
		                    		    	.download(item.uri, false, false);
				                	}

			                	} else if ((state == CacheState.PLAYING 
		                				|| state == CacheState.STREAMING)
			                			&& (!wasUsingAudioService || !isCurrentItem)) {
			                		// the item is no longer being played
			                		activity.cacheService.putEntry(
			    	                		filename, CacheState.STOPPED);
			    	                changed = true;
			                	}
		    	            }

			                // The current row is then set from the service: STREAMING or PLAYING
			                // while playing, and PAUSED when paused. A stopped service leaves the
			                // entry unchanged.
			                if (wasUsingAudioService && isCurrentItem) {
			                	if (activity.audioService.isPlaying()) {
			            		    if (activity.audioService.isStreaming()) {
							    		activity.cacheService.putEntry(filename, 
							    				CacheState.STREAMING);
					                	changed = true;
							    	} else {
							    		activity.cacheService.putEntry(filename, 
							    				CacheState.PLAYING);
					                	changed = true;
							    	}
							    } else if (activity.audioService.isPaused()) {
						    		activity.cacheService.putEntry(filename, 
						    				CacheState.PAUSED);
				                	changed = true;
							    }
			                }
		                }
	                }
	                
	            } else {
		        	// Without a bound player, only the downloaded flags are checked against the
		        	// files.
		        	int count = activity.playlist.size();
		        	changed = false;
			        for (int i = 0; i < count && !isCancelled(); i++) {
			        	item = activity.playlist.getItem(i);

			        	if (item != null) {
				        	filename = item.uri;
				        	
				        	// clear the flag when the cached file is gone
				        	if (activity.cacheService.contains(filename) 
				        			&& activity.cacheService.getItem(filename).downloaded
				        			&& !(useCaching && activity.isCached(filename))) {
				        		activity.cacheService.putBoolean(filename, false);
				        		changed = true;
				        	}
			        	}
			        }
	            }
            } else {
            	changed = false;
            }
	            
            // The result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
		}
    	    
	    @Override
	    protected void onCancelled() {
	    }
	    
	    /** Refreshes the list if any cache state changed. */
	    @Override
	    protected void onPostExecute(Object result) {
	    	// Redraws only after a change, when the task was not cancelled and the list still
	    	// exists.
	    	Boolean changed = (Boolean) result;
	    	if (!isCancelled() && changed && activity.recyclerView != null) {
    	        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	}
	    }
	}
	

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio239069 activity) {
		// With every text empty, onPrepareDialog hides each section and the title falls back to
		// track_has_no_title.
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio239069 activity) {
		// onPrepareDialog scrolls the description to this value.
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio239069 activity) {
		// Unlike onPrepareDialog, this scrolls at once instead of posting a runnable.
		if (activity.trackInfoView != null) {
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
