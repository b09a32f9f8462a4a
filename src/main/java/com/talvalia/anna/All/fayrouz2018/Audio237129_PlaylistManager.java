package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fournit des services pour manipuler les listes de lecture.
 * <p>L'action d'un service est indiquée par un {@linkplain android.content.Intent Intent}, définissant l'action à entreprendre.
 * Les actions possibles sont LOAD pour charger une liste depuis un fichier,
 * SAVE pour enregistrer une liste dans un fichier, EXPAND pour importer les éléments d'une liste,
 * et CANCEL pour annuler les opérations en cours.
 * Les informations d'une action se trouvent dans les données de l'intent.
 * <p>Pendant son fonctionnement, le service envoie des messages
 * permettant de suivre l'avancement des opérations.
 * Les messages sont des intents contenant, selon le cas, le statut de la liste de lecture,
 * le nom du fichier en cas de chargement ou de sauvegarde,
 * ou l'identificateur de liste pour une importation.
 * L'action du message est soit ERROR,
 * soit PLAYLIST_NOT_LOADED, PLAYLIST_LOADED,
 * PLAYLIST_SAVED, soit PLAYLIST_EXPANDED.
 */
public class Audio237129_PlaylistManager extends IntentService {
    
    //
    // Liste de lecture courante
    //
    
    /** Liste de lecture courante */
    private static Playlist currentPlaylist = null;
    
    /** Retourne la liste de lecture courante. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Change la liste de lecture courante. */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    //
    // Fichier courant et état
    //
    
    volatile private Playlist.PlaylistLoader fileTask;   // chargement ou sauvegarde dans un fichier 
    volatile private Playlist.PlaylistExpander expandTask;  // expansion d'une liste de lecture
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for every later intent
     * this service instance handles.
     */
    volatile private boolean cancelled = false;  // demande d'annulation
    
    /**
     * Mirrors the value that setStatus persists; the static helpers have no instance and read the
     * persisted copy instead.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN; // statut du service/de la liste courante
    
    /** Retourne le statut du service / de la liste de lecture courante. */
    static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes.
        SharedPreferences prefs = owner.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager",
                                                             Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	// valueOf throws IllegalArgumentException if the stored text is not the name of a
        	// PlaylistStatus constant.
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /** Indique si le processus est en train d'importer une liste. */
    static boolean isExpanding(ContextWrapper owner) {
    	return readStatus(owner) == PlaylistStatus.EXPANDING;
    }
    
