/*
 * Drives the Audio598167 screen end to end under Robolectric. Each test launches it through a
 * fresh ScreenHost and waits until its list shows all five rows and the playlist manager reports
 * SAVED. It then acts through views, the options menu, row context menus and dialogs, and checks
 * the shared audio and cache services, broadcasts, toasts and started intents. ScreenHost supplies
 * the app, the services and a looper that tests step with advance or poll with until, so most
 * checks follow one of those rather than run at once. Tests that reopen the screen destroy it
 * first and rely on the saved playlist file to carry state into the next launch.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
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

/** The jobs of screen Audio598167, each launched from the manifest as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class Audio598167Test {

	/**
	 * Prefix shared by the playlist manager's broadcast actions; actions() strips it so tests
	 * compare bare names such as PLAYLIST_LOADED.
	 */
	private static final String MANAGER = "com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.";
	/**
	 * App-private file the manager writes; relaunchWithSavedTrack reads and rewrites it directly
	 * to plant an edited list.
	 */
	private static final String PLAYLIST_FILE = "Audio598167_playlist.json";
	private static final String TONE_A = "http://127.0.0.1:8765/audio/tone-a.wav";
	/**
	 * Rows in list order as ScreenHost.rows renders them, title and description joined by a slash;
	 * launch waits for exactly this many rows.
	 */
	private static final List<String> TRACKS = Arrays.asList(
			"Door Bell / A bell that ships inside the app.",
			"First Tone / A remote tone you can keep for offline play.",
			"Night Radio / Live from the stub station.",
			"tone-a / Episode tone-a",
			"tone-b / Episode tone-b");

	private ScreenHost host;
	/**
	 * Reassigned by every launch, so it always holds the latest screen; tests destroy through it
	 * before opening the screen again.
	 */
	private ActivityController<Audio598167> controller;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
		// These static calls reset the current playlist and the cache registered under that name,
		// which a new ScreenHost in the next setUp does not replace.
		Audio598167_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/** Launches the screen and waits until it shows its list and the manager has saved it. */
	private Audio598167 launch() throws Exception {
		controller = host.launch(Audio598167.class);
		Audio598167 screen = controller.get();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Both conditions are needed: the adapter can be full before the manager has written the
		// file, and later steps read that file or relaunch from it.
		until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == TRACKS.size()
				&& Audio598167_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		return screen;
	}

	/** Closes the screen, rewrites one track of its saved list, and opens it again. */
	private Audio598167 relaunchWithSavedTrack(int index, String uri) throws Exception {
		// Registered before destroy so a save broadcast sent while the screen closes is recorded;
		// the wait below keeps the file from being read before that save ends.
		List<Intent> saved = host.broadcasts(MANAGER + "PLAYLIST_SAVED");
		controller.pause().stop().destroy();
		until(() -> !saved.isEmpty());
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// Round-trips the file through a Playlist so only the chosen item's uri changes; the next
		// launch then loads this edited file rather than expanding the list again.
		file.load(host.app, PLAYLIST_FILE);
		Playlist list = file.toPlaylist(host.app);
		list.getItem(index).uri = uri;
		new Playlist.PlaylistFile(list).save(host.app, PLAYLIST_FILE);
		return launch();
	}

	private void until(BooleanSupplier condition) throws Exception {
		// The host polls the condition with a limit of 10000; a false result fails the test
		// instead of letting it hang.
		assertTrue(host.host.until(condition, 10000));
	}

	/** Picks the row's context-menu entry of that group, as a long press and a tap would. */
	private boolean pick(Audio598167 screen, int row, int group) throws Exception {
		// A missing entry gives false instead of throwing, so callers assert the result to check
		// both that the group is offered and that the screen handled it.
		MenuItem item = ScreenHost.item(ScreenHost.contextMenu(screen, row), group);
		return item != null && screen.onContextItemSelected(item);
	}

	private static List<Integer> groups(Menu menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private static String text(Audio598167 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			actions.add(intent.getAction().replace(MANAGER, ""));
		}
		return actions;
	}

	@Test
	public void opensWithItsTracksExpandedOnFirstStartAndLoadedFromTheSavedFileNext() throws Exception {
		// Registered before the first launch so the broadcast that launch sends is recorded.
		List<Intent> manager = host.broadcasts(MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_LOADED");
		Audio598167 screen = launch();
		assertEquals("Evening Playlist", screen.getSupportActionBar().getTitle());
		assertEquals(TRACKS, ScreenHost.rows(screen));
		// Only EXPANDED on a first start, since no playlist file exists yet; the file check
		// confirms the expand was saved.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), actions(manager));
		assertTrue(screen.getFileStreamPath(PLAYLIST_FILE).exists());

		controller.pause().stop().destroy();
		// Clearing keeps the recording, so only the second launch's broadcasts are checked: the
		// file now exists, so that launch loads instead of expanding.
		manager.clear();
		assertEquals(TRACKS, ScreenHost.rows(launch()));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(manager));
	}

	@Test
	public void refreshReExpandsTheListWithProgressUntilDone() throws Exception {
		Audio598167 screen = launch();
		// Registered after launch so the first start's expand is not counted; only the refresh's
		// expand ends the wait.
		List<Intent> expanded = host.broadcasts(MANAGER + "PLAYLIST_EXPANDED");
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(screen.onOptionsItemSelected(refresh));
		// While the refresh runs the item shows a progress bar as its action view; once the expand
		// broadcast has arrived the view is removed.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		until(() -> !expanded.isEmpty());
		assertNull(refresh.getActionView());
		assertEquals(TRACKS, ScreenHost.rows(screen));
	}

	@Test
	public void playsTheTappedTrackAndTheControlsDriveIt() throws Exception {
		// Every data source reports 120000 ms, which the screen shows as 2:00.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		Audio598167 screen = launch();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);
		ScreenHost.tapRow(screen, 0);
		until(() -> host.audioService.isPlaying());
		host.advance(2000);
		assertEquals("Door Bell", text(screen, R.id.track_title));
		// 2000 ms of host time after play starts reads as 0:02.
		assertEquals("0:02", text(screen, R.id.time_current));
		assertEquals("2:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, pause.getVisibility());

		pause.performClick();
		host.advance(0);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, play.getVisibility());
		TextView time = (TextView) screen.findViewById(R.id.time_current);
		// Three samples 500 ms apart: the paused time text blinks, so both states must appear
		// whatever phase the blink is in when sampling starts.
		List<Integer> blink = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			host.advance(500);
			blink.add(time.getVisibility());
		}
		assertTrue(blink.contains(View.INVISIBLE) && blink.contains(View.VISIBLE));

		play.performClick();
		host.advance(0);
		assertTrue(host.audioService.isPlaying());
		// Resuming leaves the time text visible even when the blink had last hidden it.
		assertEquals(View.VISIBLE, time.getVisibility());
		screen.findViewById(R.id.next).performClick();
		until(() -> host.audioService.isPlaying() && "First Tone".equals(text(screen, R.id.track_title)));
		screen.findViewById(R.id.prev).performClick();
		until(() -> host.audioService.isPlaying() && "Door Bell".equals(text(screen, R.id.track_title)));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag (fromUser true) to 65000 ms; the service seeks there
		// and 65 s shows as 1:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		host.advance(0);
		assertEquals(65000, host.audioService.getPosition());
		assertEquals("1:05", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndSubmenusAreStoredAndRestored() throws Exception {
		Audio598167 screen = launch();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// One tap on the repeat indicator moves it to ONE_TRACK, and the toast names that mode.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

		// Reopening must restore both modes from storage: the checked menu items, the service's
		// playlist and the indicator drawable all confirm them.
		controller.pause().stop().destroy();
		screen = launch();
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Called by hand so the checked states reflect the restored modes before they are read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getPlaylist().shuffleMode);
	}

	/** Picks Track info on the row and returns the details dialog once it shows. */
	private Dialog trackInfo(Audio598167 screen, int row) throws Exception {
		// Group 6 is the Track info entry; the dialog shows after an asynchronous read, so the
		// wait is on the latest dialog being a showing AlertDialog.
		assertTrue(pick(screen, row, 6));
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a dialog button; the dialog runs its listener and closes on the next looper turn. */
	private void click(Dialog dialog, int button) throws Exception {
		((AlertDialog) dialog).getButton(button).performClick();
		// Advancing runs the dismissal that the click posted; the assertion confirms the button
		// closed the dialog.
		host.advance(0);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Closes the details dialog with OK. Robolectric's showDialog prepares a managed dialog only
	 * when it creates it, where a device prepares it on every show, so the screen creates it anew.
	 */
	private void closeInfo(Audio598167 screen, Dialog dialog) throws Exception {
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Id 2 is the info dialog; removing it makes the next trackInfo call create and prepare it
		// with the new row's data.
		screen.removeDialog(2);
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields read as null, so a test can tell a hidden field from one showing empty
		// text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsTrackInfoOfALiveStreamAnAssetAndARemoteFile() throws Exception {
		// Asset descriptors become data sources named by their start offset, so metadata can be
		// registered for the bundled chime before the screen reads it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor chime = host.app.getAssets().openFd("audio/chime.wav")) {
			// The key uses the same offset the screen gets when it opens that asset, so the artist
			// applies to row 0 only.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + chime.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
		}
		// Remote metadata is keyed by the plain URI string.
		ShadowMediaMetadataRetriever.addMetadata(TONE_A, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
		ShadowMediaMetadataRetriever.addMetadata(TONE_A, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Audio598167 screen = launch();

		Dialog dialog = trackInfo(screen, 2);
		// Row 2 is the live stream: its title line joins the station name with the current artist
		// and song, and a server status block shows in place of file metadata.
		assertEquals("Night Radio\n\nStub Artist - Night Drive", shown(dialog, R.id.title_text));
		assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("Server is online"));
		assertEquals("Live from the stub station.", shown(dialog, R.id.description_text));
		closeInfo(screen, dialog);

		dialog = trackInfo(screen, 0);
		assertEquals("Door Bell", shown(dialog, R.id.title_text));
		assertEquals("Bell Ringer", shown(dialog, R.id.artist_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
		closeInfo(screen, dialog);

		dialog = trackInfo(screen, 1);
		assertEquals("First Tone", shown(dialog, R.id.title_text));
		// No artist was registered for the remote tone, so that field stays hidden while album and
		// year show.
		assertNull(shown(dialog, R.id.artist_text));
		assertEquals("Test Tones", shown(dialog, R.id.album_text));
		assertEquals("2024", shown(dialog, R.id.year_text));
	}

	/** A saved list may name an asset that the app no longer ships. */
	@Test
	public void aFailedReadShowsTheErrorToast() throws Exception {
		launch();
		// Row 0 now names an asset the app does not ship, so the read fails: the screen toasts,
		// yet the dialog still shows the stored title with no artist.
		Audio598167 screen = relaunchWithSavedTrack(0, "audio/gone.wav");
		Dialog dialog = trackInfo(screen, 0);
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
		assertEquals("Door Bell", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.artist_text));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
		List<Intent> set = host.broadcasts("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");
		Audio598167 screen = launch();
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(AppOpsManager.class);
		// The settings op starts as errored so the ringtone path must go through the settings
		// screen first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

		// Ringtone: the settings grant, then the storage permission.
		assertTrue(pick(screen, 0, 1));
		// Confirming the first dialog starts the manage-write-settings screen for this package.
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.evnevio.cakmadae", settings.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Request code 50 is the return from settings; with the op now allowed, the screen goes on
		// to request storage with code 1.
		screen.onActivityResult(50, 0, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is set both in the shadow and in the callback, so the ringtone step runs; one
		// RINGTONE_SET broadcast and a default ringtone uri confirm it.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		until(() -> set.size() == 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		// Notification: refusing the storage permission sets nothing.
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Settings are still allowed, so the notification entry skips the settings dialog and asks
		// for storage directly with code 2.
		assertTrue(pick(screen, 1, 2));
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });

		// Alarm: refusing to open the settings sets nothing.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(host.app).clearNextStartedActivities();
		assertTrue(pick(screen, 1, 3));
		// Declining the dialog must start no activity.
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(host.app).getNextStartedActivity());

		// Settling lets pending work finish, so a count still at one shows neither refused path
		// set a sound.
		host.host.settle();
		assertEquals(1, set.size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		Audio598167 screen = launch();
		assertTrue(pick(screen, 1, 4));
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to First Tone " + TONE_A, share.getStringExtra(Intent.EXTRA_TEXT));

		ScreenHost.tapRow(screen, 0);
		until(() -> host.audioService.isPlaying());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Door Bell", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsCancelsAndDeletesATrackForOfflinePlay() throws Exception {
		Audio598167 screen = launch();
		// Row 2, the live stream, gets no download entries; row 1, a remote file, adds groups 11
		// and 12.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(ScreenHost.contextMenu(screen, 2)));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(ScreenHost.contextMenu(screen, 1)));

		// Download and play: the track plays from the cache.
		assertTrue(pick(screen, 1, 11));
		until(() -> host.audioService.isPlaying());
		assertEquals("First Tone", text(screen, R.id.track_title));
		// Not streaming means the player is reading the cached copy, whose file exists.
		assertFalse(host.audioService.isStreaming());
		File cached = new File(host.cacheService.getCachedFilePath(TONE_A));
		assertTrue(cached.exists());
		// Once cached, the download entries give way to group 19, which deletes the cached copy.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 19), groups(ScreenHost.contextMenu(screen, 1)));

		assertTrue(pick(screen, 1, 19));
		// Both the file and the cache's record must go before the menu offers downloading again.
		until(() -> !cached.exists() && !host.cacheService.isFullyCached(TONE_A));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(ScreenHost.contextMenu(screen, 1)));

		// A slow download is cancelled while it runs.
		String slow = TONE_A + "?slow=200";
		// A different URI gives a separate cache entry, and the slow query keeps its download
		// running long enough for the cancel to reach it.
		screen = relaunchWithSavedTrack(1, slow);
		assertTrue(pick(screen, 1, 12));
		// While the download runs, the only cache entry offered is group 13, the cancel.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13), groups(ScreenHost.contextMenu(screen, 1)));
		assertTrue(pick(screen, 1, 13));
		until(() -> host.cacheService.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
		// A cancelled download leaves no file, and the menu returns to the uncached entries.
		assertFalse(new File(host.cacheService.getCachedFilePath(slow)).exists());
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(ScreenHost.contextMenu(screen, 1)));
	}

	@Test
	public void stopFromTheOptionsMenu() throws Exception {
		Audio598167 screen = launch();
		ScreenHost.tapRow(screen, 1);
		until(() -> host.audioService.isPlaying());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.advance(0);
		// Stopping resets the controls: play shows, pause is gone and the position reads 0:00.
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}
}
