/*
 * Shows the track list and playback controls for one playlist, and drives a bound AudioService by
 * sending it action intents. The playlist either comes from a manager service, which loads,
 * expands and saves it as a JSON file, or is built straight from resource arrays.
 * PlaylistManagerReceiver installs each result, restorePlaylist lines it up with what the service
 * is playing, and bindPlaylistToList gives it to the adapter. Receivers registered in onStart and
 * removed in onStop update the seek bar, title, buttons and rows, and for the podcast player type
 * a bound cache service tracks downloads. Shuffle and repeat modes live in shared preferences and
 * are pushed to both the local and the service playlist; sound settings and track info run as
 * multi-step flows whose state is kept in fields between callbacks.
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
 * Serves as the click listener for its own controls and, passed in three argument slots to the
 * PlaylistAdapter in bindPlaylistToList, for row clicks and row context menus; those callbacks
 * hand back a list position that the code uses as a playlist index.
 */
public class Audio237722 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The receivers are created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so a non-null field means registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Started when the cache service broadcasts LOADED; cancelled and cleared in onStop, and its
	 * onPostExecute checks isCancelled before redrawing.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * -1 means not chosen yet; onCreate fills it from ThemeColors.getDefault, and both share
	 * actions pass it to ThemeColors.getName when no track text could be built.
	 */
	int fallbackSourceId = -1;
	private Playlist playlist;
	/**
	 * Set only by playerConnection and cleared in onDestroy; nearly every playback path checks it
	 * for null because binding completes after onStart has returned.
	 */
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to tell whether a real title is showing.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * True when the track arrays describe a playlist the manager service must expand; it switches
	 * onCreate, onRestart and onStop between the load-and-save path and the resource-built
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when this is
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
	 * apply it once the item exists; saved under StartProgressWhenActionReady.
	 */
	private boolean refreshSpinnerPending;
	private Cache cacheManager;
	/**
	 * The trackInfo fields hold what the track info dialog shows: storeTrackInfo fills them,
	 * onPrepareDialog reads them, and all go through the state bundle so a dialog reopened after
	 * rotation shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isNewBadHtml: a live stream whose uri equals this value gets empty info without
	 * a metadata fetch. Restored from and saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched while the progress dialog is up; a restored non-null
	 * value also marks onCreate's restore, which makes the playlist load with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * activeColor tints play, pause, prev, next and the texts; inactiveColor tints shuffle and
	 * repeat when they are off. applyThemeColors recomputes both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True while the track info dialog is open; its button and cancel both clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private static boolean isEnabled = true;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * The running fetch, whichever of the three track info task types; cancelled by the progress
	 * dialog's cancel listener and by onDestroy, and cleared by showTrackInfo.
	 */
	Loadable trackInfoTask;
	private int toolbarColor;
	/**
	 * These flags, with ringtoneEnabled and notificationSoundEnabled further down, decide which
	 * context and options menu entries are added and are checked again when an entry is chosen.
	 */
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility phase of the current-time label, flipped on each blinker tick.
	 */
	private boolean blinkOn = false;
	private MenuItem refreshMenuItem;
	/**
	 * Bound only for the podcast player type and null otherwise, so every cache path checks it;
	 * some fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;

	/**
	 * Builds share text from an item's tags: the title, then whichever of artist, album and year
	 * are non-empty inside parentheses joined by commas, then for remote items a space and the
	 * uri. Example: title Song, artist Band, no album, year 1970 gives Song (Band, 1970); with no
	 * tags it is just Song. With no title only the uri is used, without the remote check, and a
	 * null item gives an empty argument. The result is wrapped by the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String metadata = "";

		if (item != null) {

			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (!hasArtist && !hasAlbum && !hasYear) {
					metadata = title;
				} else {
					metadata = title + " (";
					if (hasArtist) {
						metadata += artist;
						if (hasAlbum) {
							metadata += ", " + album;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasAlbum) {
						metadata += album;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}
					metadata += ")";
				}
				if (item.isRemote()) {
					if (metadata.length() > 0) {
						metadata += " ";
					}
					metadata += item.uri;
				}
			} else {
				String location = item.uri;
				if ((location != null) && (location.length() > 0)) {
					metadata += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, metadata);
	}

	/**
	 * Second step of setting a track as ringtone, notification or alarm sound, after
	 * write-settings access. The code and index go into fields first because the outcome arrives
	 * later, in a dialog listener or onRequestPermissionsResult. When storage access is already
	 * granted it acts at once: code 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM, so code 2 with index 5 makes track 5 the notification sound; other codes do
	 * nothing.
	 */
	private void requestStorageAndSetSound(final int pendingPermissionCode, final int pendingPermissionIndex) {
		this.pendingPermissionCode = pendingPermissionCode;
		this.pendingPermissionIndex = pendingPermissionIndex;
		if (android.support.v4.content.a_2.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the prompt explains first; only the
			// positive button goes on to the system request, with the stored code as request code
			// so onRequestPermissionsResult can route it. Any other button, or cancel, drops the
			// stored pair to -1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final Audio237722 activity = this;
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(activity,
																		  new String[]{
																		  Manifest.permission.
																		  WRITE_EXTERNAL_STORAGE},
											activity.pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										activity.pendingPermissionCode = -1;
										activity.pendingPermissionIndex = -1;
										break;
								}
							}
						};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
								  new DialogInterface.OnCancelListener() {
									  @Override
									  public void onCancel(DialogInterface dialog) {
										  activity.pendingPermissionCode = -1;
										  activity.pendingPermissionIndex = -1;
									  }
								  });
			} else {
				// No rationale needed, so the system request is made directly; its result returns
				// through onRequestPermissionsResult with the code as request code.
				ActivityCompat.requestPermissions(this,
												  new String[]{
												  Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingPermissionCode);
			}
		} else {
			switch (pendingPermissionCode) {
				case 1:
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after acting so a later activity result cannot repeat the same request.
			this.pendingPermissionCode = -1;
			this.pendingPermissionIndex = -1;
		}
	}
	/**
	 * -1 in both means no sound request is pending; onActivityResult checks both before resuming
	 * the flow.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Builds the controls and list, restores saved state, then gets the playlist one of three
	 * ways: a load request to the manager service, a playlist built from resource arrays, or,
	 * while the manager is busy, waiting for its broadcast. The receivers that deliver those
	 * broadcasts are registered only in onStart, which runs after this.
	 */
	@Override
    public void onCreate(Bundle instance) {
		super.onCreate(instance);
        setToolbarTitle(R.string.Audio237722_activity_title);

        // With an inflated id of NO_ID the inflated root keeps the id its own layout gives it; a
        // null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other controls only need the shared onClick.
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
        // The recycler has no null check, so the layout must contain it; the list position saved
        // in savePosition is restored later by bindPlaylistToList.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
		if (fallbackSourceId == -1) {
			fallbackSourceId = ThemeColors.getDefault(this);
		}
		boolean restored = false;
		// These reads mirror the keys written in onSaveInstanceState. restored becomes true when
		// the dialog was open or a fetch was running, which turns the playlist load's max age to
		// 0.
		if (instance != null) {
			showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
			restored = showingTrackInfo;
			lastBadHtml = instance.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restored = true;
			}
			trackInfoTitle = instance.getString("TrackInfoTitle");
	        trackInfoAlbum = instance.getString("TrackInfoAlbum");
	        trackInfoArtist = instance.getString("TrackInfoArtist");
	        trackInfoYear = instance.getString("TrackInfoYear");
	        trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
	        trackInfoDescription = instance.getString("TrackInfoDescription");
	        trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
			statusText = instance.getString("StatusText");
			// Reapplies the last title so the bar does not go blank after recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerPending = instance.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = instance.getBoolean("NeedRefreshAction");
			playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
		}
		// Reset on every create; when set, bindPlaylistToList or onServiceConnected starts track 0
		// and clears it.
		pendingPlayback = false;
		// While the manager service is still loading or expanding, no new request is sent here and
		// the playlist arrives later through PlaylistManagerReceiver.
		if (!Audio237722_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio237722_track_types, R.array.Audio237722_track_files);
			if (playlistExpandable) {
				// Keeps the refresh item in the menu for playlists the manager service builds.
				needRefreshAction = true;
				// One day, unless track info is being shown or restored
				loadPlaylist(!showingTrackInfo && !restored ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built at once from the file, title,
				// description and type arrays, with the saved shuffle and repeat modes, and bound
				// to the list. Its id string is the one expandPlaylist uses too.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio237722/playlist_719654_605300_237722";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio237722_track_files, R.array.Audio237722_track_titles,
						R.array.Audio237722_track_descriptions, R.array.Audio237722_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				bindPlaylistToList();
			}
		} else {
			// Only a fresh start lacks the bundle's flags, so only then are they recomputed; a
			// recreated instance keeps what was restored.
			if (instance == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio237722_track_types, R.array.Audio237722_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner, or queues it until the menu exists, while an earlier expansion is
			// still running.
			if (Audio237722_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme;
		// onToolbarSwatchReady later repeats this with the swatch's text color.
		applyThemeColors(-1);
	}

	/**
	 * Sets activeColor, derives inactiveColor as the toolbar theme's secondary text color, and
	 * tints each control with one of them; shuffle and repeat start inactive and the indicator
	 * methods recolor them by mode. -1 means take the color from the toolbar theme, so opaque
	 * white, whose int value is -1, is read the same way. When the theme attribute resolves to 0,
	 * inactiveColor equals activeColor, and for a -1 input activeColor keeps its previous value.
	 */
	private void applyThemeColors(int color) {

		// -1 means the active color is taken from the toolbar theme
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.activeColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, resId), this.activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Reads the mode saved under PLAYLIST_MODE in the shared AudioActivity preferences, with
	 * SEQUENTIAL as default. valueOf never returns null and throws IllegalArgumentException for a
	 * stored name that is not a constant, so the fallbacks to the playlist, the service and
	 * SEQUENTIAL run only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup for REPEAT_MODE with OFF as default; setRepeatMode writes the value that is read
	 * here.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Remembers the first fully visible row, or 0 when none is fully visible and the manager
	 * returns -1, in this activity's own preferences, with the playback state and current track;
	 * bindPlaylistToList scrolls back to listIndex. commit writes synchronously, so the values are
	 * stored before this returns.
	 */
	private void savePosition() {
		if (listLayoutManager != null) {
			int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * The intent names only the target file; the playlist itself reaches the manager through the
	 * static setCurrentPlaylist, which must therefore run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.SAVE", null, this,
			Audio237722_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237722_playlist.json");
		Audio237722_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back, including the LastBad7Html spelling, so renaming one
	 * side alone loses that value. The dialog's scroll offset is taken from the live view only
	 * while it is showing; otherwise TrackInfoScrollY is not written and onCreate reads its
	 * default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Written only while a fetch is running; onCreate treats its presence as a restore.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reads the player type, binds the player service once, and registers the three receivers; for
	 * the podcast type it also binds the cache service and registers its receiver. Registration
	 * here and removal in onStop limit broadcasts to the time the screen is visible. bindSeekBar
	 * at the end disables the bar until playerConnection has the service and calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bindService in the gap before onServiceConnected, while
		// serviceBound is still false.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Covers state, title, position, track and error broadcasts from the player;
		// AudioServiceReceiver drops them unless the service plays this screen's playlist.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Load, not-loaded, saved, expanded and error results from the playlist manager; these
		// action strings must match the ones PlaylistManagerReceiver compares.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// The podcast player keeps remote tracks in the download cache.
		if (playerType == PlayerType.PODCAST) {
			if (!cacheServiceBound) {
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
			// These cache actions use a different package prefix from the rest;
			// AudioCacheServiceReceiver compares the same strings, so both must change together.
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
		bindSeekBar();
	}

	/**
	 * Only manager-built playlists are refreshed on return: an EXPANDED status expands again,
	 * SAVED reloads the file if it is under a day old, and any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio237722_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
	        }
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
		// Saved in onPause, which comes before onStop and destruction, so the list position
		// survives either.
		savePosition();
		retainingInstance = false;
    }

    /**
     * Undoes onStart: saves a manager-built playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, and unregisters each receiver,
     * nulling each field so onStart creates it anew. Clearing serviceBound and bindRequested
     * together lets the next onStart bind again; titleView and seekBar are dropped so they are
     * looked up afresh.
     */
    @Override
	protected void onStop() {
        super.onStop();
		if (playlistExpandable && !Audio237722_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running track info fetch and stops the blink timer; the player service was
		// unbound in onStop, so only the reference is dropped here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
    }

	/**
	 * Return from the system write-settings screen opened by requestWriteSettingsAndSetSound. If
	 * writing is now allowed and a request is still stored, it moves on to the storage step with
	 * the same code and index; otherwise the request is dropped. Only the current permission is
	 * checked, not resultCode.
	 */
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingPermissionCode != -1) && (pendingPermissionIndex != -1)) {
						requestStorageAndSetSound(pendingPermissionCode,
												  pendingPermissionIndex);
					}
				} else{
					pendingPermissionCode = -1;
					pendingPermissionIndex = -1;
				}
				break;
			}
			default:
				break;
		}        
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override  
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio237722_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true ;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A swatch of -1 leaves the controls bar background alone; the text color is passed on, and
	 * applyThemeColors again reads -1 as take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Each control becomes an intent to the player service or, when the service is not playing
	 * this playlist, a change to the local playlist only.
	 */
	@Override
    public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play makes the service adopt this playlist, then starts it at the current index, or
			// 0 without a playlist; nothing happens until the service is bound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
			        getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// If the service plays this playlist, the service moves to the previous track;
				// otherwise only the local cursor moves and the rows redraw to mark the new
				// current row.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter _adapter = trackList.getAdapter();
						if (_adapter != null) {
							_adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
			    if (isPlayingCurrentPlaylist()) {
    				Intent intent = new Intent(audioService.getSkipAction(), null,
    						this, audioService.getClass());
    				startService(intent);
				} else {
 					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter _adapter = trackList.getAdapter();
						if (_adapter != null) {
							_adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
		        // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
		        // preferences.
		        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
		        } else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							   getString(R.string.audio_shuffle_is_off));
		        }
			} else if (viewId == R.id.indicator_repeat) {
		        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
		        Playlist.RepeatMode mode = getRepeatMode();
		        switch(mode) {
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
	
	@Override
	protected void onUserLeaveHint () {
    }

	/**
	 * Negative positions, such as -1 for a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
	        getActivityTitleForAnalytics();
		}
	}

	@Override
    public final void onCreateContextMenu (ContextMenu menu, int position) {

        // The menu item ids are track indices, used later to locate the track.

        if ((playlist != null) && playlist.isValidIndex(position)) {
            
            // A null item still gets a menu, headed by the generic title and without the track
            // info entry; the ringtone entry also needs a device with telephony. Each entry's
            // group id picks the action in onContextItemSelected.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO,
							 position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if ((ringtoneEnabled == true) && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position,
					0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled == true) {
				menu.add(MENU_GROUP_NOTIFICATION, position,
					0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled == true) {
				menu.add(MENU_GROUP_ALARM, position,
					0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled == true) {
			        menu.add(MENU_GROUP_SHARE, position,
					0, R.string.audio_context_menu_share);
			}
	    }   
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so it reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * False when the cache service is unbound or the location is null or empty; otherwise the
	 * string the cache service holds for the location is used as a file path, which must exist.
	 */
	private boolean cacheFileExists(String location) {
		return (cacheService != null) && (location != null) && (location.length() > 0)
				&& new File(cacheService.getString(location)).exists();
	}
	
	/**
	 * Share is pinned as a toolbar icon or removed. The refresh item is kept only when
	 * needRefreshAction is set; its reference goes into refreshMenuItem so the spinner methods can
	 * act on it, and a spinner asked for before the menu existed is applied now. Without it
	 * refreshMenuItem is nulled, so later requests are only recorded.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled == true) {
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
			if (refreshSpinnerPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}  

	/**
	 * Each dialog is created once per id and reused until removeDialog; onPrepareDialog fills it
	 * on each show. The track info dialog keeps its inflated view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and both its button and cancel clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).a(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).b();
				break;
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, forgets the item and removes
				// the dialog, so the next showDialog creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Shuffle items report not handled and so also reach the superclass; repeat items count as
	 * handled only with a playlist loaded.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch(itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Prefers the service's now-playing text unless it is empty or the no_track
			// placeholder, adding the uri for remote tracks; without a loaded track it describes
			// the local current track; with no text at all the fallback name is used. Example:
			// remote now-playing X at uri U gives the listening_to text for X, a space, then U.
			case R.id.share:
				Intent intent;
				String metadata = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
							    && !title.equals(getString(R.string.no_track))) {
					    metadata = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.isRemote()) {
						if (metadata.length() > 0) {
							metadata += " ";
						}
						metadata += item1.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					metadata = describeTrack(playlist.getCurrentItem());
				}

				if (metadata.length() == 0) {
					metadata = getString(R.string.listening_to,
							                 ThemeColors.getName(this, fallbackSourceId));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, metadata);       
				startActivity(intent);
				handled = true;
				break;
		    case R.id.stop:
			{
		        if (audioService != null) {
		            Intent ai = new Intent(audioService.getStopAction(), null,
		            		this, audioService.getClass());
                    startService(ai);
		        }
				handled = true;
				break;
		    }
			// Saves the list position first so the rebuilt list can scroll back to it, then asks
			// the manager to rebuild the playlist.
			case R.id.refresh:
				{
					savePosition();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the submenu entries that match the current modes each time the menu opens; an unknown
	 * repeat mode falls to the off entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem subitem = submenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
					    : R.id.shuffle_mode_on);
				if (subitem != null) {
				    subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subitem = submenu.findItem(resId);
				if (subitem != null) {
				    subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The item id is the track position and the group id picks the action, as set up in
	 * onCreateContextMenu; -1 and unknown groups go to the superclass. Each known group counts as
	 * handled even when its guard lets nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch(item.getGroupId()) {
				case MENU_GROUP_PLAY:
				{
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case MENU_GROUP_PLAY_ADVANCE:
				{
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			    // Pause and stop apply only when the chosen row is the current track of the
			    // playlist the service plays; autoplay is turned off first.
			    case MENU_GROUP_PAUSE:
			        if ((audioService != null) && (playlist != null)
				        && playlist.isSameAs(audioService.getPlaylist())
				        && playlist.isCurrentIndex(position)) {
					    audioService.startIndex = 0;
					    audioService.setAutoPlay(false);
					    Intent ai = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
					    startService(ai);
			        }
				break;

			    case MENU_GROUP_STOP:
			        if ((audioService != null) && (playlist != null)
				        && playlist.isSameAs(audioService.getPlaylist())
				        && playlist.isCurrentIndex(position)) {
					    audioService.startIndex = 0;
					    audioService.setAutoPlay(false);
					    Intent ai = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
					    startService(ai);
			        }
				break;

				// Restart rewinds the service if the row is the current track and writes 0 for the
				// track's uri into the cache service; the rows redraw only when something changed,
				// so a non-current row without the cache service changes nothing.
				case MENU_GROUP_RESTART:
			        if ((audioService != null) && (playlist != null)) {
						boolean isIndexCurrent = playlist.isSameAs(audioService.getPlaylist())
						        && playlist.isCurrentIndex(position);
						boolean refreshNeeded = false;
				        if (isIndexCurrent) {
						    audioService.startIndex = 0;
						    audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(position), 0);
							}
							refreshNeeded = true;
			            } else {
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(position), 0);
								refreshNeeded = true;
							}
						}
						if (refreshNeeded) {
							RecyclerView.Adapter _adapter = trackList.getAdapter();
							if (_adapter != null) {
								_adapter.notifyDataSetChanged();
							}
						}
					}
				break;

				// Only downloadable tracks that are not live streams are fetched, through the
				// bound cache service or, when unbound, an AudioCacheService intent carrying the
				// uri and an AUTOPLAY flag.
				case MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (item1.isDownloadable()
									&& !item1.type.isLiveStream()) {
								if (cacheService != null) {
		            				cacheService.download(item1.uri, false, true);
								} else {
									Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;

				case MENU_GROUP_DOWNLOAD_AUTO_PLAY:
				{
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (item1.isDownloadable()
									&& !item1.type.isLiveStream()) {
								if (cacheService != null) {
		            				cacheService.download(item1.uri, false, false);
								} else {
									Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;

				case MENU_GROUP_DELETE:
				{
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
		            		if (cacheService != null) {
			        			cacheService.deleteFile(item1.uri);
							} else {
								Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
						        startService(intent);
							}
						}
					}
				}
				break;
  
				// Cancelling needs the bound cache service; without it nothing is sent.
				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
		            		cacheService.cancelDownload(item1.uri);
						}
					}
				}
	         	break; 

				// Stores the item and shows the progress dialog; onPrepareDialog, which runs as
				// part of showing it, starts the fetch.
				case MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							item1.type.isLiveStream();
							pendingTrackInfoItem = item1;
							showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				}
				break;

				// Shares describeTrack's text for the chosen row, with a toast instead when the
				// playlist or the item is missing.
				case MENU_GROUP_SHARE:
				if (shareEnabled == true) {
					Intent intent;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String metadata = describeTrack(item1);
							if (metadata.length() == 0) {
								metadata = getString(R.string.listening_to,
										                 ThemeColors.getName(this, fallbackSourceId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, metadata);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
					break;

				// Each sound entry first needs write-settings access; with it the flow goes
				// straight to the storage step, otherwise the user is sent to the system screen
				// and onActivityResult resumes.
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled == true) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(PERMISSION_REQUEST_RINGTONE, position);
						} else {
							requestWriteSettingsAndSetSound(
								PERMISSION_REQUEST_RINGTONE, position);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION:
					if (notificationSoundEnabled == true) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(PERMISSION_REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettingsAndSetSound(
								PERMISSION_REQUEST_NOTIFICATION, position);
						}
					}
					break;

				case MENU_GROUP_ALARM:
					if (alarmSoundEnabled == true) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(PERMISSION_REQUEST_ALARM, position);
						} else {
							requestWriteSettingsAndSetSound(PERMISSION_REQUEST_ALARM, position);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * First step of the sound flow when write-settings access is missing. The code and index are
	 * stored before the prompt; the positive button opens the system screen for this package with
	 * request code 50, which returns through onActivityResult. Any other button, or cancel, clears
	 * the stored pair.
	 */
	private void requestWriteSettingsAndSetSound(final int pendingPermissionCode,
			                                     final int pendingPermissionIndex) {
		this.pendingPermissionCode = pendingPermissionCode;
		this.pendingPermissionIndex = pendingPermissionIndex;
		final Audio237722 activity = this;
		DialogInterface.OnClickListener listener =
			                           new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(android.provider.Settings
								.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
							activity.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						activity.pendingPermissionCode = -1;
						activity.pendingPermissionIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
						  new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  activity.pendingPermissionCode = -1;
								  activity.pendingPermissionIndex = -1;
							  }
						  });
	}

	/**
	 * Request codes 1 to 3 are the pending codes given to requestPermissions. A grant sets the
	 * sound from the stored index; an empty result, as a cancelled request gives, or a denial does
	 * nothing. The stored pair is cleared after every result, including codes handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && (grantResults[0] ==
												PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && (grantResults[0] ==
												PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && (grantResults[0] ==
												PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Runs each time either dialog is shown. For track info it copies the stored texts into the
	 * view, showing each section's heading, line and text only when the value is non-empty. For
	 * the progress dialog it starts the fetch that fits the item's source.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// Title
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// An empty title shows the track_has_no_title text rather than a blank.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						view.setText(getString(R.string.track_has_no_title));
					} else {
						view.setText(trackInfoTitle);
					}
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the view has been laid out
							// with the new text.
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
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			// Live streams ask for station metadata unless the uri equals lastBadHtml, in which
			// case empty info is shown without a fetch. Assets and files each use their own task
			// type.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask.ResultListener listener = new Audio237722$16(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new Audio237722$17(this, item);
					// Asset paths are relative to the playlist folder: uri song.mp3 with folder
					// audio opens audio/song.mp3, and a null or empty folder leaves the uri as is.
					// If the asset can't be opened the fetch state is cleared and empty info is
					// shown through the handler.
					if (item.isAsset()) {
					    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
					    try {
						    String absolutePath = item.uri;
						    String folder = playlist != null ? playlist.folder : null;
						    if ((folder != null) && !"".equals(folder)) {
							    absolutePath = folder + "/" + absolutePath;
							}
						    AssetFileDescriptor afd = getAssets().openFd(absolutePath);
						    task.execute(new AssetFileDescriptor[]{afd});
					    } catch(IOException ioerr) {
						    ioerr.printStackTrace();
							trackInfoTask = null;
						    pendingTrackInfoItem = null;
						    if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
						    }
					    }
				    } else {
						String path = item.uri;
					    FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{path});
					}
				}
			} else {
				// With no item, as after a restore without a fetch, only an error toast is posted.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio237722.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});					
				}
			}
		}
	}  

	private View trackInfoView;

	/**
	 * True only for a non-null location that differs from lastBadHtml; a null location counts as
	 * not new.
	 */
	private boolean isNewBadHtml(String location) {
		return (location != null) && !location.equals(lastBadHtml);
	}
	
	/**
	 * Fills the dialog texts from a fetch result; the empty result is recognised by identity with
	 * TrackInfo2.empty(). With a result, a non-empty song title goes under the item title after
	 * two line separators, e.g. Radio, a blank line, then Now Song, and the station block lists
	 * online or offline status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are always cleared, and the description always comes
	 * from the item.
	 */
	void storeTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
		    String NL = System.getProperty("line.separator");

			// Shoutcast status
			String icyDescription = trackInfo.getSongTitle();
        	if (icyDescription.length() > 0) {
			    trackInfoTitle = audioItem.title + NL + NL + icyDescription;
			} else {
        		trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = ((trackInfo.status != 0)
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + NL;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							                Integer.valueOf(trackInfo.currentListeners),
											Integer.valueOf(trackInfo.uniqueListeners))
						                        + NL;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
								                Integer.valueOf(trackInfo.peakListeners))
								                        + NL;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners,
								                Integer.valueOf(trackInfo.maxListeners))
								                        + NL;
			trackInfoShoutcast += getString(R.string.metadata_bitrate,
								                Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once, then posts the switch from progress dialog to info dialog to
	 * the handler, so it runs on the main thread even when called from a task callback. A new
	 * result starts scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						storeTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
						isNewBadHtml(item.uri);
					}
				});
			}
	}

	/**
	 * The first call creates the adapter and hands it the cache service, which may still be null;
	 * later calls only swap in the new playlist. It then scrolls to the row savePosition stored,
	 * and if playback is pending starts track 0 when the service is stopped, or paused on a
	 * different playlist.
	 */
	private void bindPlaylistToList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				PlaylistAdapter adapter =
						new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237722);
				trackList.setAdapter(adapter);
				// A cache loaded before the playlist shows in the new rows too.
				adapter.setCache(cacheService);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(android.content
					                                                   .Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (this.listLayoutManager != null) {
					listLayoutManager.scrollToPosition(index);
				}
			}

			if (this.pendingPlayback && (playlist != null) && (audioService != null)) {
				boolean isStale = playlist.isSameAs(audioService.getPlaylist()) == false;
				boolean isPaused = (audioService.isStopped()
						            || (audioService.isPaused() && isStale));
				if (isPaused) {
					playTrackAt(0);
				}
				pendingPlayback = false;
			}
		}
	}

    /**
     * Used by both sound permission steps; their listeners treat anything but the positive button
     * as refusal, and cancel resets the same stored pair.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
			                       DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.c.a(this).b(prompt).a(listener).b(listener)
			    .a(cancelListener).b().show();
    }

    /**
     * Asks the manager to load the saved JSON file; expiryInterval is the maximum age in
     * milliseconds, and the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
     * leading to expandPlaylist.
     */
    private void loadPlaylist(long expiryInterval) {
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.LOAD", null, this,
			Audio237722_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237722_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInterval);
		startService(intent);
	}
	
	/**
	 * Lines a newly loaded playlist up with the service before handing it over. With no service
	 * playlist it is handed over as is. If the service's playlist matches this.playlist, no index
	 * is realigned; if it is not the same playlist at all, the method returns without handing
	 * anything over. Otherwise the index comes from the service playlist when its item there is
	 * the service's current item, else from searching the new playlist by item and then by uri; an
	 * index failing isValidIndex is not applied. The playback state is then copied.
	 */
	private void restorePlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
			    Playlist.prepare();
			    if (audioServicePlaylist.matches(this.playlist) == false) {
				    if (audioServicePlaylist.isSameAs(playlist) == false) {
					    return;
					}
			        int currentIndex = audioServicePlaylist.getCurrentIndex();
			        if ((currentIndex == -1) || !AudioItem.areSame(
				            audioServicePlaylist.getItem(currentIndex),
					        audioService.getCurrentItem())) {
				        AudioItem serviceItem = audioService.getCurrentItem();
				        if (serviceItem != null) {
					        currentIndex = playlist.indexOf(serviceItem);
					        if (currentIndex == -1) {
				                currentIndex = playlist.indexOfUri(serviceItem.uri);
			                }
						} else {
					        currentIndex = -1;
				        }
			        }
			        if (playlist.isValidIndex(currentIndex)) {
				        playlist.setCurrentIndex(currentIndex);
			        }
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives the results of SetRingtoneService; both branches take no action.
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
	 * Installs playlists produced by the manager service. restart is decided before the field is
	 * replaced: true when the service has no playlist or the same one as the old list, and only
	 * then is the service switched to the new list. The saved shuffle and repeat modes override
	 * the ones the file holds.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean restart = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio237722_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylist(playlist);
					bindPlaylistToList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (restart == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindSeekBar();
					// A paused service playing this list makes the time label blink; stopBlinker
					// is what starts the timer.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						stopBlinker();
					}
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restart = (audioService != null)
					&& ((audioService.getPlaylist() == null)
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio237722_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylist(playlist);
					bindPlaylistToList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restart == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expansion has finished, so the spinner stops; this branch does not call
				// savePlaylist, since expandPlaylist's request already carries
				// SAVE_AFTER_EXPANDING.
				hideRefreshAction();
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name that is not a constant; only ERROR_EXPANDING
				// has an effect, stopping the spinner.
				String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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
	 * Whatever the action, each cache broadcast ends by handing the cache service to the adapter
	 * so the rows redraw their download states.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
				// The loaded entries are brought in line with the files and the player.
				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.activity = Audio237722.this;
				cacheUpdateTask.execute();
			} else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
				// showToast ignores a null or empty message, so an error broadcast without text
				// shows nothing.
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			} else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && (playlist != null)) {
				// Downloaded to be played: it plays from the cache.
				playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}
			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, so the label blinks
	 * while the timer runs; stopBlinker starts the timer and startBlinker ends it with the label
	 * shown.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

	/**
	 * Called while the player is not paused: the blinking ends, with the label forced visible.
	 */
	private void startBlinker() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for a ringtone, that the device has telephony; each failure
	 * shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * sound type.
	 */
	private void setSoundFromTrack(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.
								unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, getString(R.string.
					unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type for messages; only the three RingtoneManager types are accepted, and
	 * any other throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName = null;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	/**
	 * Yields audio_event: the lowercased activity name plus _event.
	 */
	private static String getAnalyticsEventName() {
		String activityName = "Audio";
		String eventName = activityName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and the player's state off the
	 * main thread, then redraws the rows if any entry changed. It reaches the playlist and
	 * services through activity, which must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio237722 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean fileListDirty;
			
			// Without a playlist or cache service nothing is checked and the result is false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Only when the service plays this playlist can a row be the current track.
					AudioItem currentItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					fileListDirty = false;
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the loop early.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								// Example: caching off and an entry marked downloaded: the flag is
								// cleared and the list becomes dirty, whether or not the file
								// still exists.
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Removable entries have the flag cleared, except when caching
								// is on and the cached file exists.
								if (cacheItem.downloaded
										&& !(cacheEnabled && activity.cacheFileExists(uri))) {
									activity.cacheService.putBoolean(uri, false);
									fileListDirty = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// With auto-download on, a queued entry starts downloading when
								// the track is downloadable and not live; otherwise an entry still
								// marked playing or streaming that is not the current track is
								// reset to STOPPED.
								if (autoDownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
		            					activity.cacheService.download(item.uri, false, false);
									}
								} else if (((cacheItemState == CacheItem.CacheState.PLAYING)
										|| (cacheItemState == CacheItem.CacheState.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
									fileListDirty = true;
								}
							}
							// The current track's entry then takes the player's live state:
							// STREAMING or PLAYING while it plays, PAUSED when paused; a stopped
							// player leaves it unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
										fileListDirty = true;
									} else {
										activity.cacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
										fileListDirty = true;
									}
								} else if (activity.audioService.isPaused()) {
    								activity.cacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
									fileListDirty = true;
								}
							}
						}
					}
				} else {
					// Without the player only the downloaded flags are checked.
					int count = activity.playlist.size();
					fileListDirty = false;
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.cacheFileExists(uri))) {
								activity.cacheService.putBoolean(uri, false);
								fileListDirty = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				fileListDirty = false;
			}
			return new Boolean(fileListDirty);
		}

		/**
		 * The redraw is skipped when the task was cancelled or the list is gone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean fileListDirty = (Boolean) result;
			if (!isCancelled() && fileListDirty && (activity.trackList != null)) {
			    RecyclerView.Adapter _adapter = activity.trackList.getAdapter();
				if (_adapter != null) {
					_adapter.notifyDataSetChanged();
				}
		    }
		}
		
	} 
	
	/**
	 * Applies player broadcasts to the controls only while the service plays this screen's
	 * playlist; broadcasts about any other list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
    			if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name. Preparing, Stopped and
					// Playing call startBlinker, which ends the blinking; Paused calls
					// stopBlinker, which starts it. Each state change redraws the rows.
					switch(AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							startBlinker();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							startBlinker();
							// Stopped blanks a real title but leaves the no_track placeholder in
							// place.
							if ((statusText != null) && !statusText.equals(
								getString(R.string.no_track))) {
									setTrackTitle("");
							}
							break;
						case Playing:
							bindSeekBar();
							updatePlayPauseButtons(true);
 							startBlinker();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							stopBlinker();
							break;
						default:
							break;
					}
					RecyclerView.Adapter _adapter = trackList.getAdapter();
					if (_adapter != null) {
						_adapter.notifyDataSetChanged();
					}
    			} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
	    			// The position extra defaults to 0 and is used both as bar progress and,
	    			// formatted, as the current-time text.
	    			if (seekBar != null) {
		    			int seekPosition = intent.getIntExtra(
							"com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
		    	    	seekBar.setProgress(seekPosition);
		    	    	setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
    			} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
						"com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. While stopped, new text is
					// blanked if a real title is already showing.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if ((audioService != null) 
							    && (audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(
								    getString(R.string.no_track))) {
									// Title loaded but never played, so don't show
									nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
    			} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
	    	    } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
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
	 * Shows one of play and pause: pause only when playing is true and the service plays this
	 * playlist, so a service playing another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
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
	
	/**
	 * statusText is updated even when the view can't be found, so the title still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * False whenever the service is unbound or no playlist is loaded.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isControllingThisList = (audioService != null)
				&& (this.playlist != null) && (this.playlist.isSameAs(audioService.getPlaylist()));
		return isControllingThisList;
	}

	// Called when the player pauses: the label blinks.
	private void stopBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Looks the bar up afresh and enables it only when the service plays this playlist. With a
	 * track it sets the maximum to the duration, fills both time labels with 0:00 for a -1
	 * position or duration, and while playing starts progressUpdater one second later. A drag by
	 * the user seeks the service and updates the label; otherwise the bar is disabled.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// titleView is null after onStop or playTrackAt, and then the title is
					// refreshed from the service.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar barView, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
				    	        	audioService.seekTo(progress);
								}
				    	        setCurrentTimeText(TimeFormatter.format(progress));
						    }
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar barView) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar barView) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
    	        seekBar.setEnabled(false);
    	    }
    	}
	}

	/**
	 * Zeroes the bar and the current-time label without touching the maximum.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
	    }   
        if (seekBar != null) {
			seekBar.setProgress(0);
	    }
		setCurrentTimeText("0:00");
	}

	/**
	 * With the refresh item available the spinner is applied now and nothing stays pending;
	 * otherwise the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Also drops a remembered request, so a menu created later won't show the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * Gives the manager a playlist built from only the id and current modes, then asks it to fill
	 * it from the four resource arrays and save it to the JSON file. The spinner shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio237722_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio237722/playlist_719654_605300_237722";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio237722_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio237722_track_files);
	    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 
		    R.array.Audio237722_track_titles);
	    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		    R.array.Audio237722_track_descriptions);
	    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		    R.array.Audio237722_track_types);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
				"Audio237722_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Moves the local cursor, then plays only if the adapter has an item at that index and the
	 * service is bound: the service adopts this playlist and gets a play intent with the index.
	 * titleView is dropped so bindSeekBar refreshes the title; if the service is not yet bound,
	 * the same intent is used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, 
				this, audioService.getClass());
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Reuses one Toast and replaces its text, so rapid messages update in place; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
	 * playlist, which is reshuffled only when its order differs from the local one or there is no
	 * local playlist. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it; the
	 * toast appears only for a non-empty message, so menu choices passing null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleNeeded = (playlist != null)
						                        ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (shuffleNeeded) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: service, local playlist, indicator, the REPEAT_MODE preference,
	 * then an optional toast.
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
				        "com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only recolors to the active color and keeps the current drawable; SEQUENTIAL and any
	 * other value restore the plain icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the single-repeat icon and ALL_TRACKS the plain one, both ending in the
	 * active color; OFF and any other value use the plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
		                ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;

	// Context menu groups
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ADVANCE = 15;
	private static final int MENU_GROUP_TRACK_INFO = 6;
			
	/**
	 * Group ids must stay distinct because onContextItemSelected switches on them; the item id
	 * slot carries the track position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;

	private  static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_AUTO_PLAY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

	private  static final int MENU_GROUP_PAUSE = 16;
	private  static final int MENU_GROUP_STOP = 17;
	private  static final int MENU_GROUP_RESTART = 18;

	private  static final int MENU_GROUP_DELETE = 19;
	private  static final int MENU_GROUP_SHARE = 4;

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on them.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	private boolean pendingPlayback;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * 1 to 3 serve both as stored pending codes and as runtime permission request codes; 50 is the
	 * activity request code for the write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Replaced in onStart from PodcastPreferences; only PODCAST brings in the cache service.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private boolean cacheServiceBound;
	/**
	 * Refreshes the bar and time label from the service once a second by reposting itself while
	 * the service plays, and stops once playback stops or the bar is gone. A -1 position shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");						
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Takes the service from the binder's reference and refreshes the bar. If the service already
	 * holds a non-empty playlist that is the same as ours, the activity adopts the service's
	 * instance so both share one object; if the service's playlist is empty or missing, the
	 * service takes ours. A pending playback then starts at track 0, and the mode indicators are
	 * redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			bindSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinker();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
				    audioService.setPlaylist(playlist);
				    audioService.startIndex = 0;
				    audioService.setAutoPlay(false);
				}
				if (pendingPlayback) {
				    playTrackAt(0);
				    pendingPlayback = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Queues loading of this screen's cache file; a LOADED broadcast from the cache service starts
	 * CacheUpdateTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueLoad("Audio237722_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheManager = null;
		}
	};

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio237722 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio237722 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio237722 activity) {
		if (activity.trackInfoView != null) {
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
