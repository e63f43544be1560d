/*
 * Drives AudioService end to end: each test binds the service through AppHost, hands it a playlist
 * and sends the same start intents the screens send, then checks the playback state, the current
 * item and the order of STATE_CHANGED broadcasts. The media info provider makes every source one
 * second long and ready at once. Idling the main looper by 1000 ms therefore ends exactly one
 * track. The last test instead reaches the service only through pending intents and lets a
 * playlist manager load a saved list first.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Collects the STATE extra of each broadcast in arrival order; tests compare the whole list,
	 * so any extra or missing transition fails them.
	 */
	private final List<String> states = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			states.add(intent.getStringExtra("com.evnevio.cakmadae.extra.STATE"));
		}
	};
	/**
	 * Set by the connection callback once bind idles the looper; if binding never completes it
	 * stays null and each test fails on first use.
	 */
	private AudioService service;

	@Before
	public void bind() throws Exception {
		// Every track lasts a second and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		host.bindable(AudioService.class);
		context.bindService(new Intent("com.evnevio.cakmadae.audio.action.START", null, context, AudioService.class),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						// The tests rely on this being the same instance that later handles the
						// startService intents.
						service = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		// Binding completes on the main looper, so idling it delivers onServiceConnected before
		// any test body runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Registered after binding, so states holds only broadcasts sent from here on.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter("com.evnevio.cakmadae.broadcast.STATE_CHANGED"));
	}

	@After
	public void unregister() {
		// LocalBroadcastManager keeps one instance per application, so the receiver is removed to
		// stop it collecting broadcasts from later tests.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** Starts the service with an action, as the screens do, and runs it. */
	private void send(String action, int trackIndex) throws Exception {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index leaves TRACK_INDEX off, as the pause, next, previous and stop requests
		// send it.
		if (trackIndex >= 0) {
			intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", trackIndex);
		}
		context.startService(intent);
		// Delivers the queued start, so the assertions right after send already see its effect.
		host.runStartedServices();
	}

	/**
	 * Checks one position four ways: the player plays, playlist and service agree on the index and
	 * on the very item object, and the playlist's own state is Playing.
	 */
	private void assertPlaying(Playlist playlist, int index) {
		assertTrue(service.isPlaying());
		assertEquals(index, playlist.getCurrentIndex());
		assertSame(playlist.getItem(index), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
	}

	@Test
	public void playsTheHandedOverListAndFollowsTheControls() throws Exception {
		Playlist playlist = PlaylistTest.build598169();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		assertPlaying(playlist, 0);
		assertEquals("Chime", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		assertPlaying(playlist, 0);
		send(service.getNextAction(), -1);
		assertPlaying(playlist, 1);
		// True for item 1, which PlaylistTest shows is a downloadable file rather than a live
		// stream.
		assertTrue(service.isStreaming());
		send(service.getPreviousAction(), -1);
		assertPlaying(playlist, 0);
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
		// Each play or skip goes through Preparing before Playing; resuming from Paused goes
		// straight to Playing, giving nine entries in all.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing",
				"Stopped"), states);
	}

	@Test
	public void theEndOfATrackStartsTheNextOneByRepeatMode() throws Exception {
		Playlist playlist = PlaylistTest.build598169();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 2);
		// Starting at 2, one second ends that track and the default repeat mode moves to 3; the
		// next second ends the last track, so playback stops and the index stays 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertPlaying(playlist, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isStopped());
		assertEquals(3, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		// ALL_TRACKS wraps from the last index, 3, back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertPlaying(playlist, 0);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Cleared so only the ONE_TRACK restart is checked: the same track is prepared again,
		// giving exactly Preparing then Playing.
		states.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertPlaying(playlist, 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
	}

	@Test
	public void aDownloadedTrackOfAListItDoesNotHoldPlaysOnceItsManagerLoadsIt() throws Exception {
		// The list is saved to a file first; the service is then reached only through a
		// PendingIntent whose PLAYLIST_LOAD_INTENT extra starts the manager's LOAD of that file.
		new Playlist.PlaylistFile(PlaylistTest.build598169()).save(context, "Audio598169_playlist.json");
		Intent load = Audio598169_PlaylistManager.createLoadIntent(context, "Audio598169_playlist.json");
		Intent play = new Intent("com.evnevio.cakmadae.audio.action.PLAY", null, context, AudioService.class)
				.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", 1)
				.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0)
				.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_ID", "com.evnevio.cakmadae.Audio598169")
				.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_MANAGER_PREFIX", Audio598169_PlaylistManager.getActionPrefix())
				.putExtra("com.evnevio.cakmadae.extra.TITLE", "Tone B")
				.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
		PendingIntent.getService(context, 2, play, 0).send();

		// send only queues the start, so this waits up to 5000 ms for loading and playback.
		assertTrue(host.until(() -> service.isPlaying(), 5000));
		// assertSame shows the service plays the manager's loaded list object itself.
		assertSame(Audio598169_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertPlaying(service.getPlaylist(), 1);
	}
}
