package com.evnevio.cakmadae;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evnevio.cakmadae.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android service that is responsible for most operations concerning
 * the audio caching of multiple files
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private String currentFileName = "";
    private String savingFileName;
    private String queuedFileName = "";
    private String loadingFileName;

    private Set<String> pendingDownloads;

    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder progressBuilder;

    private int activeDownloads;

    /**
     * Map of file names of all current caches with currently loaded index data in memory
     * vs their instances
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional listener that is notified whenever the status of a cache item has changed
     */
    private StatusListener statusListener;

    /**
     * Callback handler for when a cached file has been deleted
     */
    private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            // On success the key is broadcast as FROM_URI. On failure it is passed as the file of
            // the error broadcast.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The in-memory audio cache index
     *
     * This object indexes all cache items that have been downloaded or are pending download
     * for a given audio file
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Callback handler for when the cache status for an item has changed
     */
    private StatusListener cacheChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState cacheState) {
            // Every status change marks the cache dirty for hasUnsavedChanges and saveIfDirty.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, cacheState);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**
     * Default size used for newly created audio cache maps
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Publish a foreground notification to keep the audio cache alive
     * and visible to the user
     *
     * @param notification Notification object to be used
     */
    private void startForegroundNotification(Notification notification) {
        // Each call reuses the same notification id, so repeated calls update one notification
        // instead of adding more.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register a new audio cache, or unregister it when the given map is null
     *
     * @param fileName Audio cache file name to associate with this cache
     * @param audioCacheMap Audio cache map object
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap) {
        // Null or empty names are ignored, so nothing is ever registered under an empty name.
        // ConcurrentHashMap rejects null keys and values, which these checks rule out.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Retrieve the instantiated audio cache map object for a given audio cache file name
     *
     * @param fileName Audio cache file name
     * @return an AudioCacheMap instance, or null if it doesn't exist
     */
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for a null or empty name, or before anything has been registered.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Marks the given audio cache file name as not found, so that no further
     * merge requests are made for it
     *
     * @param context Application context
     * @param fileName Audio cache file name
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // The marker key is the file name with a prefix; for example, "a.cache" becomes
            // "notfound_a.cache". apply() writes asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Flush the data for the given audio cache file name
     *
     * @param fileName Audio cache file name to save
     * @param audioCacheMap Audio cache instance
     */
    private void startSaving(String fileName, AudioCacheMap audioCacheMap) {
        // Only one save is in flight per file name. savingFileName is cleared when the saver
        // reports SAVED, CANCELLED or ERROR for that name.
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null) {
            // we're already saving this, there's no use starting a new save process
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is registered under that name
                // before the saver starts.
                registerCache(fileName, audioCacheMap);
                saverIntent.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later, a service started this way must call startForeground
                // within the platform's time limit.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Switch the active cache to the given audio cache file
     *
     * If no cache is registered for the file yet, a new one is created and
     * AudioCacheLoader is started to load it
     *
     * @param fileName Audio cache file name to load
     * @param mergeCurrent true if the current in-memory cache should be merged into
     *                     an already registered cache for the file
     */
    private void activateCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap audioCacheMap = getCache(fileName);
        // With no registered map, a new map is registered at once and filled by AudioCacheLoader
        // later. With mergeCurrent, it starts with the entries of the previous cache.
        if (audioCacheMap == null) {
            AudioCacheMap previous = mergeCurrent ? cache : null;
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            if (previous != null) {
                cache.mergeFrom(previous);
            }
            cache.cacheChangeListener = cacheChangeListener;
            registerCache(fileName, cache);
            startLoading(fileName);
        } else {
            // bind the delete listener and change listener to the cache instance
            audioCacheMap.fileDeleteCallback = deleteListener;
            audioCacheMap.cacheChangeListener = cacheChangeListener;
            // if there was an existing cache before, merge it to the new cache
            if (mergeCurrent && cache != null && audioCacheMap != cache) {
                audioCacheMap.mergeFrom(cache);
            }
            cache = audioCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Check whether the given audio cache file name has a not-found marker
     *
     * @param context Application context
     * @param fileName Audio cache file name to check
     * @return true if marked, otherwise false
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean isSet = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
            if (prefs != null) {
                isSet = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return isSet;
    }

    /**
     * Save current data for the active audio cache, if any
     */
    private void saveIfDirty() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Propagate a broadcast indicating that the given file has already been downloaded
     * and cached to the file system
     *
     * @param fromUri Download URI
     * @param toPath Cache file path
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Register the current cache in memory and persist the active audio cache data, if any
     */
    private void persistCurrent() {
        // Registering first means a later switch back to this name reuses the in-memory map
        // instead of loading it again.
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Return true if there are any unsaved changes made to the audio cache
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service counts as clean until the first status change.
        // For example, a change at 1500 and a save at 1200 means there are unsaved changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns a Notification builder that is used to relay download progress
     * to a foreground notification
     */
    private NotificationCompat.Builder getProgressBuilder() {
        // The builder is created once and mutated by every progress update. Its channel id must
        // match the channel created in onCreate.
        if (progressBuilder == null) {
            progressBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return progressBuilder;
    }

    /**
     * Save the given audio cache index file to disk
     *
     * @param fileName Audio cache file name to save
     */
    private void saveCache(String fileName) {
        // This always saves the active cache, even when fileName differs from currentFileName.
        startSaving(fileName, cache);
    }

    /**
     * Mark a file as being downloaded in memory, to refine the broadcasting logic a little bit
     */
    private void markDownloading(String fromUri) {
        // Because it is a set, a URI added twice is stored once. The set is created lazily and set
        // back to null when it becomes empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Load the audio cache index for a given audio cache file
     *
     * @param fileName Audio cache file name to load
     */
    final void startLoading(String fileName) {
        // Only one load is in flight per file name. loadingFileName is cleared when the loader
        // reports LOADED for the current file, CANCELLED, or a non-merge FILE_NOT_FOUND or ERROR.
        if (fileName != null && fileName.length() > 0) {
            // we're already loading this, there's no use starting a new process
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                // if this is the currently queued load operation, it no longer needs to be queued
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Broadcast the given audio cache file to indicate that it has been successfully loaded
     *
     * @param fileName Audio cache file name
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that a given item has been deleted
     *
     * @param fromUri Download URI
     * @param toPath Cache file path
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error without an error message
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra lets receivers tell a general error from one about a specific file.
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Request that an index merge operation be carried out between the existing in-memory
     * audio cache instance, and the audio cache file found in the file system
     *
     * @param fileName File name of the audio cache file to merge with
     */
    public final void requestMergeAndDelete(String fileName) {
        // fileName must not be null. The active file is skipped: merging and deleting it would
        // delete the active index, and the LOADED handler ignores such a result anyway.
        if (fileName.length() > 0) {
            // if this audio cache file name was previously marked as not found, don't try again
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.evnevio.cakmadae.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Broadcast an error containing an error message for a specified download URI
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Change the active cache to a different audio cache file
     *
     * If a file is already active, its cache is registered and saved before switching;
     * otherwise the current in-memory cache is merged into the new one
     *
     * @param fileName Audio cache file name to switch to
     */
    public final void setCurrentFile(String fileName) {
        // fileName must not be null.
        if (fileName.length() > 0) {
            // When cache is null (after onDestroy), the same-name check and the save are skipped
            // and the file is activated directly.
            if (cache != null) {
                // The currently active audio cache file name is the same as the newly requested one
                // Do not try to update this one
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // If a file is already loaded into the audio cache, save it to disk
                // before switching in order to avoid losing any audio cache data
                if (currentFileName != null && currentFileName.length() > 0) {
                    // This must run before activateCache, which replaces both cache and
                    // currentFileName.
                    persistCurrent();
                }
            }
            // Merging happens only when no file was active yet, so an unnamed in-memory cache is
            // folded into the first file's registered cache. When switching away from a named
            // file, that file's data has already been saved under its own name.
            activateCache(fileName, currentFileName == null || currentFileName.length() == 0);
        }
    }

    /**
     * Return true if the given downloader URI is currently pending download
     */
    final boolean isDownloading(String fromUri) {
        if (pendingDownloads != null && fromUri != null) {
            return pendingDownloads.contains(fromUri);
        }
        return false;
    }

    /**
     * Set the size of a cache item
     *
     * @param fromUri Download URI
     * @param size Item size
     */
    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    /**
     * Set the size and state of a cache item
     *
     * @param key Download URI
     * @param size Item size
     * @param state Current cache state for this item
     */
    public final void setItemSizeAndState(String key, int size, CacheState state) {
        if (cache != null) {
            cache.setItemSizeAndState(key, size, state);
        }
    }

    /**
     * Set the cache state for a cache item
     *
     * @param fromUri Download URI
     * @param state Current cache state for this item
     */
    public final void setItemState(String fromUri, CacheState state) {
        if (cache != null) {
            cache.setItemState(fromUri, state);
        }
    }

    /**
     * Broadcast that a given item has been downloaded
     *
     * @param fromUri Download URI
     * @param toPath Cache file path
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Set the enabled indicator status for a cache item
     *
     * @param fromUri Download URI
     * @param flag Whether the download URI is currently available in the cache
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(fromUri, flag);
        }
    }

    /**
     * Download a URI to the audio cache
     *
     * @param fromUri URI to download
     * @param overwrite true to overwrite the download even if the file is already available in the cache
     * @param autoplay true to trigger autoplay immediately after download
     * @param autoplayIntent autoplay intent
     * @return true if the item is already cached or has been queued, or false otherwise
     */
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // if this file is already being downloaded, return
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // if not overwriting, return true if it's already in the cache
                if (!overwrite && cache.isFullyCached(fromUri)) {
                    String toPath = cache.getCachedFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cache.setItemState(fromUri, CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // When offline, false is returned and the item's state is left unchanged.
                if (NetworkState.isConnected()) {
                    // The item is set to QUEUED before the downloader starts because
                    // cancelDownload only acts on QUEUED or DOWNLOADING items.
                    cache.setItemState(fromUri, CacheState.QUEUED);

                    File cacheDirectory = new File(cache.getCacheDirectory());
                    cacheDirectory.mkdirs();
                    String toPath = cache.getDownloadPath(fromUri);
                    cache.setItemPath(fromUri, toPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.evnevio.cakmadae.extra.TO_PATH", cache.getCachedFilePath(fromUri));
                    downloadIntent.putExtra("com.evnevio.cakmadae.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back, so its broadcasts can be matched to
                    // this file even after the active file has changed.
                    downloadIntent.putExtra("com.evnevio.cakmadae.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.evnevio.cakmadae.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.evnevio.cakmadae.extra.OVERWRITE", false);

                    // Responses of type text/html are refused so that an HTML page is not stored
                    // as an audio file.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.evnevio.cakmadae.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The progress builder is shared, so its text is reset here; the progress bar
                    // still shows the last values set by a PROGRESS broadcast.
                    Notification notification = getProgressBuilder()
                            .setContentText("")
                            .build();
                    // Only a download that starts is counted; its end counts it down.
                    startForegroundNotification(notification);
                    startService(downloadIntent);
                    markDownloading(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The directory to which all cached items can be saved
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        // Returns an empty string when there is no active cache, for example after onDestroy.
        return "";
    }

    /**
     * Download a URI to the audio cache without overwriting or autoplay
     *
     * @param fromUri Download URI
     * @return true on success
     */
    public final boolean download(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Cancel download progress for a given download URI
     *
     * @param fromUri Download URI
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheState state;
                state = cache.getItemState(fromUri);
                // The state only becomes CANCELLED when the downloader's CANCELLED broadcast
                // arrives, not here.
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    // cancel the given download via intent
                    Intent intent = new Intent("com.evnevio.cakmadae.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evnevio.cakmadae.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.evnevio.cakmadae.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false when offline or when the item is not fully cached. Returns true once the
        // delete has been started; the result arrives later as a DELETED or ERROR broadcast. If
        // the file is already missing, the index is cleared right away without a broadcast.
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkState.isConnected()) {
                    if (cache.isFullyCached(fromUri)) {
                        final String toPath = cache.getCachedFilePath(fromUri);
                        if (toPath != null && toPath.length() > 0) {
                            File file = new File(toPath);
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                        if (success) {
                                            // This callback reads the cache field when it runs, so
                                            // it updates whichever cache is active at that time.
                                            cache.setItemFlag(fromUri, false);
                                            cache.setItemState(fromUri, CacheState.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                });
                                task.execute(toPath);
                            } else {
                                cache.setItemFlag(fromUri, false);
                                cache.setItemState(fromUri, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getCacheItem(fromUri);
        }
        // CacheItem.empty() is returned instead of null when there is no active cache.
        return CacheItem.empty();
    }

    public final boolean isInCache(String fromUri) {
        if (cache != null) {
            return cache.isInCache(fromUri);
        }
        return false;
    }

    public final boolean isFullyCached(String fromUri) {
        if (cache != null) {
            return cache.isFullyCached(fromUri);
        }
        return false;
    }

    public final String getCachedFilePath(String fromUri) {
        if (cache != null) {
            return cache.getCachedFilePath(fromUri);
        }
        return "";
    }

    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    /**
     * Broadcast that the given audio cache file has been cancelled
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Execute when a client has bound to this service
     *
     * @see AudioServiceBinder
     *
     * @param intent Bind intent
     * @return a binder wrapping this service instance
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * Called when the service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, the "audio_cache" channel must exist before startForeground or
        // notify can use it. Low importance keeps it silent, and secret visibility hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is never used as the active cache; a fresh map replaces it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // Fields are initialized in declaration order, so when the field initializer built cache,
        // cacheChangeListener was still null; the listener can only be attached here.
        // deleteListener is declared before cache, so it was already set for that constructor
        // call.
        cache.cacheChangeListener = cacheChangeListener;

        // prepare download receiver
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.evnevio.cakmadae.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.evnevio.cakmadae.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.evnevio.cakmadae.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.evnevio.cakmadae.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.evnevio.cakmadae.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // prepare audio cache saver receiver
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.evnevio.cakmadae.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.evnevio.cakmadae.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.evnevio.cakmadae.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The saving state is reset only when the receiver is newly registered.
                savingFileName = "";
            }
        }

        // prepare audio cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.evnevio.cakmadae.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.evnevio.cakmadae.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.evnevio.cakmadae.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.evnevio.cakmadae.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }

        // prepare audio cache updater receiver
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Called when this service is destroyed
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is reset before saveIfDirty below; otherwise the duplicate check in
            // startSaving could skip this final save if an earlier save for the same file never
            // reported back.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save cache data in the current cache object to disk, so that any pending operations
        // performed on the cache are saved
        saveIfDirty();
        // Registered maps live in the static cacheMaps and outlive this service, so the listeners
        // that point back into this instance are detached before the service goes away.
        if (cache != null) {
            cache.cacheChangeListener = null;
            cache.fileDeleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Called when the device is out of memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called when any intent is started on this service
     */
    @Override
    public int onStartCommand(Intent intentToService, int flags, int startId) {
        // Callers must pass an intent that has an action. START_NOT_STICKY means the system does
        // not restart the service with a null intent.
        String action = intentToService.getAction();

        if (action.equals("com.evnevio.cakmadae.AudioCache.action.START")) {

        } else if (action.equals("com.evnevio.cakmadae.AudioCache.action.SAVE_CACHE")) {
            String fileName = intentToService.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
            // Falls back to the active file. If both names are empty, startSaving ignores the
            // request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED, the save happens even when nothing has changed.
            boolean onlyIfChanged = intentToService.getBooleanExtra("com.evnevio.cakmadae.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.evnevio.cakmadae.AudioCache.action.LOAD_CACHE")) {
            String fileName = intentToService.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoading(fileName);
        } else if (action.equals("com.evnevio.cakmadae.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD")) {
            String fromUri = intentToService.getStringExtra("com.evnevio.cakmadae.extra.FROM_URI");
            boolean overwrite = intentToService.getBooleanExtra("com.evnevio.cakmadae.extra.OVERWRITE", false);
            boolean autoplay = intentToService.getBooleanExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intentToService.getParcelableExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT");
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evnevio.cakmadae.AudioCache.action.DELETE")) {
            String fromUri = intentToService.getStringExtra("com.evnevio.cakmadae.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when a client binds again.
        return true;
    }

    /**
     * Broadcast that the cache for the given item has been updated, and which state the cache is in now
     */
    private void broadcastStatusChanged(String fromUri, CacheState cacheState) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as the enum constant's name.
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.STATUS", cacheState.name());
        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receives broadcasts from FileDownloader and performs operations based on these broadcasts
     *
     * @see FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.AUDIO_CACHE_FILENAME");
            // whether the broadcast concerns the currently active audio cache file
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.evnevio.cakmadae.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isInCache(fromUri)) {
                        String toPath = intent.getStringExtra("com.evnevio.cakmadae.extra.TO_PATH");
                        cache.setItemState(fromUri, CacheState.DOWNLOADING);
                        markDownloading(fromUri);
                        // propagate change to application UI
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.evnevio.cakmadae.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.evnevio.cakmadae.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isInCache(fromUri)) {
                        String toPath = intent.getStringExtra("com.evnevio.cakmadae.extra.TO_PATH");
                        cache.setItemFlag(fromUri, true);
                        cache.setItemState(fromUri, CacheState.DOWNLOADED);

                        // A download into another named file autoplays and is announced once the
                        // updater below has saved that file's index.
                        boolean announce = isCurrent || fileName == null || fileName.length() == 0;
                        boolean autoplay = intent.getBooleanExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);
                        if (autoplay && announce) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before the URI is removed from pendingDownloads below,
                        // because after removal isDownloading always returns false. It decides
                        // whether this download counts against activeDownloads.
                        boolean tracked = isCurrent || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // propagate change to application UI
                        if (announce) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        // Only downloads this service is tracking are counted down. The clamp
                        // keeps the counter from going negative. On the last one, the index is
                        // saved first and then the foreground notification is removed.
                        if (tracked) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save the audio cache
                                saveIfDirty();
                                // no downloads left, dismiss the notification
                                stopForeground(true);
                            }
                        }
                    }
                    // This audio cache file name isn't the file name of the active cache
                    // However, the cache still needs to be updated to DOWNLOADED since it has
                    // been downloaded as of this moment
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.evnevio.cakmadae.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // update the cache item
                            Intent updaterIntent = new Intent("com.evnevio.cakmadae.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can still
                                // trigger autoplay.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.evnevio.cakmadae.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.evnevio.cakmadae.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.evnevio.cakmadae.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.evnevio.cakmadae.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isInCache(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.evnevio.cakmadae.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.evnevio.cakmadae.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.evnevio.cakmadae.extra.TO_PATH");
                        String fileTitle = "";
                        if (toPath != null) {
                            // The title is the last path segment, found with '/' first and then
                            // '\\'. For example, "/data/cache/a.mp3" gives "a.mp3". A path with no
                            // separator is used as it is.
                            int dir = toPath.lastIndexOf('/');
                            if (dir < 0) {
                                dir = toPath.lastIndexOf('\\');
                            }
                            if (dir >= 0) {
                                fileTitle = toPath.substring(dir + 1);
                            } else {
                                fileTitle = toPath;
                            }
                        }
                        Notification notification = getProgressBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.evnevio.cakmadae.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isInCache(fromUri)) {
                        cache.setItemState(fromUri, CacheState.CANCELLED);
                    }
                    // A download this service tracks is counted down even after the active file
                    // changed to one whose cache does not hold it.
                    boolean tracked = isCurrent || isDownloading(fromUri);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the audio cache
                            saveIfDirty();
                            // no downloads left, remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.evnevio.cakmadae.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isInCache(fromUri)) {
                        cache.setItemState(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // With no message, a generic error with an empty FILE extra is sent.
                            broadcastError();
                        }
                    }
                    // Counted down as a cancel is, whichever file is active.
                    boolean tracked = isCurrent || isDownloading(fromUri);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the audio cache
                            saveIfDirty();
                            // no downloads left, remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheSaver and performs operations based on these broadcasts
     *
     * @see AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnevio.cakmadae.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
                // Results for any name other than savingFileName are ignored. lastSaveTime is the
                // time the save started, so changes made while it ran still count as unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evnevio.cakmadae.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // A queued load only starts after the pending save has finished, whether
                        // it succeeded, was cancelled or failed. startLoading clears the queue
                        // only when it actually starts. This line also clears it when the name
                        // equals loadingFileName and the load is skipped.
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.evnevio.cakmadae.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                // dirty.
                String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.evnevio.cakmadae.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheLoader and performs operations based on these broadcasts
     *
     * @see AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnevio.cakmadae.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // For a merge-and-delete load, the loaded index is looked up through getCache,
                    // so only a map registered under fileName is merged. Nothing happens if none
                    // is registered.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evnevio.cakmadae.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean didLoad = false;
                        // If the requested file isn't the main file, the loaded audio cache index
                        // is merged and the file gets deleted
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // merge the current cache into the loaded one, make it the current cache
                            // and register it under the current file name
                            AudioCacheMap audioCacheMap = getCache(fileName);
                            if (audioCacheMap != null) {
                                if (audioCacheMap != null) {
                                    audioCacheMap.fileDeleteCallback = deleteListener;
                                    audioCacheMap.cacheChangeListener = cacheChangeListener;
                                    if (audioCacheMap != cache && cache != null) {
                                        // The active cache is merged into the loaded map, not the
                                        // other way round. The loaded map then becomes the active
                                        // cache and is registered under the current file name.
                                        audioCacheMap.mergeFrom(cache);
                                    }
                                    cache = audioCacheMap;
                                    // If no file is active, currentFileName is empty and
                                    // registerCache ignores the call, so the merged map stays
                                    // registered under nothing.
                                    registerCache(currentFileName, cache);
                                }
                                // The path is inside the app's private files directory.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    });
                                    // The delete result is ignored. The file is marked not found
                                    // below whether or not the delete succeeds.
                                    task.execute(filePath);
                                }
                                // This marker makes requestMergeAndDelete skip this file name from
                                // now on.
                                markNotFound(AudioCacheService.this, fileName);
                                // remove the audio cache due to merge operation
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    // The merged file's own entry is dropped; its data now lives
                                    // under the current file name.
                                    cacheMaps.remove(fileName);
                                }
                                didLoad = true;
                            }
                        }
                        if (didLoad) {
                            // The change time is bumped so the next saveIfDirty writes the merged
                            // index under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // the file loaded is the main file
                        if (fileName.equals(currentFileName)) {
                            // mergeCurrent is true so that entries recorded while the load ran are
                            // kept whenever the registered map is a different instance from the
                            // active one. A LOADED result for a file that is no longer current is
                            // ignored.
                            activateCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.evnevio.cakmadae.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.evnevio.cakmadae.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evnevio.cakmadae.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is recorded silently so it is not requested again.
                // A normal load reports an error instead, but only if it is the load being
                // tracked.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.evnevio.cakmadae.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evnevio.cakmadae.extra.MERGE_AND_DELETE", false);
                // Merge errors are not broadcast and not marked, so a later requestMergeAndDelete
                // for the same file will try again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheUpdater and performs operations based on these broadcasts
     *
     * @see AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.evnevio.cakmadae.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // This is true only if the download is still tracked, meaning the downloader
                    // receiver did not already settle it through the active cache. Autoplay for a
                    // download into an inactive file runs here, after that file's index has been
                    // updated.
                    boolean tracked = isDownloading(fromUri);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // propagate change to application UI
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the audio cache
                            saveIfDirty();
                            // no downloads left, dismiss the notification
                            stopForeground(true);
                        }
                    } else {
                        // propagate change to application UI
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean tracked = isDownloading(fromUri);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the audio cache
                            saveIfDirty();
                            // no downloads left, remove the notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnevio.cakmadae.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean tracked = isDownloading(fromUri);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the audio cache
                            saveIfDirty();
                            // no downloads left, remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
