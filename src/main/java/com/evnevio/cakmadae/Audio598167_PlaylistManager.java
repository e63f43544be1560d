/*
 * Runs playlist load, expand, save and cancel requests on a background worker thread, records each
 * step's status in shared preferences and reports results through local broadcasts. A load request
 * reads a saved playlist file, keeps it only when its age passes the max-age check, and makes it
 * the static current playlist. An expand request builds a new playlist from the current one plus
 * four string-array resources, then may save it. A save request writes the current playlist to a
 * file. Cancel requests are handled in onStartCommand before queuing, so they can flag work that
 * is already running. Other components poll the persisted status through the static is-helpers and
 * read the static current playlist.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * IntentService is a base class for {@link Service}s that handle asynchronous
 * requests (expressed as {@link Intent}s) on demand.  Clients send requests
 * through {@link Context#startService(Intent)} calls; the service is started
 * as needed, handles each Intent in turn using a worker thread, and stops
 * itself when it runs out of work.
 */
public class Audio598167_PlaylistManager extends IntentService {
    /**
     * Preference key under which the current status name is stored in the SHARED_PREFS file;
     * readStatus and saveStatus both use it.
     */
    private static final String STATUS = "STATUS";
    private static final String SHARED_PREFS =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only as the default max age when a load intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * Request actions; LOAD, EXPAND and SAVE are handled on the worker thread in onHandleIntent,
     * while CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.action.CANCEL";

    /**
     * Result broadcast actions. ACTION_ERROR carries the status name in EXTRA_STATUS and is sent
     * for cancellations, bad arguments and save or expand failures; a load that reads no usable
     * playlist is reported as ACTION_PLAYLIST_NOT_LOADED instead.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            "com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.ERROR";

    /**
     * Resource ids of the four string arrays an expand request reads; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.evnevio.cakmadae.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.evnevio.cakmadae.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evnevio.cakmadae.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Max age for a loaded file; 0 or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_PREFIX =
        "com.evnevio.cakmadae.Audio598167.PlaylistManager.";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach into these
     * objects to cancel work that the worker thread is running. Each load or save replaces
     * mStorage with a new PlaylistFile.
     */
    private volatile Playlist.PlaylistFile mStorage;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager mBroadcaster;

