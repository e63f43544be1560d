/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can query progress from
 * any context. Loading fills the static currentPlaylist. Expanding replaces it with a playlist
 * built from string-array resources and can chain into saving, and saving writes currentPlaylist
 * to a file. A cancel intent is acted on in onStartCommand on the main thread before being passed
 * to super, which sets a flag and cancels the active loader or expander.
 */
package com.evnevio.cakmadae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists
 */
public class Audio598165_PlaylistManager extends IntentService {

    /**
     * Preference file and key under which setStatus persists the status name; readStatus reads
     * them back.
     */
    private final static String PREFS_FILENAME = "com.evnevio.cakmadae.Audio598165.PlaylistManager";
    private final static String PREFS_STATUS_VAR = "STATUS";
    /**
     * Extra keys shared by the request intents and the outgoing broadcasts.
     */
    private final static String FILENAME_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME";
    private final static String PLAYLIST_ID_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.PLAYLIST_ID";
    private final static String STATUS_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.STATUS";
    private final static String MAX_AGE_MS_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String FILES_RES_ID_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID";
    private final static String TITLES_RES_ID_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Package-visible so other classes can ask for a save after expanding; it is honoured only
     * when the filename extra is not an empty string.
     */
    final static String SAVE_AFTER_EXPANDING_EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private final static String PLAYLIST_LOADED_BROADCAST = "com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_SAVED_BROADCAST = "com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_EXPANDED_BROADCAST = "com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_NOT_LOADED_BROADCAST = "com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ERROR_BROADCAST = "com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions dispatched by onHandleIntent; CANCEL does its work in onStartCommand
     * instead.
     */
    private final static String LOAD_ACTION = "com.evnevio.cakmadae.Audio598165.PlaylistManager.action.LOAD";
    private final static String SAVE_ACTION = "com.evnevio.cakmadae.Audio598165.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.evnevio.cakmadae.Audio598165.PlaylistManager.action.CANCEL";
    private static final String EXPAND_ACTION = "com.evnevio.cakmadae.Audio598165.PlaylistManager.action.EXPAND";

