/*
 * Runs each requested download on its own thread, keyed by FROM_URI, so a second request for a URI
 * that is already downloading is ignored. onStartCommand and each finishing thread share the
 * downloads map under its lock, and the service stops itself once the map is empty. Each download
 * sends DOWNLOADING, then PROGRESS at most every 500 ms, then exactly one of DOWNLOADED, CANCELLED
 * or ERROR. A cancelled or failed download deletes its partial file.
 */
package com.evnevio.cakmadae;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a URI into a file of the audio cache with an HTTP GET on a worker thread, and reports
 * through local broadcasts. A plain Service, so that a CANCEL intent is handled while a download
 * runs.
 */
public class FileDownloader extends Service {

	private static final String EXTRA = "com.evnevio.cakmadae.extra.";
	private static final String BROADCAST = "com.evnevio.cakmadae.FileDownloader.broadcast.";
	/** How long a read may wait for data before the download fails (or ends, when cancelled). */
	private static final int READ_TIMEOUT_MILLIS = 10000;

	/**
	 * Running downloads by download URI
	 */
	private final Map<String, Download> downloads = new HashMap<>();

	/**
	 * The most recent start id seen; stopSelf with it succeeds only if no newer start has been
	 * delivered since.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The lock is the map itself, shared with Download.run, so a finishing download and a new
		// request cannot both decide about stopping at once.
		synchronized (downloads) {
			lastStartId = startId;
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if ("com.evnevio.cakmadae.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// Cancelling a URI that is not downloading does nothing.
				Download download = downloads.get(fromUri);
				if (download != null) {
					download.cancel();
				}
			} else if (!downloads.containsKey(fromUri)) {
				Download download = new Download(intent);
				downloads.put(fromUri, download);
				download.start();
			}
			// A cancel, or a request that started nothing, leaves the map empty and stops the
			// service at once.
			if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		}
		return START_NOT_STICKY;
	}

	private class Download extends Thread {

		private final Intent request;
		private final String fromUri;
		private final File file;
		/**
		 * volatile because cancel runs on the main thread while run reads the flag on the download
		 * thread.
		 */
		private volatile boolean cancelled;
		private HttpURLConnection connection;

		Download(Intent request) {
			this.request = request;
			this.fromUri = request.getStringExtra(EXTRA + "FROM_URI");
			this.file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		}

		/**
		 * The download stops at its next read. Closing the connection here would wait on the read
		 * in progress and block the main thread while a host sends nothing; the read timeout
		 * bounds that wait instead.
		 */
		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			String errorMessage = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				// Only reads are bounded here; connecting uses the default timeout.
				connection.setReadTimeout(READ_TIMEOUT_MILLIS);
				connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// Parameters are cut off, so "text/html; charset=UTF-8" compares as "text/html".
				if (type != null && type.indexOf(';') >= 0) {
					type = type.substring(0, type.indexOf(';'));
				}
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Any non-2xx code fails; for example, 404 gives "HTTP 404 Not Found: " followed
				// by the URI.
				if (code < 200 || code >= 300) {
					errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
				} else if (type != null && refused != null && refused.contains(type.trim().toLowerCase())) {
					errorMessage = "Refused content type " + type + ": " + fromUri;
				} else {
					// -1 when the server sends no length; progress is then reported against -1 and
					// no completeness check is made.
					long total = connection.getContentLength();
					Intent downloading = broadcast("DOWNLOADING");
					downloading.putExtra(EXTRA + "TO_PATH", file.getPath());
					send(downloading);
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						long progress = 0;
						long lastReport = 0;
						int n;
						// The flag is checked before each read, so a cancel takes effect once the
						// current read returns or times out.
						while (!cancelled && (n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							progress += n;
							long now = System.currentTimeMillis();
							// At most one PROGRESS every 500 ms; because lastReport starts at 0,
							// the first chunk is reported at once.
							if (now - lastReport >= 500) {
								lastReport = now;
								Intent progressIntent = broadcast("PROGRESS");
								progressIntent.putExtra(EXTRA + "TO_PATH", file.getPath());
								progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
								progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
								send(progressIntent);
							}
						}
						// A short body counts as an error only when the length was known:
						// 1,000,000 bytes declared and 600,000 received fails.
						if (!cancelled && total >= 0 && progress < total) {
							errorMessage = "Incomplete download: " + fromUri;
						}
					}
				}
			} catch (IOException e) {
				errorMessage = e.toString();
			} finally {
				// Runs on every path, including an error thrown before any response.
				if (connection != null) {
					connection.disconnect();
				}
			}
			// No partial or unwanted file is left in the cache.
			if (cancelled || errorMessage != null) {
				file.delete();
			}
			Intent result;
			// A cancel takes precedence over any error the interrupted read may have produced.
			if (cancelled) {
				result = broadcast("CANCELLED");
			} else if (errorMessage != null) {
				result = broadcast("ERROR");
				result.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
			} else {
				result = broadcast("DOWNLOADED");
				// A success echoes every extra of the request, so receivers get TO_PATH and the
				// rest back.
				result.putExtras(request);
			}
			// Removal, the result broadcast and the stop check happen under one lock, so
			// onStartCommand never sees this URI as running after its result was sent.
			synchronized (downloads) {
				downloads.remove(fromUri);
				send(result);
				if (downloads.isEmpty()) {
					stopSelf(lastStartId);
				}
			}
		}

		/**
		 * A broadcast of this download that echoes FROM_URI and AUDIO_CACHE_FILENAME
		 */
		private Intent broadcast(String name) {
			Intent intent = new Intent(BROADCAST + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "FROM_URI", fromUri);
			intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
			return intent;
		}

		private void send(Intent intent) {
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}
	}
}
