/*
 * An IntentService that writes the AudioCacheMap registered with AudioCacheService under the
 * FILENAME extra to the app-private file of the same name. It broadcasts SAVED, CANCELLED when no
 * such index is registered, or ERROR on an I/O failure, and always echoes FILENAME. The static
 * save and foregroundNotification are shared with AudioCacheUpdater.
 */
package com.evnevio.cakmadae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache index registered under FILENAME to the app file of that name. Started as
 * a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start command, before the intent is queued for the worker thread, so the
		// service is in the foreground while it writes.
		startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				save(map, getFileStreamPath(fileName));
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.evnevio.cakmadae.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void save(AudioCacheMap map, java.io.File file) throws IOException {
		// The file is rewritten from the start, and try-with-resources flushes and closes the
		// stream even when writeTo throws.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			map.writeTo(out);
		}
	}

	/**
	 * The notification of the cache's short foreground services, on the channel that
	 * AudioCacheService creates
	 */
	static android.app.Notification foregroundNotification(android.content.Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}
}
