/*
 * Answers two questions from platform services, network connectivity and external storage state,
 * without keeping any state of its own; isConnected reaches the system through the application
 * context.
 */
package com.evnevio.cakmadae;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device state that the audio cache depends on.
 */
final class NetworkState {

	private NetworkState() {
	}

	/**
	 * true when an active network connection exists, so downloads may run
	 */
	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which counts as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * true when the external storage that holds the cache directory is mounted and readable, so
	 * cached files may be trusted
	 */
	static boolean isCacheAvailable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts, since using cached files only needs reading.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
