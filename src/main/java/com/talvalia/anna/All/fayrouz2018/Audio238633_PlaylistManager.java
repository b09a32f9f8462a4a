/*
 * Runs playlist load, expand and save requests on the service's worker thread and keeps the result
 * in a static field that other code reads through getCurrentPlaylist. Each step records a
 * PlaylistStatus through setStatus, which holds it in memory and commits it to shared preferences,
 * so the static status helpers can read it from any ContextWrapper. Results go out as broadcasts
 * whose actions start with BROADCAST_ACTION_PREFIX, and failures go through broadcastError with
 * the current status name. Expanding works on whatever playlist is current, which a load or
 * setCurrentPlaylist must provide first, and can then chain into a save. Cancel requests are
 * handled in onStartCommand on the main thread, where they mark the active loader and expander.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one queued intent at a time, so loader and expander refer to the request
 * being handled or the last one handled.
 */
public class Audio238633_PlaylistManager extends IntentService {

	/**
	 * Actions and extras are the prefix plus a suffix, so senders and receivers must match the
	 * full string.
	 */
	public static final String ACTION_PREFIX =
			"com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.action.";

	public static final String BROADCAST_ACTION_PREFIX =
			"com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.";

	public static final String EXTRA_PREFIX =
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.";

	/**
	 * load playlist, receive PLAYLIST_LOADED | PLAYLIST_NOT_LOADED
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	/**
	 * expand playlist, receive PLAYLIST_EXPANDED
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	/**
	 * save playlist, receive PLAYLIST_SAVED
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * cancel
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Holds a PlaylistStatus name, which getStatus-style readers can turn back with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Resource ids of string arrays that the expand branch reads. They default to 0 when absent,
	 * so an expand request must supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Read by the load branch, which uses 86400000 ms (24 h) when the extra is missing. A value of
	 * zero or less turns off the freshness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Shared by setStatus and getStatus; mode 0 is private to the app.
	 */
	public static final String PLAYLIST_MANAGER_SHARED_PREFS =
			"com.example.dev.All.fayrouz2018.Audio238633.PlaylistManager";

	public static final String PREFS_STATUS = "STATUS";

	/**
	 * current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * request to cancel
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor
	 */
	public Audio238633_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio238633_PlaylistManager");
	}

	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when loading was neither cancelled nor failed and the result is
	 * fresh. Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING.
	 * If the loader is cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// load playlist
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Taken before load so the time spent reading the file does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// neither cancelled nor failed
					final long ageMillis = now - this.loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 10 h old, ageMillis is 36000000,
					// so the playlist counts as fresh. A timestamp in the future gives a negative
					// age and counts as stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// older than maxAgeMillis..
						setStatus(PlaylistStatus.STALE);
					} else {
						// fresh enough..
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					// A cancelled loader that has not failed sets no status here.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// just skip
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * @param playlist to set as current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist to file
	 *
	 * @param playlist to save
	 * @param filename to save as
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);

				// SAVED is committed before the broadcast, so receivers that call getStatus see
				// it.
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(broadcastIntent);

				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or an IOException from save. A null filename is broadcast
		// without the filename extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREFS_STATUS, this.status.name());
				// commit writes synchronously, so the broadcast that follows a status change never
				// runs ahead of the stored value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status setStatus wrote last, which tells receivers which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress is left alone.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// An empty or missing filename fails at once, without creating a loader.
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					// load playlist
					final Playlist playlist = loadPlaylist(file, maxAgeMillis);

					// Cancellation is checked after the load returns and takes priority over any
					// result. The expander check can match an expander left from an earlier expand
					// request.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before sending so a receiver that calls getCurrentPlaylist
								// gets the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, file);

								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, file);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so a load that replaces currentPlaylist during expansion does not
				// change the source.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveAsFile = intent.getStringExtra(EXTRA_FILENAME);

					// A missing filename passes this test, and savePlaylist then reports
					// ERROR_SAVING for the null name.
					final boolean saveAfterExpanding =
							(!"".equals(saveAsFile) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// Checked before the expander is built, so a cancel that arrived earlier ends
					// the request without reading resources.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();

							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypesStr = resources.getStringArray(trackTypesResId);

									// Copied from the source so the expanded playlist keeps its
									// description, author, category and image.
									this.expander.description = playlist.description;
									this.expander.author = playlist.author;
									this.expander.category = playlist.category;
									this.expander.image = playlist.image;

									expandedPlaylist = this.expander
											.expand(files, titles, descriptions, trackTypesStr)
											.build();
								}
							}
						}
					}

					// A cancel during expand wins over a built result; the result is then dropped
					// and currentPlaylist keeps the unexpanded playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast, as in the load branch.
								currentPlaylist = expandedPlaylist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								sendBroadcast(broadcastIntent);
							}

							// The save runs after PLAYLIST_EXPANDED is sent, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveAsFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist, so an invalid request still shows
				// SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread while the worker may still be loading or expanding. The
				// volatile fields let the worker see the flag and the loader state.
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping triggers onDestroy, which repeats the loader and expander cancellation
				// for work that is still running or pending.
				stopSelf();
			}
		}

		// The cancel intent is still queued by super, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