    /**
     * Static, so it outlives a single service instance. It is replaced after a successful load or
     * expansion, read by expand and save requests, and exposed through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist mCurrentPlaylist;

    /**
     * In-memory copy of the status; setStatus keeps it in step with the persisted value, and
     * broadcasts read it from here.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand when a cancel arrives and checked by load and expand handling.
     */
    private volatile boolean mCancelRequested;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio598167_PlaylistManager() {
        super("Audio598167_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, so a saved playlist of any age is
     * accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio598167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a Playlist only when the file is read without cancellation or failure and its age
     * passes the check; otherwise it returns null. In that case the status is set to STALE,
     * NOT_FOUND or ERROR_LOADING, or stays at the caller's LOADING when the read was cancelled or
     * failed inside PlaylistFile. Example: with a max age of 86,400,000 and a file saved
     * 90,000,000 ms ago, the status becomes STALE and null is returned. A negative age, meaning a
     * saved time later than now, is also rejected unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before loading so that a cancel from onStartCommand or onDestroy
        // can mark this loader mid-read.
        mStorage = new Playlist.PlaylistFile();

        if ( mStorage != null ) { // should never happen
            try {
                // The current time is taken before the read, so time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                mStorage.load(this, filename);
                if ( mStorage.isCancelled() || mStorage.hasFailed() ) {
                    /* no output is an acceptable outcome if we were cancelled */
                } else {
                    long timeSinceMadeMillis = now - mStorage.savedTimeMillis;
                    if ( maxAgeMillisecs <= 0L ||
                        (timeSinceMadeMillis >= 0 && timeSinceMadeMillis <= maxAgeMillisecs) ) {
                        playlist = mStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller sends its
                        // loaded broadcast.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch ( FileNotFoundException e ) {
                /* file not being there is also an acceptable outcome.
                 * we can just load a new playlist at runtime.
                 */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last stored value, even one written by an
     * earlier run; it returns UNKNOWN when nothing is stored. A stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, 0);

        if ( (prefs != null) && prefs.contains(STATUS) ) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast when the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( ( playlist == null ) || ( filename == null ) || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // While the status is SAVING, onDestroy leaves this storage object alone so the write is
        // not cut short.
        mStorage = new Playlist.PlaylistFile(playlist);
        if ( mStorage == null ) {
            return;
        }

        try {
            mStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written before the preferences, so broadcasts built afterwards on this thread
     * already see the new status.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, 0);

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from mStatus, so callers set the status before calling this; null
     * filename or playlistId extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if ( filename != null ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * These static helpers work from any context without a running service because they read only
     * the persisted status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.LOADING ) ||
               ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.SAVING ) ||
                ( status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any start command, so the broadcaster exists before any intent is
        // handled.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load or read is cancelled unless a save is running; a pending or running
        // expansion is always cancelled.
        if ( mStatus != PlaylistStatus.SAVING ) {
            if ( (mStorage != null) && ( mStorage.isLoading() || mStorage.isReading() ) ) {
                // if we're not in the process of saving data,
                // and we're currently either loading
                // or verifying data, we will halt processing
                mStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if ( (mExpander != null) && ( mExpander.isPending() || mExpander.isRunning() ) ) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                // a max age of 0 or less accepts a saved playlist of any age
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // newLoadIntent always stores 0, so this one-day default only applies to load
                // intents built some other way.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    ONE_DAY_MILLISECS);

                Playlist playlist = null;

                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // a cancel request overrides whatever was loaded
                    if ( ( mCancelRequested ) ||
                         ( ( mStorage != null ) && mStorage.isCancelled()) ||
                         ( (mExpander != null) && mExpander.isCancelled() ) ) {
                        // A cancel reported by mCancelRequested, the storage or the expander turns
                        // the result into CANCELLED_LOADING, even when a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( playlist != null ) {
                        if ( playlist != null ) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            mCurrentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The not-loaded broadcast carries the status left by loadPlaylist: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING after an internal read failure.
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field so that changes made elsewhere during
                // expansion do not affect this run.
                Playlist existingPlaylist = mCurrentPlaylist;
                if ( existingPlaylist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = existingPlaylist.id;
                    // All four ids must be given; 0 is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns off the save-after-expanding option; a null filename
                    // does not, and savePlaylist then reports ERROR_SAVING.
                    if ( !"".equals(filename) ) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    if ( mCancelRequested ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if ( existingPlaylist != null ) {
                        Resources res = getResources();
                        if ( res != null ) {
                            // Stored in the field before building, so a cancel arriving on the
                            // main thread can stop this expander.
                            mExpander =
                                new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if ( mExpander != null ) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = mExpander;
                                // The expanded playlist keeps the existing playlist's category,
                                // description, author and image URL.
                                expander.category = existingPlaylist.category;
                                expander.description = existingPlaylist.description;
                                expander.author = existingPlaylist.author;
                                expander.imageUrl = existingPlaylist.imageUrl;

                                // addTracks returns the expander for chaining, and build produces
                                // the new playlist.
                                playlist =
                                    expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // the expansion may have been cancelled while it was running
                    if ( (mExpander != null) && mExpander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( playlist != null ) {
                        // The order is EXPANDED, the AudioService notice, the expanded broadcast,
                        // then the optional save. A save therefore moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING after listeners hear of the expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        if ( playlist != null ) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mCurrentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcaster.sendBroadcast(expandedIntent);
                        }
                        if ( saveAfterExpanding ) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist; with no current playlist the request
                // ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = mCurrentPlaylist;
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* cancelling is handled in onStartCommand() */
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued for the worker. This is
     * why a cancel here can reach a load or expansion already running. The cancel intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelRequested = true;
                if (mStorage != null) {
                    mStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels an expander that is still
                // pending or running.
                stopSelf(); // we can stop without waiting for a queue iteration
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
