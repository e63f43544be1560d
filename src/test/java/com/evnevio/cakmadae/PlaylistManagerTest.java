/*
 * Exercises the generated playlist managers as services: each request intent is started on the
 * application context and the test waits for the manager's local broadcast. Answer actions are
 * built from the request's action prefix, so one receiver serves every manager. expandSaveAndLoad
 * runs the shared scenario, EXPAND with saving from resource arrays whose podcast feed StubHost
 * serves and then LOAD of the saved file, checking the status preference, the manager's static
 * current list and that a bound AudioService takes each new list. The 598169 manager also gets
 * NOT_FOUND, SAVE, STALE and CANCEL cases.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubhost.StubHost;

/** The five playlist managers, started as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every extra key the managers read and write; names such as FILENAME are appended.
	 */
	private static final String EXTRA = "com.evnevio.cakmadae.PlaylistManager.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Every broadcast since the last answer call, in arrival order.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Started by expandSaveAndLoad and stopped in tearDown.
	 */
	private StubHost remote;

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		if (remote != null) {
			remote.stop();
		}
	}

	/** Starts a manager with request and returns its broadcast named answer, once it came. */
	private Intent answer(Intent request, String answer) throws Exception {
		// Everything before "action." is the manager's prefix; for an action P + "action.LOAD" the
		// answers are P + "broadcast.PLAYLIST_LOADED" and the like.
		String prefix = request.getAction().substring(0, request.getAction().indexOf("action."));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Unregistering first keeps repeated calls from registering the receiver twice, which
		// would record each broadcast twice, and swaps in this prefix's filter.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Cleared before the start so find cannot return an answer left from an earlier request.
		received.clear();
		context.startService(request);
		// The message is the awaited name, so a timeout says what never came; other answers, ERROR
		// included, are recorded but don't end the wait.
		assertTrue(answer, host.until(() -> find(prefix + "broadcast." + answer) != null, 10000));
		return find(prefix + "broadcast." + answer);
	}

	/**
	 * Returns the first match, so if an action arrives twice the earlier broadcast wins; null when
	 * none came.
	 */
	private Intent find(String action) {
		for (Intent intent : received) {
			if (intent.getAction().equals(action)) {
				return intent;
			}
		}
		return null;
	}

	/** The status the manager with this prefix keeps in its preferences. */
	private String status(String prefix) {
		// The preference file is named by the prefix minus its last character; null when no STATUS
		// was written.
		return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
	}

	/** The empty list a screen hands its manager before EXPAND. */
	private Playlist seed(String screen) {
		// Same name and id as the screen's list but no tracks, so only EXPAND can fill it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = screen + "/playlist_0";
		builder.playlistId = "com.evnevio.cakmadae." + screen;
		return builder.build();
	}

	/**
	 * EXPAND (from the Audio598169 arrays, whose feed is on the stub host's default port) saving
	 * the result, then LOAD of that file: both give the expanded list, which a stopped service
	 * holding that list takes too.
	 */
	private void expandSaveAndLoad(Class<?> manager, String prefix, Intent load, Playlist seed,
			Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
		// The service holds the seed, so the identity checks below show the manager handed its new
		// lists on to the service.
		AudioService service = host.bindable(AudioService.class);
		service.setPlaylist(seed);
		// Retries while the default port is taken: 101 attempts 100 ms apart, about ten seconds,
		// before the BindException ends the test.
		for (int tries = 0; remote == null; tries++) {
			try {
				remote = StubHost.start(StubHost.DEFAULT_PORT);
			} catch (BindException e) {
				// Another build's stub host holds the port for a moment.
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// The seed becomes the manager's current list before EXPAND; the expanded list keeps its
		// id and title, as checked below.
		setCurrent.accept(seed);
		Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio598169_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio598169_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio598169_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio598169_track_types)
				.putExtra(EXTRA + "FILENAME", load.getStringExtra(EXTRA + "FILENAME"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Waits for the last step, saving; PLAYLIST_EXPANDED must already be in received, or find
		// gives null and the next line throws.
		answer(expand, "PLAYLIST_SAVED");
		assertEquals(seed.id, find(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("SAVED", status(prefix));
		Playlist expanded = current.get();
		assertEquals(seed.title, expanded.title);
		// Chime, Tone B, the live stream and the two episodes of the feed.
		assertEquals(5, expanded.size());
		// Index 3 is the feed's first episode, its URI built on the StubHost base URL.
		assertEquals(remote.baseUrl() + "/audio/tone-a.wav", expanded.getItem(3).uri);
		// == checks identity: the service holds the manager's own list object, not a copy.
		assertTrue(service.getPlaylist() == expanded);

		// Clearing the current list ensures the list seen after LOAD comes from the file.
		setCurrent.accept(null);
		assertEquals(seed.id, answer(load, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The status moves from SAVED to FRESH once the saved file is loaded back.
		assertEquals("FRESH", status(prefix));
		Playlist loaded = current.get();
		assertEquals(5, loaded.size());
		for (int i = 0; i < 5; i++) {
			assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
		}
		assertTrue(service.getPlaylist() == loaded);
	}

	@Test
	public void manager598169ExpandsSavesAndLoadsAndTheServiceFollows() throws Exception {
		String prefix = Audio598169_PlaylistManager.getActionPrefix();
		Intent load = Audio598169_PlaylistManager.createLoadIntent(context, "Audio598169_playlist.json");
		// Nothing is saved yet, so LOAD answers PLAYLIST_NOT_LOADED with NOT_FOUND, and readStatus
		// gives the same value as an enum.
		Intent notLoaded = answer(load, "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio598169_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

		expandSaveAndLoad(Audio598169_PlaylistManager.class, prefix, load, seed("Audio598169"),
				Audio598169_PlaylistManager::setCurrentPlaylist, Audio598169_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager598169SavesTheCurrentListAndRefusesStaleFilesAndCancelledLoads() throws Exception {
		String prefix = Audio598169_PlaylistManager.getActionPrefix();
		Playlist seed = seed("Audio598169");
		Playlist playlist = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio598169_track_files,
				R.array.Audio598169_track_titles, R.array.Audio598169_track_descriptions, R.array.Audio598169_track_types).build();
		// Takes the seed's id, the id the screen's list carries.
		playlist.id = seed.id;
		// A non-zero index, so the load below shows the current index survives the file.
		playlist.setCurrentIndex(2);
		Audio598169_PlaylistManager.setCurrentPlaylist(playlist);
		Intent save = new Intent(prefix + "action.SAVE", null, context, Audio598169_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio598169_playlist.json");
		answer(save, "PLAYLIST_SAVED");
		Audio598169_PlaylistManager.setCurrentPlaylist(null);
		answer(Audio598169_PlaylistManager.createLoadIntent(context, "Audio598169_playlist.json"), "PLAYLIST_LOADED");
		assertEquals(2, Audio598169_PlaylistManager.getCurrentPlaylist().getCurrentIndex());

		// Sleeping 20 ms makes the file at least 20 ms old, so a MAX_AGE_MILLISECS of 10 must
		// answer STALE.
		Thread.sleep(20);
		Intent stale = new Intent(prefix + "action.LOAD", null, context, Audio598169_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio598169_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals("STALE", answer(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("STALE", status(prefix));

		// CANCEL is only started, not awaited; the next LOAD then answers ERROR with
		// CANCELLED_LOADING, so the cancel holds for it.
		context.startService(new Intent(prefix + "action.CANCEL", null, context, Audio598169_PlaylistManager.class));
		Intent cancelled = answer(Audio598169_PlaylistManager.createLoadIntent(context, "Audio598169_playlist.json"), "ERROR");
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_LOADING", status(prefix));
	}

	@Test
	public void manager598161ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(Audio598161_PlaylistManager.class, Audio598161_PlaylistManager.getActionPrefix(),
				Audio598161_PlaylistManager.createLoadIntent(context, "Audio598161_playlist.json"), seed("Audio598161"),
				Audio598161_PlaylistManager::setCurrentPlaylist, Audio598161_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager598165ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(Audio598165_PlaylistManager.class, Audio598165_PlaylistManager.getActionPrefix(),
				Audio598165_PlaylistManager.createLoadIntent(context, "Audio598165_playlist.json"), seed("Audio598165"),
				Audio598165_PlaylistManager::setCurrentPlaylist, Audio598165_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager598167ExpandsSavesAndLoads() throws Exception {
		// This manager names its helpers getKeyPrefix and newLoadIntent; the scenario only needs
		// the prefix and a load intent carrying FILENAME.
		expandSaveAndLoad(Audio598167_PlaylistManager.class, Audio598167_PlaylistManager.getKeyPrefix(),
				Audio598167_PlaylistManager.newLoadIntent(context, "Audio598167_playlist.json"), seed("Audio598167"),
				Audio598167_PlaylistManager::setCurrentPlaylist, Audio598167_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager598168ExpandsSavesAndLoads() throws Exception {
		// Its current list is reached through setLoadedPlaylist and getLoadedPlaylist instead.
		expandSaveAndLoad(Audio598168_PlaylistManager.class, Audio598168_PlaylistManager.getActionPrefix(),
				Audio598168_PlaylistManager.createLoadIntent(context, "Audio598168_playlist.json"), seed("Audio598168"),
				Audio598168_PlaylistManager::setLoadedPlaylist, Audio598168_PlaylistManager::getLoadedPlaylist);
	}
}
