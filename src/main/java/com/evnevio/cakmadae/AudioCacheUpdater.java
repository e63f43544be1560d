/*
 * An IntentService that handles only the SET_DOWNLOADED action. It takes the index named by
 * AUDIO_CACHE_FILENAME from AudioCacheService when registered, else loads it from its file, else
 * starts a new one. It records the file name, cached flag and DOWNLOADED state for KEY and writes
 * the index back with AudioCacheSaver.save. It then broadcasts SAVED with the path and autoplay
 * extras, or ERROR, and always echoes KEY.
 */
package com.evnevio.cakmadae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as cached/DOWNLOADED in an audio cache index that is not the active one, and
 * saves that index. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.evnevio.cakmadae.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// Any other action is dropped without a broadcast.
			return;
		}
		String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.evnevio.cakmadae.extra.KEY");
		String path = intent.getStringExtra("com.evnevio.cakmadae.extra.PATH");
		Intent broadcast = new Intent("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.SAVED");
		try {
			// An index that is in memory is updated there, so that a later save of it keeps the
			// change; otherwise the file is read, or a new index is started.
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				// A missing file starts a new empty index with the default capacity instead of
				// failing.
				map = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// The path is set first, so when setItemFlag and setItemState notify a listener the
			// item's file name is already known.
			map.setItemPath(key, path);
			map.setItemFlag(key, true);
			map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(map, file);
			broadcast.putExtra("com.evnevio.cakmadae.extra.PATH", path);
			broadcast.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", intent.getBooleanExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false));
			// These extras are added only after a successful save, so an ERROR broadcast carries
			// just KEY.
			broadcast.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT"));
		} catch (IOException | IllegalArgumentException e) {
			broadcast.setAction("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evnevio.cakmadae.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
