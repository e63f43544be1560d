/*
 * Each intent is handled on the IntentService worker thread. It reads the track, asset folder and
 * type extras, picks the public folder for that type, copies the audio there and registers the
 * copy in MediaStore. Exactly one broadcast is sent per intent, whether it succeeds or fails.
 * copyTrack chooses the source in this order: bundled asset, cached file, HTTP download.
 */
package com.evnevio.cakmadae;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it to the public
 * Ringtones, Notifications or Alarms folder, adds the copy to the media store with the matching
 * flag and sets it as the default of that type. The outcome is sent as the local broadcast
 * RINGTONE_SET or ERROR, which the screens' SetRingtoneReceiver listens for.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extra keys and broadcast actions all start with this prefix, so senders and receivers must
	 * use the full prefixed names.
	 */
	private static final String PREFIX = "com.evnevio.cakmadae.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra is treated as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The result starts as ERROR and changes only once the media store insert has returned a
		// uri.
		String result = PREFIX + "ERROR";
		try {
			// The copy is named after the last path segment of the track's uri, so setting the
			// same track again overwrites the earlier copy.
			File file = new File(Environment.getExternalStoragePublicDirectory(directoryOf(type)),
					Uri.parse(item.uri).getLastPathSegment());
			copyTrack(item, folder, file);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file extension alone.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				// The default is set only after the insert has given a content uri for the copy.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = PREFIX + "RINGTONE_SET";
			}
		} catch (IOException e) {
			// A failed copy is logged and the result stays ERROR.
			e.printStackTrace();
		}
		// IntentFilter requires every category of the intent, so a receiver's filter must list
		// CATEGORY_DEFAULT to get this broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Any type other than notification or alarm goes to the Ringtones folder.
	 */
	private static String directoryOf(int type) {
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return Environment.DIRECTORY_NOTIFICATIONS;
		}
		if (type == RingtoneManager.TYPE_ALARM) {
			return Environment.DIRECTORY_ALARMS;
		}
		return Environment.DIRECTORY_RINGTONES;
	}

	/** Copies an asset (under folder when there is one) or a remote file to file. */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException {
		// The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
		// throws IOException instead.
		file.getParentFile().mkdirs();
		HttpURLConnection connection = null;
		InputStream in;
		File cached = AudioCacheMap.cachedFile(item.uri);
		// Assets are opened as folder/uri when folder is non-empty, so folder "audio" and uri
		// "a.mp3" give "audio/a.mp3"; otherwise the uri is used alone. The cache is looked up
		// first but is used only for non-asset tracks.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else if (cached != null) {
			in = new FileInputStream(cached);
		} else {
			// The connection is kept so that it can be disconnected once the stream is closed.
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				int n;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			// The inner finally has already closed the output, and the input is closed even when
			// writing failed.
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
