/*
 * Runs playlist loading, expansion and saving as a queued background service, and reports each
 * outcome through local broadcasts. A load reads a playlist file, checks its age and stores the
 * result in a static current playlist. An expand builds a new playlist from that current one plus
 * string-array resources, replaces it, and can then save it. Every stage is recorded by setStatus
 * in both a field and shared preferences, and the static status queries read the preferences. A
 * cancel request is acted on at once in onStartCommand, through flags and the live loader and
 * expander that the worker thread checks.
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
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio598161_PlaylistManager extends IntentService {
    /**
     * Request actions, like the broadcast actions below, begin with the text returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.evnevio.cakmadae.Audio598161.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evnevio.cakmadae.Audio598161.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evnevio.cakmadae.Audio598161.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evnevio.cakmadae.Audio598161.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evnevio.cakmadae.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evnevio.cakmadae.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_LOADED = "com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * These two broadcast actions are package-visible so receivers elsewhere in the package can
     * filter for them, while the others stay private.
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.ERROR";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private static final String PREF_PLAYLIST_INFO = "com.evnevio.cakmadae.Audio598161.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives any one service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist without a running service.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
     * change them on the main thread while onHandleIntent is running.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio598161_PlaylistManager() {
        super("Audio598161_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
     * would use its 86400000 ms default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.evnevio.cakmadae.Audio598161.PlaylistManager.action.LOAD", null, context, Audio598161_PlaylistManager.class);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and the data
     * passed the age check. In every other case it returns null and the status explains why,
     * except a silent cancel or failure, which leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistFile();
        Playlist result = null;
        if (this.loader != null) {
            PlaylistStatus newStatus;
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // The age is measured from a time taken before the load starts. For example,
                    // with maxAgeMillis 3600000 and data saved 7200000 ms earlier, the age is
                    // 7200000, so the status becomes STALE and null is returned.
                    long dataAgeMillis = now - this.loader.savedTimeMillis;
                    boolean noFilters = maxAgeMillis <= 0l;
                    // A positive maximum age rejects data that is too old or dated in the future
                    if (!noFilters && (dataAgeMillis < 0l || dataAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        AudioService.playlistLoaded(result);
                    }
                }
                return result;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the two exceptions; the successful path has already
            // returned.
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Reads the persisted status, not the instance field, so callers need no running service. It
     * gives UNKNOWN when the key is absent, and the stored string must be the name of a
     * PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(Audio598161_PlaylistManager.PREF_PLAYLIST_INFO, Context.MODE_PRIVATE);
        return (sharedPrefs == null || !sharedPrefs.contains(Audio598161_PlaylistManager.PREF_KEY_STATUS)) ? result : PlaylistStatus.valueOf(sharedPrefs.getString(Audio598161_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Lets receivers match the action strings of this class by prefix.
     */
    public static String getActionPrefix() {
        return "com.evnevio.cakmadae.Audio598161.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a PlaylistFile and saved, ending in SAVED
     * plus a saved broadcast or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader makes onDestroy look at this save-side object, and onDestroy
            // leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader != null) {
                PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
                try {
                    this.loader.save(this, filename);
                    newStatus = PlaylistStatus.SAVED;
                    setStatus(newStatus);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Writing to both places keeps the in-memory value used by onDestroy and broadcastError in
     * step with the stored value read by the static query methods.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(Audio598161_PlaylistManager.PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio598161_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio598161_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(Audio598161_PlaylistManager.PREF_PLAYLIST_INFO, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows; this is acceptable because callers run on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra carries the status in force when the error is sent, such as ERROR_SAVING or
     * CANCELLED_EXPANDING, so one error action covers every stage.
     */
    private void broadcastError(String filename, String listId) {
        Intent intent = new Intent();
        intent.setAction(Audio598161_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio598161_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio598161_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (listId != null) {
            intent.putExtra(Audio598161_PlaylistManager.EXTRA_PLAYLIST_ID, listId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks see only the last persisted status, so a status left over from an earlier run
     * counts until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it being set.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loading or reading is interrupted only when no save is in progress, so a save is allowed
        // to finish.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isReading())) {
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // The status is set to LOADING before validation, so even a rejected request leaves a
            // stored status.
            if (Audio598161_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio598161_PlaylistManager.EXTRA_FILENAME);
                // A request without this extra uses 86400000 ms (one day) as the maximum data age.
                long maxAgeMillis = intent.getLongExtra(Audio598161_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled request is reported as
                // CANCELLED_LOADING even when a playlist came back.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio598161_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is stored before the broadcast so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(Audio598161_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio598161_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio598161_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(Audio598161_PlaylistManager.EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Audio598161_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (Audio598161_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable hides the static field; the static field is only written
                // through the class name further down.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentListId = currentPlaylist.id;
                    // Each id must name a string-array resource for the getStringArray calls below
                    // to succeed.
                    int filesResId = intent.getIntExtra(Audio598161_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio598161_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio598161_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio598161_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio598161_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename disables the save, but a null filename does not, and
                    // savePlaylist then rejects it. For example, with a null filename and the flag
                    // true, the status goes EXPANDED, then ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio598161_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, then
                            // copies its description, author, category and image URL before the
                            // resource tracks are added.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived from onStartCommand while the tracks were
                    // being built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentListId);
                        return;
                    }
                    Playlist playlist = expandedPlaylist;
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentListId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.playlistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio598161_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one as current before
                        // receivers are told.
                        Audio598161_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra(Audio598161_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving happens only after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR afterwards.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand, so the error carries
                // neither filename nor list id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (Audio598161_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio598161_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio598161_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests act at once instead of waiting in the worker queue
        if (intent != null) {
            String action = intent.getAction();
            if (Audio598161_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is checked in onHandleIntent after a load finishes and before an
                // expansion starts; the loader state and expander.cancel() reach work that is
                // already running.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, so it also reaches onHandleIntent,
        // where it has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
