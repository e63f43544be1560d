/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread, chosen
 * by action strings under ACTIONPREFIX, and reports each outcome as a local broadcast. A
 * successful load or expansion is kept in the static loadedPlaylist, which EXPAND and SAVE then
 * act on, so a load has to succeed first. Each status change is held in a volatile field and also
 * written to private SharedPreferences, where the static helpers read it from other components.
 * CANCEL is caught on the main thread in onStartCommand, which flags the worker and cancels the
 * current loader and expander, if any.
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

public class Audio598168_PlaylistManager extends IntentService {

    /**
     * Read back into the STATUS extra of broadcasts, so it must be set before each broadcastError
     * call; volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Prefix for every action and broadcast name; without its trailing dot it also names the
     * SharedPreferences file.
     */
    private static final String ACTIONPREFIX =
            "com.evnevio.cakmadae.Audio598168.PlaylistManager.";

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once true it makes every later
     * LOAD in this instance end as CANCELLED_LOADING and every later EXPAND skip the expansion.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save; volatile so onStartCommand and onDestroy on the main
     * thread see the instance the worker created and can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Expander from the latest EXPAND, kept after it finishes; the main-thread cancel paths call
     * cancel() on it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the last loaded or expanded playlist outlives this service instance; EXPAND and
     * SAVE read it, and the getter and setter below share it with other classes in the package.
     */
    private static Playlist loadedPlaylist;

    public Audio598168_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio598168_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when the loader is cancelled or failed, the file is
     * missing or unreadable, or the file is too old; each null case except cancel and failure
     * records its own status. A successful load sets FRESH and hands the playlist to AudioService,
     * but storing it in loadedPlaylist is left to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        playlistStore = new Playlist.PlaylistFile();

        if (playlistStore == null) {
            return pl;
        }

