/*
 * Runs playlist work in the background as an IntentService. LOAD reads a playlist file and turns
 * it down when it is too old. EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Intents are handled one at a time on
 * the worker thread, but CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * running loader or expander at once. Each step stores its PlaylistStatus in a field and in shared
 * preferences, and results go out as broadcasts.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238604_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and the package-private static accessors expose it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread in onHandleIntent and the main thread in
	 * onStartCommand and onDestroy both read and write them.
	 */
	private volatile PlaylistStatus status;	
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Standard allocation constructor.
	 * 
	 */
	public Audio238604_PlaylistManager() {
		super("Audio238604_PlaylistManager");
		
		// This sets only the field; nothing reaches shared preferences until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
		
	}//Audio238604_PlaylistManager constructor.
	
	/**
	 * Standard <code>IntentService</code> on-create-service 
	 * life-cycle event callback.
	 * If you override this method, make sure you call <code>super()</code>
	 * 
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}//onCreate()
	
	/**
	 * Standard <code>Service</code> on-start-command 
	 * life-cycle event callback.
	 * <p>&nbsp;</p>
	 * If you override this method, make sure you call <code>super()</code>
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action;
			
			action = intent.getAction();
			
			// CANCEL is handled here rather than in onHandleIntent, because intents wait there
			// behind the one in progress, while this runs at once on the main thread.
			if("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag covers work that has not yet created a loader or expander; the two
				// calls below stop work already under way.
				cancelled = true;
				if(playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and it reaches onHandleIntent, whose
		// CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand(Intent, int, int)
	
	/**
	 * Standard <code>IntentService</code> on-destroy-service 
	 * life-cycle event callback.
	 * If you override this method, make sure you call <code>super()</code>
	 * 
	 */
	@Override
	public void onDestroy() {
		
		// While saving, playlistStorage holds the loader that writes the file, so its state is
		// left alone; the expander is cancelled in any status.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStorage != null) {
				if(playlistStorage.isRunning() || playlistStorage.isPending()) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning()
				||
				expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();

	}//onDestroy()

	/**
	 * Standard <code>IntentService</code> callback method.<br>
	 * Override this method to do your asynchronous processing of requests sent
	 * to you via {@link #startService(Intent)}.
	 * If you override this method, make sure you call <code>super()</code>
	 * 
	 * @param intent Intent describing the requested operation.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			String action;

			action = intent.getAction();
			
			if("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.LOAD".equals(action)) {
				Playlist pl;
				String filename;
				long maxAge;
				
				// Recorded before any check, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms, one day, when the caller gives no age.
				maxAge = intent.getLongExtra(
						"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				// A null or empty filename fails at once with ERROR_LOADING and no read is tried.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					pl = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns. A loader left cancelled counts
					// as cancelled even if a playlist came back.
					if(cancelled
							||
							(playlistStorage != null
							&&
							playlistStorage.isCancelled())
							||
							(expander != null
							&&
							expander.isCancelled())
								) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if(pl != null) {
						if(pl != null) {
							Intent i;
							
							i = new Intent();
							
							i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
								
							// The current playlist is replaced before sending, so a receiver
							// calling getCurrentPlaylist sees the new one.
							setCurrentPlaylist(pl);
							i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",filename);
							sendBroadcast(i);
						}
					} else {
						Intent i;
						
						i = new Intent();
						
						i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// pl is null without cancellation; the STATUS extra carries whatever
						// loadPlaylist left, for example STALE for a file older than maxAge or
						// NOT_FOUND for a missing one.
						i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS",status.name());
						i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",filename);
						sendBroadcast(i);
					}
				}
				
				
			} else if("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist pl;
				String playlistId;

				setStatus(PlaylistStatus.EXPANDING);
	
				// EXPAND works on the playlist already held, so a LOAD must have set it first;
				// with none, the error broadcast carries neither filename nor id.
				pl = currentPlaylist;
				if(pl != null) {
		            String[] files;
		            String[] titles;
		            String[] descriptions;
		            String[] trackTypes;
			        int files_id;
			        int titles_id;
			        int descriptions_id;
			        int trackTypes_id;
			        String filename;
			        boolean saveAfterExpanding;

			        // The id is kept apart from pl because pl may become null or the expanded
			        // playlist before the result is reported.
			        playlistId = pl.id;
					// Each extra is the resource id of a string array; the four arrays go to
					// expand together.
					files_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",0);
					titles_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",0);
					descriptions_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					trackTypes_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing (null) one still reads the
					// flag, and savePlaylist then ends in ERROR_SAVING.
					saveAfterExpanding = "".equals(filename)
											? false
											: intent.getBooleanExtra(
													"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
													false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,pl.id);
						pl = null;
						return;
					} else {
						if(pl != null) {
							Resources resources;
						
							resources = getResources();
							if(resources != null) {
								// Kept in the field so that CANCEL or onDestroy on the main thread
								// can cancel it while expand runs.
								expander = new Playlist.PlaylistExpander(pl.id,pl.title);
								if(expander != null) {

									files = resources.getStringArray(files_id);
									titles = resources.getStringArray(titles_id);
									descriptions = resources.getStringArray(descriptions_id);
									trackTypes = resources.getStringArray(trackTypes_id);
								
									// The expanded playlist keeps the description, author, category and
									// image of the current one.
									expander.description = pl.description;
									expander.author = pl.author;
									expander.category = pl.category;
									expander.image = pl.image;
									pl = expander.expand(files,titles,descriptions,trackTypes).build();
								} else {
									pl = null;
								}
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}
					
					// This is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when expand returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if(pl != null) {
						Intent i;

						setStatus(PlaylistStatus.EXPANDED);
						
						if(pl != null) {
							i = new Intent();
							i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
								
							setCurrentPlaylist(pl);
							i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",pl.id);
							sendBroadcast(i);
						}
						// The save happens only after the EXPANDED broadcast has gone out;
						// savePlaylist then moves the status on to SAVING and SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(pl,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);					
				}
			} else if("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.SAVE".equals(action)) {
				Playlist pl;
				String filename;

				setStatus(PlaylistStatus.SAVING);

				// SAVE takes whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				pl = currentPlaylist;
				filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				
				savePlaylist(pl,filename);
				
			} else if("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}//onHandleIntent(Intent)
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Reads the name setStatus stored under STATUS and gives UNKNOWN when nothing was ever stored;
	 * it is static, so any component with a context can query it.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ans;
		SharedPreferences prefs;
		
		ans = PlaylistStatus.UNKNOWN;
		
		prefs = cw.getSharedPreferences(
					"com.example.player.All.fayrouz2018.Audio238604.PlaylistManager",
					Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			ans = PlaylistStatus.valueOf(
					prefs.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return ans;
	}//getStatus(ContextWrapper)

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}//isExpanding(ContextWrapper)
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks report true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status;
		
		status = getStatus(cw);
		
		return (status == PlaylistStatus.LOADING
				||
				status == PlaylistStatus.EXPANDING);
	}//isLoading(ContextWrapper)

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status;
		
		status = getStatus(cw);
		
		return (status == PlaylistStatus.SAVING
				||
				status == PlaylistStatus.EXPANDING);
	}//isSaving(ContextWrapper)

	/**
	 * maxAgeMillis is the maximum file age in ms, and 0 or less turns off the age check. A negative
	 * age, meaning a timestamp in the future, counts as stale. Example: with a limit of 86400000
	 * and a file modified 25 h ago, the age is 90000000, so the status is STALE and the method
	 * returns null.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		Playlist pl;
		
		pl = null;
		
		playlistStorage = new Playlist.PlaylistLoader();
		if(playlistStorage != null) {
			try {
				long now;
			
				// The time is taken before the file is read, so the age is measured from when
				// loading began.
				now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sees the cancellation and
				// reports CANCELLED_LOADING.
				if(!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long age;
				
					age = now - playlistStorage.timestamp;
				
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of it, and the compiler rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}//loadPlaylist(String, long)
	
	
	/**
	 * Stores the status in the field and in shared preferences through commit, which writes at
	 * once, so the stored value is in place before any broadcast the caller sends next.
	 */
	private void setStatus(PlaylistStatus val) {
		
		status = val;
		
		SharedPreferences prefs;
	
		prefs = getSharedPreferences(
					"com.example.player.All.fayrouz2018.Audio238604.PlaylistManager",
					Context.MODE_PRIVATE);
	
		if(prefs != null) {
			SharedPreferences.Editor e;
			
			e = prefs.edit();
			if(e != null) {
				e.putString("STATUS",val.name());
				e.commit();
			}
		}
	}//setStatus(PlaylistStatus);

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename, then sends PLAYLIST_SAVED
	 * and returns early; every other path, including an IOException, falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		boolean ok;
		
		ok = (playlist != null
				&&
				!(filename == null || "".equals(filename)));
		if(ok) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistStorage with this writer means onDestroy's SAVING check protects
			// it.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			
			if(playlistStorage == null) {
				return;
			} else {
				try {				
					playlistStorage.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i;
					
					i = new Intent();
					
					i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
						
					i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",filename);
					sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}//savePlaylist(Playlist, String);

	
	/**
	 * The STATUS extra comes from the status field, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent i;
		
		i = new Intent();
		i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS",status.name());
		if(filename != null) {
			i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",filename);
		}
		if(playlistId != null) {
			i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		sendBroadcast(i);
	}//broadcastError(String, String)

	
}//Audio238604_PlaylistManager class