    /** Shared between different instances */
    private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays true for the life of this service instance and makes the LOAD and EXPAND
	 * branches end as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that makes this service load a playlist.
     * 
     * @param context
     *            context in which the intent will be used
     * @param playlistFilename
     *            name of the playlist file
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio598165_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        // A max age of 0 turns off the staleness check, so a file of any age is accepted; intents
        // without this extra get one day in onHandleIntent.
        intent.putExtra(MAX_AGE_MS_EXTRA, 0L);
        return intent;
    }

    public Audio598165_PlaylistManager() {
        super("Audio598165_PlaylistManager");
    }

    /**
     * Tries to load the playlist from the specified file.
     * 
     * @param playlistFilename
     *            name of the playlist file
     * @param maxAge
     *            maximum age of the cached playlist in milliseconds, 0 disables
     *            the age check
     * @return the playlist or null when it could not be loaded
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so a cancel or onDestroy can mark this loader cancelled while load is
        // still running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // Returns null here, and onHandleIntent then checks the loader for cancellation.
                if (loader.isCancelled() || loader.hasFailed()) { return playlist; }
                long age = now - loader.savedTimeMillis;

                // Example: with maxAge 86400000 (one day) and a file saved 90000000 ms before now,
                // age exceeds maxAge, giving STALE and a null result. A negative age, meaning the
                // saved time is after now, also counts as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Load the played tracks and the current index from the
                    // file
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before PLAYLIST_LOADED is broadcast.
                    AudioService.playlistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from read errors; both yield null and end in
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the manager.
     * 
     * @param context
     *            context in which it will be used
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_VAR)) {
            String stored = preferences.getString(PREFS_STATUS_VAR, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored name matches no constant, so
            // renaming a PlaylistStatus constant breaks previously stored values.
            status = PlaylistStatus.valueOf(stored);
        }
        return status;
    }

    public static String getActionPrefix() {
        // Matches the start of the action and broadcast names above, letting callers build or
        // filter them.
        return "com.evnevio.cakmadae.Audio598165.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist in the file.
     * 
     * @param playlistToSave
     *            playlist for saving
     * @param filename
     *            name of the playlist file
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Missing input fails without touching any file and reports ERROR_SAVING, adding the
        // filename extra only when it is non-null.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means onDestroy sees this saving loader, but it skips cancellation
        // because status is SAVING.
        loader = new Playlist.PlaylistFile(playlistToSave);
        if (loader == null) { return; }

        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so static readers see the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus(PREFS_STATUS_VAR, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(name, value.name());
                settingsEditor.commit();
            }
        }
    }

	private void broadcastError(String playlistFilename, String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(ERROR_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name carries the reason, for example ERROR_LOADING or CANCELLED_EXPANDING.
    	intent.putExtra(STATUS_EXTRA, status.name()); 
    	if (playlistFilename != null) { intent.putExtra(FILENAME_EXTRA, playlistFilename); }
    	if (playlistId != null) { intent.putExtra(PLAYLIST_ID_EXTRA, playlistId); }
    	broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, not the field, so they work without access to a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);
		// EXPANDING counts as both loading and saving because an expand may chain a save.
		return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);
		return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	// Must exist before any broadcast; onCreate runs before any intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A read in progress is marked cancelled when the service is destroyed, but not while
		// status is SAVING, so this path never interrupts a write.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isLoading())) {
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (LOAD_ACTION.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
    			// Defaults to one day when the extra is absent; createLoadIntent always sets 0.
    			long maxAge = intent.getLongExtra(MAX_AGE_MS_EXTRA, 86400000L);
				Playlist loadedPlaylist = null;

    			if (playlistFilename != null && !"".equals(playlistFilename)) {
    				loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(playlistFilename, null);
    				return;
    			}

				// Checked after the load returns, so a cancel that arrives mid-load gives
				// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(playlistFilename, null);
    				return;
    			}
    			
				if (loadedPlaylist != null) {
					
				} else {
					// Reached for STALE, NOT_FOUND and ERROR_LOADING, which STATUS_EXTRA tells
					// apart. When the loader reports failure without throwing, the status is still
					// LOADING.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name()); 
					notLoadedIntent.putExtra(FILENAME_EXTRA, playlistFilename); 
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				
				// Replaced only on success, so a failed load leaves the previous playlist in
				// place.
				currentPlaylist = loadedPlaylist;
    			final Intent loadedIntent = new Intent();
    			loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			loadedIntent.putExtra(FILENAME_EXTRA, playlistFilename);
    			loadedIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id); 
    			broadcastManager.sendBroadcast(loadedIntent);
        	} else if (EXPAND_ACTION.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
        		// Works on whatever the last load or expand left in currentPlaylist; when it is
        		// null the request ends with ERROR_EXPANDING.
        		Playlist playlistToExpand = currentPlaylist;
        		Playlist expandedPlaylist = null;
        		String filename = null;
        		String playlistId = null;
				boolean saveAfterExpanding = false;
        		if (playlistToExpand != null) {
        			playlistId = playlistToExpand.id;
        			// Each id defaults to 0 when its extra is absent, and getStringArray throws
        			// Resources.NotFoundException for an id with no array.
        			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        			filename = intent.getStringExtra(FILENAME_EXTRA);
        			// A null filename passes the empty-string test, so this can be true with no
        			// filename; savePlaylist then reports ERROR_SAVING.
        			saveAfterExpanding = !"".equals(filename) &&
        					intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
        			if (cancelRequested) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistToExpand.id);
        				return;
        			} else if (playlistToExpand != null) {
        				Resources resources = getResources();
        				if (resources != null) {
        					// Stored in the field so a cancel can reach it while the tracks are
        					// being added.
        					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
        					if (expander != null) {
        		        		String[] files = resources.getStringArray(filesResId);
        		        		String[] titles = resources.getStringArray(titlesResId);
        		        		String[] descriptions = resources.getStringArray(descriptionsResId);
        		        		String[] trackTypes = resources.getStringArray(trackTypesResId);
        		        		// The list's metadata is copied across to the expanded playlist.
        		        		expander.description = playlistToExpand.description;
        		                expander.author = playlistToExpand.author;
        		                expander.category = playlistToExpand.category;
        		                expander.imageUrl = playlistToExpand.imageUrl;
        		                // The expanded playlist keeps the source's id and title, which
        		                // were given to the expander's constructor.
        		                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
        					}
        				}
            		}
        		} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
        		}

        		if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			}

				if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService is told before currentPlaylist is replaced and the broadcast
        			// goes out.
        			AudioService.playlistExpanded(expandedPlaylist);
        			if (expandedPlaylist != null) {
        				final Intent expandedIntent = new Intent();
        				expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = expandedPlaylist;
        				expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id); 
        				broadcastManager.sendBroadcast(expandedIntent);
        			}

        			// Chained in the same request, so the status moves from EXPANDED to SAVING and
        			// then to SAVED or ERROR_SAVING.
        			if (saveAfterExpanding) {
        				savePlaylist(expandedPlaylist, filename);
        			}
				} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
				}
        		
        	} else if (SAVE_ACTION.equals(action)) {
    			// savePlaylist stores SAVING again; a null currentPlaylist or a missing filename
    			// ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        	} else if (CANCEL_ACTION.equals(action)) {
        		// handled in onStartCommand
        	}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (CANCEL_ACTION.equals(action)) {
        		// Runs on the main thread while the worker may still be busy, so the checks after
        		// load and after build see the cancellation.
        		cancelRequested = true;
            	if(loader != null) {
            		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
            	if(expander != null) {
            		expander.cancel();
            	}
        		// stopSelf leads to onDestroy, which repeats the cancellation checks.
        		stopSelf();
        	}
        }

        // super still queues this intent, and its CANCEL branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

}
