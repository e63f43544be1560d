/*
 * Covers two background jobs. SetRingtoneService copies a bundled asset into the public ringtones
 * directory, inserts it into the media store and makes it the default ringtone. MetadataFetchTask
 * reads a stream server's status page into a StreamInfo. Both answer asynchronously, so the tests
 * poll with AppHost.until, and any StubHost a test started is stopped after it.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubhost.StubHost;

@RunWith(RobolectricTestRunner.class)
public class MetadataAndRingtoneTest {

	/**
	 * Prefix shared by the service's extras and broadcast actions; the trailing dot lets the names
	 * be appended directly.
	 */
	private static final String SERVICE = "com.evnevio.cakmadae.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost appHost = new AppHost();
	private StubHost host;

	@After
	public void stopHost() {
		if (host != null) {
			host.stop();
		}
	}

	/** Starts the service as the screens do (setAsSound) for the bundled chime. */
	@Test
	public void setsAnAssetTrackAsTheRingtone() throws Exception {
		final List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		// Listening for ERROR too ends the wait at once on failure, which then shows up in the
		// first assertion rather than as a timeout.
		filter.addAction(SERVICE + "ERROR");
		// An intent filter must list every category an intent carries, so this lets the service's
		// broadcasts match if they carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);

		Intent intent = new Intent(app, SetRingtoneService.class);
		// The item's uri is a bare file name; AUDIO_FOLDER supplies the folder, so together they
		// name audio/chime.wav, the asset compared below.
		intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET));
		intent.putExtra(SERVICE + "AUDIO_FOLDER", "audio");
		intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		app.startService(intent);

		assertTrue(appHost.until(() -> !broadcasts.isEmpty(), 10000));
		assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0));
		// The first insert must be the row for the copy; its DATA column gives the copied file's
		// path.
		ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		ContentValues row = insert.getContentValues();
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), copy.getParentFile());
		try (InputStream asset = app.getAssets().open("audio/chime.wav")) {
			// Equal lengths show the whole asset was copied.
			assertEquals(asset.available(), copy.length());
		}
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The default ringtone now points at a row of the external audio table.
		assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	/**
	 * Turns the callback into a return value: the arrays let the lambda write, and delivered
	 * separates a null result from no answer yet.
	 */
	private StreamInfo fetch(String streamUri) throws Exception {
		final StreamInfo[] result = new StreamInfo[1];
		final boolean[] delivered = new boolean[1];
		new MetadataFetchTask(info -> {
			result[0] = info;
			delivered[0] = true;
		}).execute(streamUri);
		assertTrue(appHost.until(() -> delivered[0], 10000));
		return result[0];
	}

	@Test
	public void readsTheStatusPageOfTheStreamsServer() throws Exception {
		// Both metadata tests use port 28471; stopHost frees it between them.
		host = StubHost.start(28471);
		StreamInfo info = fetch(host.baseUrl() + "/stream");
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.serverStatus);
		assertEquals(128, info.bitrate);
		assertEquals("Stub Artist - Night Drive", info.getSongTitle());
	}

	/** A server whose /7.html holds no status numbers gives null. */
	@Test
	public void deliversNullForAPageOfAnotherShape() throws Exception {
		// An empty status.properties in a temporary folder, passed to StubHost through
		// stubhost.dir, makes it serve a page without status numbers.
		File dir = Files.createTempDirectory("stubhost").toFile();
		new FileWriter(new File(dir, "status.properties")).close();
		System.setProperty("stubhost.dir", dir.getPath());
		try {
			host = StubHost.start(28471);
		} finally {
			// Cleared in finally so later StubHost starts use their usual data even if this start
			// throws.
			System.clearProperty("stubhost.dir");
		}
		// Still returns, because delivered is set even when the value is null.
		assertNull(fetch(host.baseUrl() + "/stream"));
	}
}
