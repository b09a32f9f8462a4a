/*
 * Shows one fixed playlist of tracks with player controls and hands playback to a bound
 * AudioService. In podcast mode it also binds an AudioCacheService for downloads. The playlist
 * comes from one of two places: it is built straight from resource arrays, or it is loaded,
 * expanded and saved as "Audio238586_playlist.json" by the Audio238586_PlaylistManager service.
 * That service returns the result by broadcast and through its static getPlaylist/setPlaylist. The
 * playlist field and the audioService reference are shared by the click handlers, the broadcast
 * receivers, the cache task and the dialogs. onStart binds services and registers receivers, and
 * onStop undoes both, so service-driven updates only arrive between those two calls. Context-menu
 * actions can set a track as ringtone, notification or alarm through SetRingtoneService after the
 * write-settings and storage permissions are granted, and can show a track info dialog filled by
 * background tasks.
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
 * The adapter calls back into this activity with the row position, both for clicks and for
 * building a row's context menu.
 */
public class Audio238586 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * The three REQUEST_SET_* codes double as runtime-permission request codes and as the kind of
	 * sound to set, so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; its result comes back in
	 * onActivityResult.
	 */
	private static final int REQUEST_SPECIAL_PERMISSIONS = 50;
	/**
	 * Dialog ids used with showDialog; onCreateDialog builds the dialog and onPrepareDialog fills
	 * it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Name of the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
	 * from getPreferences, which holds the list scroll index and playback state.
	 */
	private static final String PREFERENCES_FILENAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";

	/**
	 * Last text written to the track title view, saved under "StatusText" so a recreated activity
	 * shows it again.
	 */
	private String statusText;
	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so it never binds twice while a bind is in flight.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private Cache cacheServiceTarget;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * These switches are all true here; they decide which context-menu entries appear and whether
	 * share sits on the toolbar as an action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Created together with the activity, so posted work runs on the thread that built it, the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Read from PodcastPreferences in onStart; PODCAST is the only value that makes onStart bind
	 * the cache service.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Starting colours only; applyThemeColors replaces both from the toolbar theme or from the
	 * swatch text colour.
	 */
	private int normalColor = (int) 0xDFFFFFFF;
	private int accentColor = (int) 0xDFFFFFFF;
	private View trackInfoView;
	/**
	 * The track-info fields are filled by showTrackInfo, read by onPrepareDialog and saved in
	 * onSaveInstanceState, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * -1 means unset; onCreate replaces it with ThemeColors.getDefault, and it supplies the name
	 * used in the fallback share text.
	 */
	int themeColorIndex = -1;
	/**
	 * Background pass started when the cache finishes loading; onStop cancels it.
	 */
	private CacheUpdateTask cacheUpdateTask;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the next refreshList or service connection starts playback at track 0.
	 */
	private boolean refreshPending;
	/**
	 * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is only true for a playlist that can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * pendingRequestCode holds the REQUEST_SET_* kind and pendingRequestType holds the row
	 * position, across the permission dialogs and screens. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Item whose info is being fetched. It is saved as "GettingTrackInfo" so the fetch can resume
	 * after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running track-info task; onDestroy and a cancelled progress dialog cancel it.
	 */
	Loadable pendingTask;
	volatile String lastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private static boolean initialFlag = true;
	private boolean playlistExpandable;
	/**
	 * Display rotation captured in onCreate; -1 means the display could not be read.
	 */
	private int displayRotation = -1;
	private int toolbarColor;

	// Toggles the current time view while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so with the starting value false the first
				// tick hides the time and the second shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. Callers pass only
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Stores the request before checking, because the dialog callbacks and
	 * onRequestPermissionsResult read it back from the fields. If the permission is granted, the
	 * sound is set at once; if a rationale is due, a confirm dialog asks first; otherwise the
	 * system prompt is shown straight away.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button goes on to the system prompt. Any other
								// button clears the pending request so a later result cannot act
								// on it.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending code is used as the request code, so the answer
									// arrives in onRequestPermissionsResult under the matching
									// REQUEST_SET_* case.
									ActivityCompat.requestPermissions(
											Audio238586.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The request code picks the sound type; for example REQUEST_SET_NOTIFICATION_SOUND
			// (2) becomes TYPE_NOTIFICATION.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request has been carried out here, so nothing is left pending.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Marks the row as current, then looks the item up through the adapter rather than the
	 * playlist. Playback only starts when both the item and the service exist: the service is
	 * given this playlist and told to play the row through the TRACK_INDEX extra. If the service
	 * is not bound yet, a bind follows so the connection callback can update the controls;
	 * otherwise the seek bar is refreshed straight away.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		Object trackObj = adapter != null ? adapter.getItem(position) : null;
		AudioItem audioItem = null;
		if (trackObj != null) {
			audioItem = (AudioItem) trackObj;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Dropping the cached title view makes the next updateSeekBar look it up again and
			// write the service's now-playing text, because updateSeekBar only sets the title
			// while this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and a ringtone needs a phone radio. Only then are the
	 * item, the playlist folder and the type handed to SetRingtoneService, which reports back
	 * through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							Toast.makeText(
									this,
									getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
									Toast.LENGTH_LONG).show();
						} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent startIntent = new Intent(this,
									SetRingtoneService.class);
							startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(startIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null value passes.
	 */
	private boolean hasNewBadHtml(String html) {
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * Null or empty messages are dropped; otherwise the shared toast is created once and only its
	 * text changes afterwards.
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
	 * Asks the playlist manager to load the saved JSON, passing the age limit through unchanged.
	 * onCreate passes 0 while track info is showing or pending and 86400000 ms (24 hours)
	 * otherwise. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.LOAD", null,
				this, Audio238586_PlaylistManager.class);
		startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238586_playlist.json");
		startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startIntent);
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager service and saves
	 * the result to the JSON file. The reply arrives as PLAYLIST_EXPANDED, or as an ERROR
	 * broadcast with ERROR_EXPANDING; either one hides the spinner shown at the end of this
	 * method.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio238586_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				this);
		playlistExpander.id = "Audio238586/playlist_719654_605300_238586";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		// The descriptor travels through the manager's static setter rather than the intent, so it
		// has to be set before startService.
		Audio238586_PlaylistManager.setPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238586_track_files);
		expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238586_track_titles);
		expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238586_track_descriptions);
		expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238586_track_types);
		expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238586_playlist.json");
		expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}

	/**
	 * If the refresh item already exists the spinner starts now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The remembered request is cleared whether or not the menu item exists, so a menu built later
	 * will not start a spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The first call creates the adapter with the playlist and the cache; later calls only swap
	 * the playlist into the existing adapter. Both then scroll to the row index saved by
	 * savePreferences, which defaults to 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio238586));
				// A cache loaded before the playlist shows in the new rows too.
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// With a refresh pending, playback restarts at track 0 only if the service is stopped,
			// or paused on a different playlist; a paused service on the same playlist keeps its
			// position.
			if (refreshPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Runs only when the layout manager exists. It stores the first fully visible row, with
	 * RecyclerView.NO_POSITION (for example an empty list) stored as 0, plus the playback state
	 * name and current index when a playlist is present. commit writes synchronously.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then asks it to write
	 * the JSON file; completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.SAVE",
				null, this, Audio238586_PlaylistManager.class);
		saveIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238586_playlist.json");
		Audio238586_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	// Brings the given playlist in line with the one the audio service is playing.
	private void syncPlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. When the service has no
		// playlist, the new one is handed over without changing its index or state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Prepared before the matches and isSameAs comparisons below.
				Playlist.prepare();
				// When the service playlist still matches the activity's current playlist, the
				// index search is skipped and only the playback state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing some other playlist keeps it; the new playlist is not
						// handed over at all.
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item at that index is the item
					// actually playing. Otherwise the playing item is searched for in the new
					// playlist, first as an item and then by uri; for example, an item moved from
					// row 5 to row 2 is found at 2.
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A failed search (-1) leaves the new playlist's own current index in place.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Resetting startIndex to 0 follows every hand-over of a playlist in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry only appears on devices with a phone radio, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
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
	protected boolean isParentReachable() {
		// The parent is reachable only if the navigation helper reports it for the "material"
		// style.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A swatch colour of -1 leaves the controls background alone. The text colour is passed on as
	 * it is, and -1 there makes applyThemeColors read the colour from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int currentColor, int textColor) {
		if (currentColor != -1) {
			toolbarColor = currentColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * The main controls, title and times take normalColor, while the shuffle and repeat indicators
	 * take accentColor. When the toolbar_theme attribute does not resolve (id 0), the earlier
	 * colour values are kept.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int currentThemeColorsId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (currentThemeColorsId != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentThemeColorsId));
			}
		} else {
			normalColor = color;
		}
		// The accent starts equal to the normal colour, so it still has a value when the theme
		// gives no secondary text colour.
		accentColor = normalColor;
		int currentThemeColorsId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentThemeColorsId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, currentThemeColorsId),
					normalColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalColor);
		}

		ImageView previousImage = (ImageView) findViewById(R.id.prev);
		if (previousImage != null) {
			previousImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio238586_activity_title);
	}

	/**
	 * The saved preference wins, with SEQUENTIAL as the default name. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a ShuffleMode constant name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs
					.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, with REPEAT_MODE defaulting to OFF; an unknown stored name
	 * throws IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
	 * or stopped; the controls and the broadcast receiver rely on this to act only on this
	 * activity's playlist.
	 */
	private boolean isPlaybackActive() {
		boolean isContentPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				isContentPlaying = true;
			}
		}
		return isContentPlaying;
	}

	/**
	 * Before API 23 (M) there is no write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Keeps the request in the fields, then offers the system write-settings screen for this
	 * package. The screen is opened for REQUEST_SPECIAL_PERMISSIONS, and onActivityResult resumes
	 * with the storage check using the stored code and position. Declining or cancelling clears
	 * the request.
	 */
	private void checkWriteSettingsAndSetRingtone(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent proceedIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							proceedIntent.setData(Uri.parse("package:" + Audio238586.class.getPackage().getName()));
							startActivityForResult(proceedIntent,
									REQUEST_SPECIAL_PERMISSIONS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		// The menu item ID holds the row position of the selected track.
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
			// Ringtone, notification and alarm all follow the same order: first the write-settings
			// grant, then the storage permission, then the actual set.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE,
								position);
					} else {
						checkWriteSettingsAndSetRingtone(REQUEST_SET_RINGTONE,
								position);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND,
								position);
					} else {
						checkWriteSettingsAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND,
								position);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_SET_ALARM_SOUND,
								position);
					} else {
						checkWriteSettingsAndSetRingtone(REQUEST_SET_ALARM_SOUND,
								position);
					}
				}
				handled = true;
				break;
			// Shares plain text built from the row's item; problems are shown as toasts and no
			// chooser opens.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowListeningText = buildListeningText(audioItem);
							if (nowListeningText.length() == 0) {
								nowListeningText = getString(R.string.listening_to,
										ThemeColors.getName(this, themeColorIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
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
				handled = true;
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// fetch for pendingTrackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			// Download with autoplay. A bound cache service gets the call directly; otherwise the
			// DOWNLOAD action is sent with AUTOPLAY true, and AudioCacheServiceReceiver plays the
			// track when the broadcast carries that flag.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent startIntent = new Intent(
									"com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							startIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.extra.FROM_URI",
									audioItem.uri);
							startIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
							startService(startIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}

				}
				handled = true;
				break;
			// Same as group 11 but with autoplay off, so the file only lands in the cache.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent startIntent = new Intent(
									"com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							startIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.extra.FROM_URI",
									audioItem.uri);
							startIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
							startService(startIntent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; without it the entry is only marked
			// handled.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Pause and stop (group 17) act only when the row is the current track of the playlist
			// the service is playing.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist)) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist)) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}
				}
				handled = true;
				break;
			// Resets the track's stored position to 0 in the cache, and also seeks the service to
			// 0 when the row is the track playing. The rows are redrawn only when one of these
			// happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist
									.getUri(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist
								.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Deletes the cached file, directly when bound or otherwise through the DELETE action.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent startIntent = new Intent(
									"com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							startIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.extra.FROM_URI",
									audioItem.uri);
							startService(startIntent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio238586_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		View musicControls = null;
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID keeps the id the music_controls layout gives its
			// own root.
			musicControlsStub.setInflatedId(View.NO_ID);
			musicControls = musicControlsStub.inflate();
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColorIndex == -1) {
			themeColorIndex = ThemeColors.getDefault(this);
		}
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" has to stay identical to the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Info that was pending or on screen before recreation forces a fresh playlist load
			// (age 0) further down.
			trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		if (Audio238586_PlaylistManager.isLoadingOrExpanding(this)) {
			// After recreation the expandable flag came from the bundle; only a fresh start
			// computes it while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio238586_track_types, R.array.Audio238586_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion, not a plain load, shows the refresh spinner.
			if (Audio238586_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio238586_track_types, R.array.Audio238586_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 forces a reload when track info is involved; otherwise a saved playlist up to
				// 86400000 ms (24 hours) old is accepted.
				loadPlaylistIfStale(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
			} else {
				// Non-expandable tracks never go through the manager: the playlist is built here
				// from the four resource arrays, with the saved shuffle and repeat modes.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio238586/playlist_719654_605300_238586";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
						R.array.Audio238586_track_files,
						R.array.Audio238586_track_titles,
						R.array.Audio238586_track_descriptions,
						R.array.Audio238586_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = this.getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors read the text colour from the toolbar theme, since no
		// swatch has arrived yet.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before the menu existed, for example during an
			// expansion begun in onCreate.
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleModeMenu.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int menuId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String nowListeningText = "";

            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (! trackTitle.equals(getString(R.string.no_track))) {
                        nowListeningText = getString(R.string.listening_to, trackTitle);
                    }
                }
				AudioItem nowPlayingTrackInfo = audioService.getCurrentItem();
				if (nowPlayingTrackInfo != null && nowPlayingTrackInfo.isRemote()) {
					if (nowListeningText.length() > 0) {
						nowListeningText += " ";
					}
					nowListeningText += nowPlayingTrackInfo.uri;
				}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowListeningText = buildListeningText(audioItem);
            }

			// With nothing to describe, the share falls back to the listening_to text filled with
			// the theme colour name.
			if (nowListeningText.length() == 0) {
				nowListeningText = getString(R.string.listening_to,
						ThemeColors.getName(this, themeColorIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		// The list position is saved before expanding, so refreshList can scroll back to it once
		// the expanded playlist arrives.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle entries leave handled false, so super.onOptionsItemSelected also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat entries act only when a playlist exists; without one they fall through to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so returning to the activity restores the
		// same rows.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the manager's status decides what happens: EXPANDED expands
		// again, SAVED reloads with the 24-hour limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio238586_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked, so a bind already in progress or completed is not started a
		// second time.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The podcast player keeps remote tracks in the download cache.
		if (playerType == PlayerType.PODCAST) {
			if (!cacheServiceBound) {
				bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			}
			if (cacheServiceReceiver == null) {
				IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				cacheServiceReceiver = new AudioCacheServiceReceiver();
				registerReceiver(cacheServiceReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Audio238586_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound) {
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
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Dropping the cached views makes the next update look them up again; a null
		// trackTitleView also makes updateSeekBar rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SPECIAL_PERMISSIONS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
						0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getRewindAction(), null, this,
						audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getSkipAction(), null, this,
						audioService.getClass()));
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
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Stores the text in statusText even when the view cannot be found, so it is still saved and
	 * restored.
	 */
	private void setTrackTitleText(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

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
	 * The activity playlist is reshuffled first. The service playlist is reshuffled only if its
	 * order differs from that result, so when both refer to the same object the shuffle happens
	 * once. The mode is then saved, the indicator redrawn and the message toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist = (playlist == null) ? false : servicePlaylist
						.hasSameOrder(playlist);
				if (! samePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The service is updated through its setter and the playlist through its field, then the mode
	 * is saved to preferences so getRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * SEQUENTIAL and any other mode use the accent colour and the plain shuffle drawable; SHUFFLE
	 * keeps the drawable and switches to the normal colour to look active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF uses the accent colour. ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS keeps
	 * the plain one, both in the normal colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The seek bar is looked up again on each call, because onStop drops it. It is enabled only
	 * while the service plays this playlist. Its maximum is the track duration and its progress
	 * the position, with -1 shown as 0 and "0:00". While playing, it schedules progressUpdater one
	 * second later.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only while trackTitleView is unset, which playTrackAt
					// and onStop arrange on purpose.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is active; the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing; the chain ends once playback
	 * stops or pauses, or once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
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
	 * The pause button shows only when playing and the service holds this playlist; in every other
	 * case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isActive = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Takes the service from the binder's serviceReference and starts blinking if playback is
	 * paused. A non-empty service playlist that isSameAs this one is adopted, so both sides share
	 * one object. Otherwise the activity's playlist is handed to the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance lets index changes made by the service
						// appear in the list without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Loading "Audio238586_cache.dat" is queued on every connection; the LOADED broadcast
			// then starts CacheUpdateTask.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueLoad("Audio238586_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Only the flags are reset; audioCacheService keeps its last reference.
			cacheServiceTarget = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service plays this activity's playlist, so
			// another playlist's events leave these controls alone.
			String action = intent.getAction();
			if (isPlaybackActive()) {
				if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					// The state string must be a PlaybackState constant name; Enum.valueOf throws
					// for anything else, including null.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the bar and time, shows play, and stops the blink with the
					// time left visible. The title is cleared unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// Preparing already shows the pause button and the new now-playing text before
					// audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused blinks the time until another state stops the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}
					// Every state change redraws the rows, so the row of the current track
					// updates.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String trackTitle = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped, any other
					// status is replaced by an empty title.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
					setTrackTitleText(trackTitle);
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
					// A track change needs no update here.
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Receives both results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set.
			} else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}

	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one and is pushed to the service, a missing file starts an expansion, and a failed expansion
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it asks whether the service had no
				// playlist or was playing the previous one.
				boolean syncService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio238586_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// The saved shuffle and repeat modes override whatever the loaded file
					// carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back at once, with the saved modes
					// applied.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Blinking resumes if this playlist is active and paused, since the new list
					// was drawn without that state.
					if (audioService != null
							&& isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio238586_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// Same steps as PLAYLIST_LOADED except the save, since the manager already
					// saved the expansion when asked with SAVE_AFTER_EXPANDING.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED starts the reconciliation pass, ERROR shows the message, and other actions
			// with AUTOPLAY set play the downloaded uri. In every case the adapter is given the
			// cache afterwards so the rows show each entry's state.
			String action = intent.getAction();
			if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
				// The loaded entries are brought in line with the files and the player.
				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.activity = Audio238586.this;
				cacheUpdateTask.execute();
			} else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			} else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
				// Downloaded to be played: it plays from the cache.
				playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}
			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
			dialog = gettingTrackInfoDialog;
			gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfoDialog.setIndeterminate(true);
			gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);
			Dialog trackInfoDialog = new android.support.v7.app.c.a(this)
					.a().a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Closing or cancelling the dialog clears the flag, so it is not shown
							// again after recreation.
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.b();
			dialog = trackInfoDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the view has laid out the new text;
							// the saved scroll only comes back when there is a description.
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch depends on the item. A live stream with a new uri gets a
			// MetadataFetchTask; an asset gets an AssetTrackInfoTask on a descriptor from
			// getAssets; anything else gets a FileInfoTask on its uri. Each task is kept in
			// pendingTask so it can be cancelled.
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams get stream metadata only when hasNewBadHtml passes for their uri.
				// Otherwise the dialog opens with TrackInfo2.empty().
				if (audioItem.type.isLiveStream()) {
					if (hasNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask.ResultListener metadataResultListener = new Audio238586$16(
								this, audioItem);
						MetadataFetchTask task2 = new MetadataFetchTask(
								metadataResultListener);
						pendingTask = task2;
						task2.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoListener trackInfoResultListener = new Audio238586$17(
							this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task2 = new AssetTrackInfoTask(
								trackInfoResultListener);
						pendingTask = task2;
						try {
							String fromUri = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// A non-empty folder is joined with a slash; for example folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3", while an empty or null
							// folder opens "a.mp3".
							String filename = (audioFolder != null && !""
								.equals(audioFolder)) ? (audioFolder + '/' + fromUri)
								: fromUri;
							task2.execute(getAssets()
								.openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						FileInfoTask task2 = new FileInfoTask(
								trackInfoResultListener);
						pendingTask = task2;
						task2.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// Posting runs the dialog removal and the toast after the current showDialog call
				// has finished.
				if (handler != null) {
					handler.post(new NoPendingItemRunnable(this));
				}
			}
		}
	}

	/**
	 * The text is the title plus any of album, artist and year in brackets, comma-separated in
	 * that order, and then the uri for a remote item; the result is wrapped in listening_to. For
	 * example, title "Song", album "A" and artist "B" give "Song (A, B)". An item without a title
	 * gives its uri, and a null item gives an empty text.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String nowListeningText = "";
		if (audioItem != null
				&& audioItem.title != null
				&& audioItem.title.length() > 0) {
			nowListeningText = audioItem.title;
			boolean hasAlbum = audioItem.album != null
					&& audioItem.album.length() > 0;
			boolean hasArtist = audioItem.artist != null
					&& audioItem.artist.length() > 0;
			boolean hasYear = audioItem.year != null
					&& audioItem.year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				nowListeningText += " (";
				if (hasAlbum) {
					nowListeningText += audioItem.album;
					if (hasArtist) {
						nowListeningText += ", "
								+ audioItem.artist;
					}
					if (hasYear) {
						nowListeningText += ", "
								+ audioItem.year;
					}
				} else if (hasArtist) {
					nowListeningText += audioItem.artist;
					if (hasYear) {
						nowListeningText += ", "
								+ audioItem.year;
					}
				} else if (hasYear) {
					nowListeningText += audioItem.year;
				}
				nowListeningText += ")";
			}
			if (audioItem.isRemote()) {
				if (nowListeningText.length() > 0) {
					nowListeningText += " ";
				}

				nowListeningText += audioItem.uri;
			}
		} else {
			String uri = audioItem != null ? audioItem.uri : null;
			if (uri != null && uri.length() > 0) {
				nowListeningText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowListeningText);
	}

	/**
	 * Runs off the UI thread and brings each playlist uri's cache entry in line with the files and
	 * the player. A downloaded flag is cleared when caching is off or the file is gone. With
	 * auto-download on, queued entries are downloaded. PLAYING or STREAMING marks move to STOPPED
	 * on tracks the service is not playing. The service's current track is marked STREAMING,
	 * PLAYING or PAUSED. Cancellation is checked before each item.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio238586 activity;

		@Override
		protected final Object doInBackground(Object[] data) {
			boolean cacheChanged = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings
					.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService
						.getPlaylist();
					boolean samePlaylist = activity.playlist
						.isSameAs(servicePlaylist);
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of its current item, and samePlaylist stays false.
					AudioItem audioServiceTrack = samePlaylist ? activity.audioService
						.getCurrentItem()
						: AudioItem.empty();
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist
							.getItem(i);
						if (playlistItem != null) {
							String file = playlistItem.uri;
							boolean samePlaylistItem = playlistItem
								.isSameAs(audioServiceTrack);
							if (activity.audioCacheService
								.contains(file)) {
								CacheItem cacheItem = activity.audioCacheService
									.getItem(file);
								boolean hasAudioFile = cacheItem.downloaded;
								if (hasAudioFile) {
									boolean validFileName = activity.audioCacheService != null
										&& file != null
										&& file.length() > 0;
									File audioFile = null;
									if (validFileName) {
										audioFile = new File(
											activity.audioCacheService
												.getString(file));
									}
									boolean fileExists = audioFile != null
										&& audioFile
										.exists();
									// For example, with caching enabled but the file missing, the
									// downloaded flag is set false and the pass reports a change.
									if (!(cacheEnabled && fileExists)) {
										cacheChanged = true;
										activity.audioCacheService
											.putBoolean(file,
												false);
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload
									&& cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable()
										&& !playlistItem.type.isLiveStream()) {
										activity.audioCacheService
											.download(
												playlistItem.uri,
												false,
												false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
									// A stale playing mark is reset when this playlist is not the
									// service's or the row is not its current track.
									if (!samePlaylist
										|| !samePlaylistItem) {
										cacheChanged = true;
										activity.audioCacheService
												.putEntry(file,
														CacheItem.CacheState.STOPPED);
									}
								}
							}
							if (samePlaylist && samePlaylistItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService
										.isStreaming()) {
										cacheChanged = true;
										activity.audioCacheService
											.putEntry(file,
												CacheItem.CacheState.STREAMING);
									} else {
										cacheChanged = true;
										activity.audioCacheService
												.putEntry(file,
														CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService
										.isPaused()) {
									cacheChanged = true;
									activity.audioCacheService.putEntry(file,
											CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded-file check runs.
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String file = playlistItem.uri;
							if (activity.audioCacheService.contains(file)) {
								CacheItem cacheItem = activity.audioCacheService
									.getItem(file);
								boolean hasAudioFile = cacheItem.downloaded;
								if (hasAudioFile) {
									boolean validFileName = activity.audioCacheService != null
										&& file != null
										&& file.length() > 0;
									File audioFile = null;
									if (validFileName) {
										audioFile = new File(
												activity.audioCacheService
														.getString(file));
									}
									boolean fileExists = audioFile != null
										&& audioFile
										.exists();
									if (!(cacheEnabled && fileExists)) {
										cacheChanged = true;
										activity.audioCacheService
												.putBoolean(file,
														false);
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			if (! isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reports a phone radio unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
	 * counts as having one.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Builds and shows a dialog with the message, passing the one click listener twice plus the
	 * cancel listener; callers tell the buttons apart by the which argument.
	 */
	private void showConfirmDialog(String message,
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

	/**
	 * Closes the progress dialog and reports that no item was selected.
	 */
	public class NoPendingItemRunnable implements Runnable {
		Audio238586 activity;

		public NoPendingItemRunnable(Audio238586 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast toast = Toast.makeText(activity, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * After an asset fails to open, the info dialog still opens with TrackInfo2.empty(), showing
	 * the item's title and description.
	 */
	public class TrackInfoErrorRunnable implements Runnable {
		Audio238586 activity;
		AudioItem audioItem;

		public TrackInfoErrorRunnable(Audio238586 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			showTrackInfo(audioItem, TrackInfo2.empty());
		}
	}

	/**
	 * Clears the pending fetch, then posts the dialog update to the handler's thread. Metadata
	 * other than TrackInfo2.empty() adds the stream's song title under the item title, after a
	 * blank line, and a stats block. Artist, album and year are always blank, and the description
	 * comes from the item. The dialog starts scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 shoutcastMetadata) {
		pendingTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackInfo2.empty() is compared by identity.
					if (shoutcastMetadata != null && shoutcastMetadata != TrackInfo2
							.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (shoutcastMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
									+ shoutcastMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status reads as online. Listeners, peak, maximum and bitrate
						// follow, one per line.
						trackInfoShoutcast = (shoutcastMetadata.status != 0 ? getString(R.string
								.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								shoutcastMetadata.currentListeners,
								shoutcastMetadata.uniqueListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_peak_listeners,
								shoutcastMetadata.peakListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_max_listeners,
								shoutcastMetadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
								shoutcastMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio238586 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio238586 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio238586 activity) {
		if (activity.trackInfoView != null) {
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
