/*
 * An IntentService that, on its worker thread, reads the index file named by the FILENAME extra
 * from the app's private files. It passes the parsed AudioCacheMap to
 * AudioCacheService.registerCache under the same name and reports the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE are echoed
 * back, so the receiver can tell which request finished.
 */
package com.evnevio.cakmadae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache index file FILENAME and registers it with AudioCacheService under that
 * name before reporting LOADED.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.evnevio.cakmadae.extra.FILENAME");
		File file = getFileStreamPath(fileName);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCache(fileName, load(file));
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.evnevio.cakmadae.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evnevio.cakmadae.extra.FILENAME", fileName);
		broadcast.putExtra("com.evnevio.cakmadae.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.evnevio.cakmadae.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static AudioCacheMap load(File file) throws IOException {
		// The new map has the default capacity and no delete callback, so entries evicted while
		// reading delete their files without notice.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			map.readFrom(in);
		}
		return map;
	}
}
