/*
 * Drives the playlist screen Audio598169 under Robolectric and checks what the user sees against
 * the services it talks to. Each test launches the screen through ScreenHost, waits until the list
 * holds the five expected rows and no save or expansion is running, then acts through clicks,
 * option items or context items. After each action the test advances the host so that posted work
 * runs before it checks anything. Static state is reset in tearDown: the current playlist and
 * Robolectric's DataSource transforms. Tests that relaunch the screen first destroy the previous
 * one through its controller.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The playlist screen Audio598169, launched from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio598169Test {

	/**
	 * Prefix of the actions the playlist manager broadcasts; tests append PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED to listen for one outcome.
	 */
	private static final String MANAGER = "com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.";
	/**
	 * The rows the screen shows once the playlist is expanded, in order. Each row reads as title,
	 * a slash, then description; launch waits until the adapter holds exactly this many items.
	 */
	private static final List<String> ROWS = Arrays.asList(
			"Chime / A short chime bundled with the app.",
			"Tone B / A steady tone, downloadable for offline play.",
			"Live Radio / The station's live stream.",
			"tone-a / Episode tone-a",
			"tone-b / Episode tone-b");

	/**
	 * Created anew for every test, so no launched screen or bound service carries over between
	 * tests.
	 */
	private ScreenHost screens;
	/**
	 * Reassigned by every launch, so a test that relaunches keeps only the newest screen's
	 * controller.
	 */
	private ActivityController<Audio598169> controller;
	private Audio598169 screen;

	@Before
	public void setUp() throws Exception {
		screens = new ScreenHost();
	}

	/**
	 * The screen and the services go, as the system would end them: their receivers stay registered
	 * with the one LocalBroadcastManager otherwise and would answer the next tests' broadcasts.
	 */
	@After
	public void tearDown() {
		// Guards against a failed setUp, where nothing was created and there is nothing to close.
		if (screens == null) {
			return;
		}
		screens.close();
		// The current playlist is static, so it is cleared here; otherwise the next test's screen
		// would start from this one's playlist.
		Audio598169_PlaylistManager.setCurrentPlaylist(null);
		// Removes file descriptor transforms that tests install for asset metadata, so they cannot
		// affect a later test.
		DataSource.reset();
	}

	/** Launches the screen and waits until it shows its list. */
	private void launch() throws Exception {
		controller = screens.launch(Audio598169.class);
		screen = controller.get();
		// All three conditions are needed. The adapter exists before its rows are filled, and a
		// save or expansion still running would change the list or the saved status under the
		// test's assertions.
		await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null
				&& ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == ROWS.size()
				&& !Audio598169_PlaylistManager.isSavingOrExpanding(screen));
	}

	private void await(BooleanSupplier condition) throws Exception {
		// Fails the test, rather than hanging it, when the condition does not hold within the
		// 10000 bound given to until.
		assertTrue(screens.host.until(condition, 10000));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		// Advancing by zero lets work that the click posted run before the caller asserts.
		screens.advance(0);
	}

	private void menu(int id) throws Exception {
		// Goes through the shadow so the activity's own option-item handling runs, just as a tap
		// on the menu would.
		shadowOf(screen).clickMenuItem(id);
		screens.advance(0);
	}

	/** The groups of the row's context menu, in order. */
	private List<Integer> contextGroups(int row) throws Exception {
		// Each call builds the menu afresh for the row, so the groups reflect the row's current
		// cache state.
		Menu menu = ScreenHost.contextMenu(screen, row);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Long-presses the row and picks the item of that group. */
	private void pick(int row, int group) throws Exception {
		MenuItem item = ScreenHost.item(ScreenHost.contextMenu(screen, row), group);
		// A true result shows the screen handled the item; an unhandled group would fail here
		// instead of passing silently.
		assertTrue(screen.onContextItemSelected(item));
		screens.advance(0);
	}

	/** The text the user reads in the shown dialog's view with that id, or null when it is hidden. */
	private static String shown(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A view that is hidden counts as null, so the lists in the track info test also check
		// which fields the dialog leaves out.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** Picks Track info on the row, waits for the info dialog and closes it with OK. */
	private List<String> trackInfo(int row) throws Exception {
		// Group 6 is the Track info item, the first group in every row's context menu.
		pick(row, 6);
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The six fields are read in a fixed order: title, artist, album, year, shoutcast status
		// and description.
		List<String> info = Arrays.asList(shown(dialog, R.id.title_text), shown(dialog, R.id.artist_text),
				shown(dialog, R.id.album_text), shown(dialog, R.id.year_text), shown(dialog, R.id.shoutcast_text),
				shown(dialog, R.id.description_text));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it; Android on every show.
		screen.removeDialog(2);
		screens.advance(0);
		return info;
	}

	/** Presses the button of the permission question the screen shows. */
	private void answer(int button) throws Exception {
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// Ensures the permission question, and not some earlier dialog, is the one being answered.
		assertTrue(question.isShowing());
		question.getButton(button).performClick();
		screens.advance(0);
	}

	/** Answers the screen's storage permission request as the system does, through its result. */
	private void storagePermission(int requestCode, boolean grant) throws Exception {
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		// The screen must ask for write access to external storage alone.
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		if (grant) {
			// The permission is granted before the result is delivered, so that a check the screen
			// makes on the result agrees with what the result says.
			shadowOf(screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The result reaches the screen as an activity result that carries the permission names
		// and results extras; Activity routes such a result to onRequestPermissionsResult.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		screens.advance(0);
	}

	private void writeSettings(int mode) {
		// Whether the app may write system settings is read from this app op, so setting its mode
		// stands in for the user's choice in the settings screen.
		AppOpsManager appOps = (AppOpsManager) screens.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screens.app.getPackageName(), mode);
	}

	/** The text of the ACTION_SEND the screen started. */
	private String sent() {
		// Consumes the started intent, so two calls in a row check two separate shares.
		Intent send = shadowOf(screens.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTheExpandedListAndLoadsTheSavedOneOnTheNextStart() throws Exception {
		launch();
		assertEquals("Mixed Playlist", screen.getSupportActionBar().getTitle().toString());
		assertEquals(ROWS, ScreenHost.rows(screen));
		assertEquals(PlaylistStatus.SAVED, Audio598169_PlaylistManager.readStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio598169_playlist.json").exists());

		controller.pause().stop().destroy();
		// The receiver is registered before the second launch so that it cannot miss the answer.
		List<Intent> answers = screens.broadcasts(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
		launch();
		await(() -> !answers.isEmpty());
		assertEquals(MANAGER + "PLAYLIST_LOADED", answers.get(0).getAction());
		assertEquals(ROWS, ScreenHost.rows(screen));
		assertEquals(1, answers.size());
	}

	@Test
	public void theControlsDriveTheServiceAndFollowIt() throws Exception {
		// Every media source reports a duration of 200000 ms. That is 200 s, which the screen
		// shows as 3:20.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		launch();
		AudioService service = screens.audioService;

		ScreenHost.tapRow(screen, 0);
		await(service::isPlaying);
		assertEquals("Chime", service.getCurrentItem().title);
		assertEquals("Chime", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true. 65000 ms is 65 s, shown as
		// 1:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		screens.advance(0);
		assertEquals(65000, service.getPosition());
		assertEquals("1:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time blinks. Two 500 ms steps must leave its visibility
		// different from what it was after the first step.
		screens.advance(500);
		int blink = time.getVisibility();
		screens.advance(500);
		assertNotEquals(blink, time.getVisibility());

		click(R.id.play);
		assertTrue(service.isPlaying());
		// Resuming ends the blink with the time visible.
		assertEquals(View.VISIBLE, time.getVisibility());
		screens.advance(1500);
		// 65000 ms plus 1500 ms of playback is 66500 ms, which shows as 1:06.
		assertEquals("1:06", text(R.id.time_current));

		click(R.id.next);
		await(() -> service.isPlaying() && "Tone B".equals(text(R.id.track_title)));
		assertEquals("Tone B", service.getCurrentItem().title);
		click(R.id.prev);
		await(() -> service.isPlaying() && "Chime".equals(text(R.id.track_title)));
	}

	@Test
	public void shuffleAndRepeatChangeTheModeAndTheIconAndAreRestored() throws Exception {
		launch();
		AudioService service = screens.audioService;
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The play button's tint is the reference for the tint a switched-on indicator gets; the
		// shuffle indicator starts without it.
		ColorFilter selected = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		assertNotEquals(selected, shuffle.getColorFilter());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(selected, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// Repeat-one has its own icon, ic_repeat_one, and repeat-all uses ic_repeat.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertNotEquals(selected, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(selected, repeat.getColorFilter());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Shuffle is switched on again before the restart, so the relaunched screen must restore
		// it together with repeat-all.
		menu(R.id.shuffle_mode_on);

		controller.pause().stop().destroy();
		launch();
		assertEquals(selected, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(selected, repeat.getColorFilter());
	}

	@Test
	public void trackInfoShowsWhatWasReadOrThePlaylistDataWhenTheReadFails() throws Exception {
		launch();
		// The live radio row shows the stream's title line and shoutcast status, leaves artist,
		// album and year hidden, and keeps the playlist description.
		assertEquals(Arrays.asList("Live Radio\n\nStub Artist - Night Drive", null, null, null,
				"Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
				"The station's live stream."), trackInfo(2));

		// Every file descriptor source maps to the key "asset", so metadata registered under that
		// key applies to the bundled chime.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		assertEquals(Arrays.asList("Chime", "Stub Artist", null, "2019", null, "A short chime bundled with the app."), trackInfo(0));

		String toneB = "http://127.0.0.1:8765/audio/tone-b.wav";
		ShadowMediaMetadataRetriever.addMetadata(toneB, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone B (440 Hz)");
		ShadowMediaMetadataRetriever.addMetadata(toneB, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Tones");
		assertEquals(Arrays.asList("Tone B (440 Hz)", null, "Stub Tones", null, null, "A steady tone, downloadable for offline play."),
				trackInfo(1));

		// The read fails for the tone-a episode, so the dialog falls back to the playlist's own
		// title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8765/audio/tone-a.wav"),
				new IllegalArgumentException("unreadable"));
		assertEquals(Arrays.asList("tone-a", null, null, null, null, "Episode tone-a"), trackInfo(3));
	}

	@Test
	public void recreatedWhileAnAssetsTagsAreReadItReadsThemAgain() throws Exception {
		launch();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
		// Track info is picked directly, without waiting for the dialog, so the recreation happens
		// while the read is still running.
		assertTrue(screen.onContextItemSelected(ScreenHost.item(ScreenHost.contextMenu(screen, 0), 6)));
		screen = controller.recreate().get();
		// Android prepares the restored progress dialog while the new screen still loads its list;
		// Robolectric keeps managed dialogs to itself and restores none.
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Stub Artist", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
	}

	@Test
	public void setsTheSoundsThroughThePermissionStepsAndNothingWhenRefused() throws Exception {
		// Writing settings starts as refused, so the first sound choice must ask the user.
		writeSettings(AppOpsManager.MODE_ERRORED);
		launch();
		Context app = screens.app;

		// Alarm: the write-settings question, refused.
		pick(0, 3);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// A refused question opens no settings screen.
		assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

		// Ringtone: the settings screen allows it, then the storage permission is refused.
		pick(0, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		// The settings screen is opened for this app's package only.
		assertEquals("package:com.evnevio.cakmadae", settings.intent.getDataString());
		// Permission is granted before the settings result arrives, so the screen finds it allowed
		// and moves on to the storage request with code 1.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		storagePermission(1, false);
		// With storage refused, no service is started to copy or set the sound.
		assertEquals(null, shadowOf(screens.app).peekNextStartedService());

		// Ringtone again: storage granted, the chime becomes the ringtone.
		pick(0, 1);
		// Write settings is allowed now, so the ringtone choice goes straight to the storage
		// request.
		storagePermission(1, true);
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

		// Notification and alarm: both permissions are held now.
		pick(1, 2);
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		// Tone B is copied into the public notifications folder before it becomes the notification
		// sound.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone-b.wav").exists());
		// The alarm stays unset until it is chosen, so setting one sound leaves the others alone.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		pick(0, 3);
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void sharesTheTrackAndWhatIsPlaying() throws Exception {
		launch();
		pick(1, 4);
		// A streamed track's share text ends with its URL, while the bundled chime's text has only
		// the title.
		assertEquals("Listening to Tone B http://127.0.0.1:8765/audio/tone-b.wav", sent());
		pick(0, 4);
		assertEquals("Listening to Chime", sent());

		// Row 4 is the episode tone-b; the options menu's share uses the item now playing.
		ScreenHost.tapRow(screen, 4);
		await(screens.audioService::isPlaying);
		menu(R.id.share);
		assertEquals("Listening to tone-b http://127.0.0.1:8765/audio/tone-b.wav", sent());
	}

	@Test
	public void refreshExpandsTheListAgainWithProgressUntilDone() throws Exception {
		launch();
		List<Intent> expanded = screens.broadcasts(MANAGER + "PLAYLIST_EXPANDED");
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// Before a refresh the item has no action view.
		assertEquals(null, refresh.getActionView());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the list is expanded again, the refresh item shows a progress bar in place of its
		// icon.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		await(() -> !expanded.isEmpty());
		// The progress bar goes once the expansion is broadcast, and the list is the same five
		// rows.
		assertEquals(null, refresh.getActionView());
		assertEquals(ROWS, ScreenHost.rows(screen));
		await(() -> Audio598169_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
	}

	@Test
	public void downloadsCancelsAndDeletesATrackThatThenPlaysFromTheCache() throws Exception {
		launch();
		AudioService service = screens.audioService;
		AudioCacheService cache = screens.cacheService;
		String toneB = "http://127.0.0.1:8765/audio/tone-b.wav";
		// A downloadable row offers groups 11 and 12 after the common ones, while the live stream
		// row offers no download at all.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), contextGroups(1));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), contextGroups(2));

		// Download and play: the track plays from the downloaded file.
		pick(1, 11);
		await(() -> service.isPlaying() && "Tone B".equals(service.getCurrentItem().title));
		// After download-and-play the file is fully cached and the service plays it locally, not
		// as a stream.
		assertTrue(cache.isFullyCached(toneB));
		assertFalse(service.isStreaming());
		// With the file cached, group 19 takes the place of both download items.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 19), contextGroups(1));

		// Delete: the file goes, and the row offers the download again.
		File file = new File(cache.getCachedFilePath(toneB));
		pick(1, 19);
		await(() -> !file.exists() && !cache.isFullyCached(toneB));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), contextGroups(1));

		// Download, then cancel while it runs: a slow copy of the episode, so the cancel comes first.
		AudioItem episode = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3);
		// The query makes the stub host serve the episode slowly, so the cancel (group 13, shown
		// only while downloading) arrives before the copy ends.
		episode.uri += "?slow=100";
		pick(3, 12);
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13), contextGroups(3));
		pick(3, 13);
		await(() -> cache.getCacheItem(episode.uri).state == CacheItem.CacheState.CANCELLED);
		// A cancelled download leaves no partial file behind, and the row offers both downloads
		// again.
		assertFalse(new File(cache.getCachedFilePath(episode.uri)).exists());
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), contextGroups(3));
	}

	@Test
	public void stopFromTheOptionsMenuStopsPlayback() throws Exception {
		launch();
		ScreenHost.tapRow(screen, 0);
		await(screens.audioService::isPlaying);
		menu(R.id.stop);
		// Stop also rewinds, so the time reads 0:00 and the play button returns.
		assertTrue(screens.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}
}
