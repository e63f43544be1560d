/*
 * Runs one HTTP GET in the background against a stream server's status page, reads a bounded
 * amount of text and lets StreamInfo.parse build the result. onPostExecute hands that result to
 * the StreamInfoListener on the UI thread; the result is null on a non-200 response or an I/O
 * error.
 */
package com.evnevio.cakmadae;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its Shoutcast server's status page, /7.html on the
 * stream's own host and port, and hands it to the listener; null when the page can't be had or
 * has another shape.
 */
class MetadataFetchTask extends MetadataTask<String, StreamInfo> {

	/** The status page is one short line; a server that sent its stream instead would never end. */
	private static final int MAX_PAGE_CHARS = 8192;

	/**
	 * A per-track form of the result, with the failing page and an error code in onError. Only
	 * the helper classes implement it; the task itself reports to its StreamInfoListener.
	 */
	interface TrackCallback {
		void onStreamInfo(StreamInfo info);

		void onError(String html, int errorCode);
	}

	private final StreamInfoListener listener;

	MetadataFetchTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			// Keeps the protocol, host and port and drops the stream's path, so a stream on port
			// 8000 gives /7.html on port 8000 of the same host; with no port in the URI getPort is
			// -1 and the default port is used.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// A Shoutcast server sends the page only to a browser; any other client gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				StringBuilder html = new StringBuilder();
				Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				int n;
				// The limit is checked before each read, so the text can pass it by less than one
				// buffer: at most 8191 + 1024 = 9215 characters.
				while (html.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) > 0) {
					html.append(buffer, 0, n);
				}
				in.close();
				return StreamInfo.parse(html.toString());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Errors are only logged; the listener receives null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.onStreamInfoLoaded(info);
	}
}