    /** Indique si le processus est en train de charger ou d'importer une liste. */
    static boolean isLoadingOrExpanding(ContextWrapper owner) {
    	PlaylistStatus current = readStatus(owner);
    	return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    
    /** Indique si le processus est en train d'enregistrer ou d'importer une liste. */
    static boolean isSavingOrExpanding(ContextWrapper owner) {
    	PlaylistStatus current = readStatus(owner);
    	return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }
	
	//
	// Constructeur
	//
	
	public Audio237129_PlaylistManager() {
		super("Audio237129_PlaylistManager");
	}

	//
	// Système
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/** Annule les opérations en cours. */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	/** Pour lancer une action, envoyer un Intent contenant l'action à entreprendre en utilisant startService. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent takes intents one
			// at a time and would see it only after the running operation ends.
			if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Traite un intent contenant l'action à entreprendre (LOAD, SAVE, EXPAND).
	 * L'action sera effectuée dans le fil du service, attendant si nécessaire
	 * la fin des opérations précédentes.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // Default maximum age: 24 h × 3600 s × 1000 ms = 86400000 ms.
                long maxAgeMS = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                    86400000L);
		        Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMS);
					// Checked only after loading returns, so a load that already finished is still
					// discarded as cancelled.
					if (cancelled
							|| (fileTask != null && fileTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Set before sending, so receivers calling getCurrentPlaylist see the
		                    // new list. Status stays FRESH, as loadPlaylist set it.
		                    currentPlaylist = loadedPlaylist;
		                    broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
		                    sendBroadcast(broadcast);
						}
					} else {
	                    // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING
	                    // from loadPlaylist.
	                    Intent broadcast = new Intent();
	                    broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
	                    broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
	                    sendBroadcast(broadcast);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String listId = null;
				Playlist playlist = null;
				Playlist.PlaylistExpander task;
				// Works on a snapshot, so replacing the current list meanwhile does not affect
				// this expansion.
				Playlist srcPlaylist = currentPlaylist;
				boolean saveResult = false;
				if (srcPlaylist != null) {
					listId = srcPlaylist.id;
					// A missing extra leaves id 0, which is not a valid resource id;
					// getStringArray then throws Resources.NotFoundException.
					int urlsRes = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsRes = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesRes = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a save can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveResult = intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							task = expandTask = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (task != null) {
								String[] trackFiles = res.getStringArray(urlsRes);
								String[] trackTitles = res.getStringArray(titlesRes);
								String[] trackDescs = res.getStringArray(descsRes);
								String[] trackTypes = res.getStringArray(typesRes);
								task.author = srcPlaylist.author;
								task.description = srcPlaylist.description;
								task.image = srcPlaylist.image;
								task.category = srcPlaylist.category;
								playlist = task.expand(trackFiles, trackTitles, trackDescs, trackTypes).build();
							}
						}
					}
					// A cancelled expansion is reported as cancelled even if expand returned a
					// list.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Replaced before broadcasting, as for LOAD.
		                    currentPlaylist = playlist;
		                    broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    sendBroadcast(broadcast);
						}
	                    if (saveResult) {
	                    	// Runs after the EXPANDED broadcast; a failed save sends its own ERROR
	                    	// and leaves the status at ERROR_SAVING.
	                    	savePlaylist(playlist, filename);
	                    }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				} else {
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME"));
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.CANCEL".equals(action)) {
				// traité dans onStartCommand
			}
		}
	}
	
    /** Charge une liste de lecture depuis un fichier. */
    private Playlist loadPlaylist(String fileName, long maxAgeMS) {
    	Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
    	if (fileTask != null) {
    		try {
    			long now = System.currentTimeMillis();
    			fileTask.load(this, fileName);
    			if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
    				// Example: a file saved one hour ago gives age 3600000, within the default
    				// 86400000, so it is fresh. A timestamp in the future gives a negative age and
    				// is treated as too old.
    				long age = now - fileTask.timestamp;
    				if (age < 0 || age > maxAgeMS) {
    					// A maxAgeMS of zero or less disables the limit, so even a too-old or
    					// future-dated file is accepted.
    					if (maxAgeMS > 0) {
    						setStatus(PlaylistStatus.STALE);
    					} else {
    						result = fileTask.getPlaylist(this);
    						setStatus(PlaylistStatus.FRESH);
    					}
    				} else {
    					result = fileTask.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
    			} else if (fileTask.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
    }
    
    /** Enregistre une liste de lecture dans un fichier. */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveFailed = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileTask, so a later CANCEL targets this write; onDestroy leaves it alone
			// while the status is SAVING.
			fileTask = new Playlist.PlaylistLoader(playlist); 
			if (fileTask != null) {
	    		try {
					if (false) {
						throw new IOException();
					} else { 
						fileTask.save(this, filename);
					saveFailed = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
		            broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
		            sendBroadcast(broadcast);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from write.
		if (saveFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
    /** Enregistre un statut. */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager",
                MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor e = prefs.edit();
    		if (e != null) {
    			e.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so readStatus sees the new value as soon as this
    			// returns.
    			e.commit();
    		}
    	}
    }
    
    /** Envoie un message d'erreur. */
    private void broadcastError(String filename, String listId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must set the failure status before calling.
        broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (listId != null) {
        	broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", listId);
        }
        sendBroadcast(broadcast);
    }

}
