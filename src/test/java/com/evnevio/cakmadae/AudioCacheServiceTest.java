/*
 * Exercises AudioCacheService and the helper services it starts (loader, saver, updater and
 * downloader) against a local stub HTTP host. Robolectric does not run started services on its
 * own, so the run helper takes the next started intent for a given class and builds that service
 * by hand. All the services report through local broadcasts, which one recorder collects under
 * short names. Tests wait on those names or on cache state, idling the main looper between checks.
 * The static cache registry is cleared after each test, so no index stays in memory between tests.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evnevio.cakmadae.CacheItem.CacheState;
import stubhost.StubHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the extras the cache service reads and sends, such as FROM_URI, AUTOPLAY and
	 * ERROR_MESSAGE.
	 */
	private static final String X = "com.evnevio.cakmadae.extra.";
	private static final String INDEX = "audio_cache.dat";
	/**
	 * An older index file name, which a test merges into the current index and expects to be
	 * deleted.
	 */
	private static final String OLD_INDEX = "Audio598161_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every built service is kept here so tearDown can destroy it; destroy() takes a service out
	 * first so it is not destroyed twice.
	 */
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	/**
	 * Short names of the broadcasts received. Tests remove the name they wait for, so a later wait
	 * cannot be met by an earlier broadcast.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private StubHost host;
	private String uri;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own stub host, which is stopped in tearDown.
		host = StubHost.start(28417);
		uri = host.baseUrl() + "/audio/tone-a.wav";
		IntentFilter filter = new IntentFilter("com.evnevio.cakmadae.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("com.evnevio.cakmadae.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction("com.evnevio.cakmadae.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.evnevio.cakmadae.AudioCacheUpdater.broadcast.SAVED");
		filter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADED");
		// A local broadcast must match this category to reach the recorder, so the services'
		// broadcasts are expected to carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the class and action only. For example,
				// com.evnevio.cakmadae.AudioCacheLoader.broadcast.LOADED becomes
				// AudioCacheLoader.LOADED, while test.PLAY does not match the pattern and stays as
				// it is.
				broadcasts.add(intent.getAction().replaceAll(".*\\.(\\w+)\\.broadcast\\.", "$1."));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The autoplay PendingIntent is sent as an ordinary broadcast, so the same recorder also
		// listens on the application for test.PLAY.
		app.registerReceiver(recorder, new IntentFilter("test.PLAY"));
	}

	@After
	public void tearDown() {
		for (ServiceController<?> controller : controllers) {
			controller.destroy();
		}
		host.stop();
		// Clearing each index name this class uses leaves nothing registered for the next test.
		AudioCacheService.registerCache(INDEX, null);
		AudioCacheService.registerCache(OLD_INDEX, null);
		AudioCacheService.registerCache("other.dat", null);
	}

	/** Starts and binds the cache service as a screen does, and lets it load its index. */
	private AudioCacheService startCacheService() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
				new Intent("com.evnevio.cakmadae.AudioCache.action.START")).create().startCommand(0, 1).bind();
		controllers.add(controller);
		AudioCacheService service = controller.get();
		// Choosing an index makes the service start AudioCacheLoader, which run then builds. The
		// wait accepts either a load or a missing file, because on a fresh start there is no index
		// yet.
		service.setCurrentFile(INDEX);
		run(AudioCacheLoader.class);
		await(() -> broadcasts.remove("AudioCacheLoader.LOADED") || broadcasts.remove("AudioCacheLoader.FILE_NOT_FOUND"));
		return service;
	}

	/** Builds and starts the next service of that class that was started, as the system would. */
	private <S extends Service> S run(Class<S> type) throws Exception {
		Intent[] found = new Intent[1];
		await(() -> {
			// Started intents of other classes that come before the match are consumed and
			// dropped, so callers must run the services in the order they were started.
			while ((found[0] = shadowOf(app).getNextStartedService()) != null) {
				if (found[0].getComponent().getClassName().equals(type.getName())) {
					return true;
				}
			}
			return false;
		});
		// Builds the service from the matched intent, as the system would, so it sees the extras
		// its starter put in.
		ServiceController<S> controller = Robolectric.buildService(type, found[0]).create().startCommand(0, 1);
		controllers.add(controller);
		return controller.get();
	}

	private void destroy(Service service) {
		// Throws if the service was not built through this test, which guards against destroying
		// something unknown.
		ServiceController<?> controller = controllers.stream().filter(c -> c.get() == service).findFirst().get();
		controllers.remove(controller);
		controller.destroy();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		// Up to 500 rounds of 10 ms, about five seconds, idling the main looper each time so that
		// broadcasts from worker threads are delivered.
		for (int i = 0; i < 500 && !met; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			met = condition.call();
		}
		assertTrue(met);
	}

	private static Intent download(String uri) {
		return new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri);
	}

	private void downloaded(AudioCacheService service, String uri) throws Exception {
		// Start id 2 follows the start command with id 1 that the service received when it was
		// built.
		service.onStartCommand(download(uri), 0, 2);
		run(FileDownloader.class);
		await(() -> service.getCacheItem(uri).state == CacheState.DOWNLOADED);
	}

	@Test
	public void downloadStoresTheFileAndFiresTheAutoplayIntent() throws Exception {
		AudioCacheService service = startCacheService();
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
		service.onStartCommand(download(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 2);
		run(FileDownloader.class);
		// The autoplay PendingIntent is sent only when the download is done, so waiting for it
		// also waits for the file.
		await(() -> broadcasts.contains("test.PLAY"));

		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		assertTrue(service.isFullyCached(uri));
		assertEquals(16044, new File(service.getCachedFilePath(uri)).length());
	}

	@Test
	public void cancelLeavesNoFileAndNoDownloadStartsOffline() throws Exception {
		AudioCacheService service = startCacheService();
		String slow = uri + "?slow=100";
		service.onStartCommand(download(slow), 0, 2);
		FileDownloader downloader = run(FileDownloader.class);
		await(() -> service.getCacheItem(slow).state == CacheState.DOWNLOADING);
		service.cancelDownload(slow);
		// cancelDownload signals the downloader through a started service intent, which the test
		// delivers to the running downloader itself.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		await(() -> service.getCacheItem(slow).state == CacheState.CANCELLED);
		assertFalse(new File(service.getCachedFilePath(slow)).exists());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Offline, a new request is refused: it returns false, leaves the item CANCELLED and puts
		// the service in no foreground state.
		assertFalse(service.requestDownload(slow, false, false, null));
		assertEquals(CacheState.CANCELLED, service.getCacheItem(slow).state);
		assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
	}

	@Test
	public void deleteRemovesTheFileAndTheCachedFlag() throws Exception {
		AudioCacheService service = startCacheService();
		downloaded(service, uri);
		File file = new File(service.getCachedFilePath(uri));
		// A file already downloaded is not fetched again, and nothing stays in the foreground.
		assertTrue(service.requestDownload(uri, false, false, null));
		assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

		// Start id 3 follows the download's id 2.
		service.onStartCommand(new Intent("com.evnevio.cakmadae.AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 3);
		await(() -> !service.isFullyCached(uri));
		assertFalse(file.exists());
	}

	@Test
	public void savedIndexIsLoadedBackAndAnOlderIndexIsMergedAndDeleted() throws Exception {
		AudioCacheService first = startCacheService();
		downloaded(first, uri);
		run(AudioCacheSaver.class);
		await(() -> broadcasts.remove("AudioCacheSaver.SAVED"));
		// An index with one entry of size 42, written where the old index name would be found.
		AudioCacheMap old = new AudioCacheMap(1024, null);
		old.setItemSize("http://old/track.mp3", 42);
		File oldFile = app.getFileStreamPath(OLD_INDEX);
		AudioCacheSaver.save(old, oldFile);
		// A new process: the service is gone and nothing is in memory.
		destroy(first);
		// Also clears the service's index from the static registry, so the second service must
		// read it back from its file.
		AudioCacheService.registerCache(INDEX, null);

		AudioCacheService second = startCacheService();
		assertTrue(second.isFullyCached(uri));
		// Merging starts another loader for the old file. When the loader is done, the old file is
		// gone and its entry is in the active index.
		second.requestMergeAndDelete(OLD_INDEX);
		run(AudioCacheLoader.class);
		await(() -> !oldFile.exists());
		assertEquals(42, second.getCacheItem("http://old/track.mp3").size);

		destroy(second);
		// Destroying the service starts a saver, whose output must hold both the downloaded track
		// and the merged one.
		run(AudioCacheSaver.class);
		await(() -> broadcasts.remove("AudioCacheSaver.SAVED"));
		AudioCacheMap saved = AudioCacheLoader.load(app.getFileStreamPath(INDEX));
		assertTrue(saved.isFullyCached(uri) && saved.isInCache("http://old/track.mp3"));
	}

	@Test
	public void downloadThatEndsAfterTheIndexChangedIsMarkedInItsOwnIndex() throws Exception {
		AudioCacheService service = startCacheService();
		service.onStartCommand(download(uri), 0, 2);
		run(FileDownloader.class);
		// The downloader's broadcasts reach the service only when the main looper runs, after this.
		service.setCurrentFile("other.dat");
		run(AudioCacheUpdater.class);
		await(() -> broadcasts.remove("AudioCacheUpdater.SAVED"));

		// The new active index knows nothing of the track, while the file and the old index's
		// registered map both do.
		assertFalse(service.isInCache(uri));
		assertTrue(AudioCacheLoader.load(app.getFileStreamPath(INDEX)).isFullyCached(uri));
		assertTrue(new File(AudioCacheService.getCache(INDEX).getCachedFilePath(uri)).exists());
	}

	@Test
	public void aDownloadForAnotherIndexThatTheActiveOneAlsoHoldsPlaysAndIsAnnouncedOnce() throws Exception {
		AudioCacheService service = startCacheService();
		AudioCacheMap other = new AudioCacheMap(1024, null);
		// Another index already holds the same URI as queued before the switch makes it active.
		other.setItemState(uri, CacheState.QUEUED);
		AudioCacheService.registerCache("other.dat", other);
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
		service.onStartCommand(download(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 2);
		run(FileDownloader.class);
		service.setCurrentFile("other.dat");
		run(AudioCacheUpdater.class);
		await(() -> broadcasts.remove("AudioCacheUpdater.SAVED"));
		// A final idle flushes any late broadcast, so the counts below also catch a second play or
		// a second announcement.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		assertEquals(1, Collections.frequency(broadcasts, "test.PLAY"));
		assertEquals(1, Collections.frequency(broadcasts, "AudioCache.DOWNLOADED"));
	}

	@Test
	public void refusedContentTypeEndsInErrorWithoutAFile() throws Exception {
		AudioCacheService service = startCacheService();
		List<Intent> errors = new ArrayList<>();
		IntentFilter errorFilter = new IntentFilter("com.evnevio.cakmadae.AudioCache.broadcast.ERROR");
		errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, errorFilter);
		// The stub host serves HTML at this path, and the downloader refuses that content type.
		String page = host.baseUrl() + "/7.html";
		service.onStartCommand(download(page), 0, 2);
		run(FileDownloader.class);
		await(() -> service.getCacheItem(page).state == CacheState.ERROR);
		assertFalse(new File(service.getCachedFilePath(page)).exists());
		assertEquals("Refused content type text/html: " + page, errors.get(0).getStringExtra(X + "ERROR_MESSAGE"));
		// A failed download names no file in its error broadcast.
		assertFalse(errors.get(0).hasExtra(X + "FILE"));

		// A download that fails after the active file changed still ends, with its notification.
		service.onStartCommand(download(page), 0, 3);
		run(FileDownloader.class);
		service.setCurrentFile("other.dat");
		// Even after the active index changes mid-download, the failed download ends and leaves
		// the foreground.
		await(() -> !service.isDownloading(page));
		assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
	}

	@Test
	public void aChangeWhileTheIndexIsSavedIsSavedNext() throws Exception {
		AudioCacheService service = startCacheService();
		downloaded(service, uri);
		Thread.sleep(5);
		// A change made after the download, which the saver started by that download may or may
		// not include.
		service.setItemFlag("http://other/track.mp3", true);
		run(AudioCacheSaver.class);
		await(() -> broadcasts.remove("AudioCacheSaver.SAVED"));

		// ONLY_IF_CHANGED saves only when something changed since the last save, so this save must
		// happen because of the change above.
		Intent onlyIfChanged = new Intent("com.evnevio.cakmadae.AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
		service.onStartCommand(onlyIfChanged, 0, 3);
		run(AudioCacheSaver.class);
		await(() -> broadcasts.remove("AudioCacheSaver.SAVED"));
		assertTrue(AudioCacheLoader.load(app.getFileStreamPath(INDEX)).isFullyCached("http://other/track.mp3"));
	}

	@Test
	public void aDownloadAskedForBeforeAnyIndexEndsInTheFirstIndex() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
				new Intent("com.evnevio.cakmadae.AudioCache.action.START")).create().startCommand(0, 1).bind();
		controllers.add(controller);
		AudioCacheService service = controller.get();
		// No index is chosen yet when the download is requested. The result must still land in
		// INDEX once it is chosen, and the service must leave the foreground.
		service.onStartCommand(download(uri), 0, 2);
		run(FileDownloader.class);
		service.setCurrentFile(INDEX);
		run(AudioCacheLoader.class);

		await(() -> service.isFullyCached(uri) && !service.isDownloading(uri));
		assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
	}

	@Test
	public void pastCapacityTheLeastRecentlyUsedItemAndItsFileGo() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2. The listener records each file removed along with whether the removal
		// worked.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File file = new File(map.getDownloadPath("a"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setItemPath("a", file.getPath());
		map.setItemFlag("a", true);
		map.setItemState("b", CacheState.QUEUED);
		// Reading "a" makes it the most recently used, so adding "c" removes "b" first. Adding "d"
		// then removes "a" along with its file, and only "a" reaches the listener.
		map.getCacheItem("a");
		map.setItemState("c", CacheState.QUEUED);
		map.setItemState("d", CacheState.QUEUED);

		assertFalse(map.isInCache("b") || map.isInCache("a"));
		assertFalse(file.exists());
		assertEquals("[a true]", deleted.toString());
	}

	@Test
	public void mergeKeepsTheDownloadedEntryOfAKey() {
		AudioCacheMap mine = new AudioCacheMap(1024, null);
		AudioCacheMap theirs = new AudioCacheMap(1024, null);
		mine.setItemState("x", CacheState.CANCELLED);
		theirs.setItemState("x", CacheState.DOWNLOADED);
		mine.setItemFlag("y", true);
		theirs.setItemState("y", CacheState.ERROR);
		theirs.setItemSize("z", 7);
		// For x, the DOWNLOADED state wins over CANCELLED; y stays fully cached despite the other
		// map's ERROR; and z, which only the other map holds, is added with size 7.
		mine.mergeFrom(theirs);

		assertEquals(CacheState.DOWNLOADED, mine.getItemState("x"));
		assertTrue(mine.isFullyCached("y"));
		assertEquals(7, mine.getCacheItem("z").size);
	}
}
