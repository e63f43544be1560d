/*
 * Parses the six numbers and the song title from a status page's body. EMPTY is a shared instance
 * whose numbers are all zero and whose title is "".
 */
package com.evnevio.cakmadae;

/**
 * The status of a live stream as its Shoutcast status page (7.html) reports it.
 */
class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo();

	int currentListeners;
	/** Non-zero when the server is online. */
	int serverStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	/** The one "no stream info" instance; callers compare against it by reference. */
	static StreamInfo empty() {
		return EMPTY;
	}

	/** The current song or stream title, "" when there is none. */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the line inside the page's body: currentListeners, serverStatus, peakListeners,
	 * maxListeners, uniqueListeners, bitrate and the song title, which may itself hold commas.
	 * Returns null for a page of any other shape.
	 */
	static StreamInfo parse(String html) {
		// indexOf with a negative start searches from 0, but a missing "<body>" still returns null
		// at the check below.
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		// The offset 6 skips "<body>", and the split limit of 7 keeps commas inside the title. For
		// example, "3,1,10,100,7,128,Song, Live" gives values[6] = "Song, Live".
		String[] values = html.substring(start + 6, end).split(",", 7);
		// Exactly six values is still valid and leaves the title as "".
		if (values.length < 6) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.serverStatus = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (values.length == 7) {
			// Unlike the numbers, the title is not trimmed.
			info.songTitle = values[6];
		}
		return info;
	}
}