        try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward its age.
            long millisSinceUnix = System.currentTimeMillis();
            playlistStore.load(this, filename);

            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                return pl;
            }

            // Example: a file saved 2 hours earlier has an age of 7,200,000 ms, below the one-day
            // LOAD default of 86,400,000 ms, so it is accepted; a saved time later than now gives
            // a negative age, which counts as stale.
            long plFileAge = millisSinceUnix - playlistStore.savedTimeMillis;

            // A maximum age of 0 or less disables the age check.
            if (maxAgeMilliSecs > 0
                && (plFileAge < 0 || plFileAge > maxAgeMilliSecs)) {

                setStatus(PlaylistStatus.STALE);
                return pl;
            }

            pl = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.playlistLoaded(pl);
        } catch (FileNotFoundException e) {
            // FileNotFoundException subclasses IOException, so this catch must come first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Writes pl to filename and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts
     * ERROR for a null playlist, a null or empty filename, or an IOException from the write.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistFile(pl);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Holds what the last successful LOAD or EXPAND stored, or a value given to setLoadedPlaylist;
     * null before either.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    /**
     * Both identifiers are optional and added only when non-null; the STATUS extra carries the
     * current status, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent onFailed = new Intent();
        onFailed.setAction(getActionPrefix() + "broadcast.ERROR");
        onFailed.addCategory(Intent.CATEGORY_DEFAULT);

        onFailed.putExtra("com.evnevio.cakmadae." +
                "PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            onFailed.putExtra("com.evnevio.cakmadae." +
                    "PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            onFailed.putExtra("com.evnevio.cakmadae." +
                    "PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        // LocalBroadcastManager delivers only to receivers registered inside this app process.
        broadcastManager.sendBroadcast(onFailed);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent onSaved = new Intent();
        onSaved.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_SAVED");
        onSaved.addCategory(Intent.CATEGORY_DEFAULT);
        onSaved.putExtra(
                "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME",
                filename);

        broadcastManager.sendBroadcast(onSaved);
    }

    /**
     * Reads the persisted status, so callers outside the service get the last value any instance
     * wrote, and UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The substring drops the prefix's trailing '.', so the preferences name is
        // "com.evnevio.cakmadae.Audio598168.PlaylistManager".
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(ACTIONPREFIX.substring(0, ACTIONPREFIX.length()-1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored string names no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(ACTIONPREFIX.substring(0, ACTIONPREFIX.length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the preferences copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service whose MAX_AGE_MILLISECS of 0 turns the age
     * check off, whereas a LOAD intent without that extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTIONPREFIX + "action.LOAD", null,
                context, Audio598168_PlaylistManager.class);

        loadIntent.putExtra(
                "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME",
                filename);

        loadIntent.putExtra(
                "com.evnevio.cakmadae." +
                        "PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so its file write is not marked cancelled; only a loader
        // still loading or reading is stopped.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isReading())) {
            playlistStore.state =
                    Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request instead of waiting its
        // turn.
        if (intent != null && ACTIONPREFIX.concat("action.CANCEL").
                equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state =
                        Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even with intents still queued.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTIONPREFIX.concat("action.LOAD").equals(action)) {
            // LOADING is stored before the filename is checked, so status readers see the request
            // as in progress at once.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                    "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME");
            // Without this extra the maximum age is 86,400,000 ms, one day.
            long maxAgeMillisecs = intent.getLongExtra(
                    "com.evnevio.cakmadae." +
                            "PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked before the result, so a cancel that lands after loading
            // finished still reports CANCELLED_LOADING even though pl is non-null.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (pl != null) {
                Intent onLoaded = new Intent();
                onLoaded.setAction(
                        ACTIONPREFIX + "broadcast.PLAYLIST_LOADED");
                onLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending so receivers that call getLoadedPlaylist see this
                // playlist.
                loadedPlaylist = pl;
                onLoaded.putExtra(
                        "com.evnevio.cakmadae." +
                                "PlaylistManager.extra.FILENAME", filename);
                onLoaded.putExtra(
                        "com.evnevio.cakmadae." +
                                "PlaylistManager.extra.PLAYLIST_ID",
                        pl.id);
                broadcastManager.sendBroadcast(onLoaded);
            } else {
                Intent onNotLoaded = new Intent();
                onNotLoaded.setAction(
                        ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                onNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells apart STALE, NOT_FOUND and ERROR_LOADING; if the loader
                // only reported failure, loadPlaylist set nothing and the status is still LOADING.
                onNotLoaded.putExtra(
                        "com.evnevio.cakmadae." +
                                "PlaylistManager.extra.STATUS", status.name());
                onNotLoaded.putExtra(
                        "com.evnevio.cakmadae." +
                                "PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(onNotLoaded);
            }

        } else if (ACTIONPREFIX.concat("action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on the playlist stored by an earlier LOAD or EXPAND; without one it
            // fails at once.
            Playlist pl = loadedPlaylist;
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept so error broadcasts name the source playlist even when expansion
            // builds nothing.
            String id = pl.id;

            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an id, such as the default 0, that names none.
            int filesArrayId = intent.getIntExtra(
                    "com.evnevio.cakmadae." +
                            "PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesArrayId = intent.getIntExtra(
                    "com.evnevio.cakmadae." +
                            "PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsArrayId = intent.getIntExtra(
                    "com.evnevio.cakmadae." +
                            "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesArrayId = intent.getIntExtra(
                    "com.evnevio.cakmadae." +
                            "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
            String newFilename = intent.getStringExtra(
                    "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME");

            // A null filename still passes this test, so SAVE_AFTER_EXPANDING with no FILENAME
            // extra reaches savePlaylist, which then sets ERROR_SAVING.
            boolean savingNewVersion = !"".equals(newFilename) &&
                    intent.getBooleanExtra(
                            "com.evnevio.cakmadae." +
                                    "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

            Playlist expanded = null;

            // When cancelled no expansion runs and expanded stays null, so unless the last
            // expander reports cancellation the checks below also set ERROR_EXPANDING.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
            } else {
                Resources res = getResources();

                if (res != null) {
                    expander = new Playlist.PlaylistExpander(
                            pl.id, pl.title);

                    if (expander != null) {
                        String[] files =
                                res.getStringArray(filesArrayId);
                        String[] titles =
                                res.getStringArray(titlesArrayId);
                        String[] descriptions =
                                res.getStringArray(descriptionsArrayId);
                        String[] trackTypes =
                                res.getStringArray(trackTypesArrayId);

                        // Metadata from the source playlist is copied onto the expander before
                        // build() is called.
                        expander.author = pl.author;
                        expander.category = pl.category;
                        expander.description = pl.description;
                        expander.imageUrl = pl.imageUrl;

                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after building, so a cancel from onStartCommand during addTracks is reported
            // as CANCELLED_EXPANDING rather than EXPANDED.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast goes out, and loadedPlaylist is
                // replaced before sending for the same reason as in LOAD.
                AudioService.playlistExpanded(expanded);

                Intent onExpanded = new Intent();
                onExpanded.setAction(ACTIONPREFIX +
                        "broadcast.PLAYLIST_EXPANDED");
                onExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = expanded;
                onExpanded.putExtra(
                        "com.evnevio.cakmadae." +
                                "PlaylistManager.extra.PLAYLIST_ID",
                        expanded.id);
                broadcastManager.sendBroadcast(onExpanded);

                if (savingNewVersion) {
                    // Saving happens after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expanded, newFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }

        } else if (ACTIONPREFIX.concat("action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(
                    "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME");
            // Saves whatever loadedPlaylist holds; if nothing is loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if(ACTIONPREFIX.concat("action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
}
