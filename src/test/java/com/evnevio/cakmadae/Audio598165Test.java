/*
 * Drives Audio598165 through a ScreenHost. Each test opens the screen with open, which waits for
 * the list that is filled after launch, and then acts as the user. It checks the services, views,
 * dialogs, toasts, broadcasts and files that result. Playlist-manager broadcasts are gathered by
 * action through screens.broadcasts and reduced to their last action segment by actions. The
 * current playlist, the registered caches and the DataSource mappings are static and outlive a
 * test, so tearDown clears them after closing the host. Media length, metadata and app-op modes
 * are set through shadows before the screen reads them.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The jobs of screen Audio598165, each launched from the manifest as the user opens it: a podcast
 * playlist of a bundled chime, a remote tone, a live stream and the stub host's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio598165Test {

	/**
	 * This is the action prefix of the playlist manager's broadcasts: a suffix such as
	 * PLAYLIST_SAVED completes an action name.
	 */
	private static final String MANAGER = "com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.";
	private static final String TONE_A = "http://127.0.0.1:8765/audio/tone-a.wav";
	/**
	 * The rows as the list shows them, as title / description. The last two come from the stub
	 * host's feed.
	 */
	private static final List<String> ROWS = Arrays.asList(
			"Doorbell Chime / The chime that ships inside the app.",
			"Tone A / A short tone from the media host, kept offline once downloaded.",
			"Night Radio / The host's round-the-clock live stream.",
			"tone-a / Episode tone-a",
			"tone-b / Episode tone-b");

	private ScreenHost screens;
	/**
	 * The controller is kept from the latest open, so a test can run the screen down with pause,
	 * stop and destroy before opening it again.
	 */
	private ActivityController<Audio598165> controller;

	@Before
	public void setUp() throws Exception {
		screens = new ScreenHost();
	}

	@After
	public void tearDown() {
		screens.close();
		// These statics would otherwise still hold this test's playlist, caches and descriptor
		// mapping when the next test starts.
		Audio598165_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Audio598165_cache.dat", null);
		DataSource.reset();
	}

	/** Opens the screen from the launcher and waits for its five tracks. */
	private Audio598165 open() throws Exception {
		controller = screens.launch(Audio598165.class);
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// The tracks arrive after launch, so open waits until the adapter holds all five rows.
		assertTrue(screens.host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == ROWS.size(), 10000));
		return controller.get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields come back as null, so assertNull means the dialog left that field out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		screens.advance(0);
	}

	/** Picks the entry of that group in the row's context menu. */
	private void pick(Activity screen, int row, int group) throws Exception {
		MenuItem item = ScreenHost.item(ScreenHost.contextMenu(screen, row), group);
		// A missing entry fails here, instead of passing null to onContextItemSelected.
		assertNotNull(item);
		screen.onContextItemSelected(item);
	}

	/** Clicks a button of the dialog on top, and lets its click be handled. */
	private void answer(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		screens.advance(0);
	}

	private static List<Integer> groups(Activity screen, int row) throws Exception {
		Menu menu = ScreenHost.contextMenu(screen, row);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private static List<String> actions(List<Intent> broadcasts) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Only the part after the last dot is kept, so MANAGER + "PLAYLIST_SAVED" becomes
			// "PLAYLIST_SAVED".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	@Test
	public void opensWithItsTracksExpandedAndSavedFirstAndLoadedFromTheFileNextTime() throws Exception {
		// The returned list keeps filling as matching intents are sent, so it is set up before the
		// screen opens and can be polled with until.
		List<Intent> manager = screens.broadcasts(MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", MANAGER + "PLAYLIST_LOADED");
		Audio598165 screen = open();
		assertEquals("Podcast Playlist", screen.getSupportActionBar().getTitle());
		assertEquals(ROWS, ScreenHost.rows(screen));
		assertTrue(screens.host.until(() -> actions(manager).contains("PLAYLIST_SAVED"), 10000));
		// The first launch expands the playlist before saving it, so PLAYLIST_EXPANDED is the
		// first action seen.
		assertEquals("PLAYLIST_EXPANDED", actions(manager).get(0));
		assertTrue(screens.app.getFileStreamPath("Audio598165_playlist.json").exists());

		// The first screen is ended, so the next open starts anew and must read the saved JSON
		// file.
		controller.pause().stop().destroy();
		manager.clear();
		screen = open();
		assertEquals(ROWS, ScreenHost.rows(screen));
		assertTrue(actions(manager).contains("PLAYLIST_LOADED"));
		// With the file present, the list is loaded from it and not expanded again.
		assertFalse(actions(manager).contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void refreshExpandsTheListAgainWithProgressUntilDone() throws Exception {
		Audio598165 screen = open();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertNull(refresh.getActionView());
		List<Intent> expanded = screens.broadcasts(MANAGER + "PLAYLIST_EXPANDED");

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// During a refresh the item shows a progress bar as its action view, and the view is
		// cleared once PLAYLIST_EXPANDED has been sent.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		assertTrue(screens.host.until(() -> !expanded.isEmpty(), 10000));
		assertNull(refresh.getActionView());
		assertEquals(ROWS, ScreenHost.rows(screen));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsSeekBarTimeAndTitleFollow() throws Exception {
		// Tracks of 2:05 here, so that the time shows the seek and the playing
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		Audio598165 screen = open();
		AudioService service = screens.audioService;
		ScreenHost.tapRow(screen, 0);
		screens.advance(0);
		assertTrue(service.isPlaying());
		assertEquals("Doorbell Chime", service.getCurrentItem().title);
		assertEquals("Doorbell Chime", text(screen, R.id.track_title));
		// The playing row gets a play-triangle prefix in front of its usual text.
		assertEquals("\u25B6 " + ROWS.get(0), ScreenHost.rows(screen).get(0));
		assertEquals("2:05", text(screen, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser true seeks the service to 61000 ms, shown as 1:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		screens.advance(0);
		assertEquals(61000, service.getPosition());
		assertEquals("1:01", text(screen, R.id.time_current));
		screens.advance(3000);
		// Three seconds of playing reach 1:03, and the seek bar follows to beyond 63000 ms.
		assertEquals("1:03", text(screen, R.id.time_current));
		assertTrue(seekBar.getProgress() > 63000);

		View time = screen.findViewById(R.id.time_current);
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, the time blinks every 500 ms: it goes invisible first, then visible again.
		screens.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		screens.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screens.advance(500);
		// After play, the blinking has stopped, so half a second later the time is still visible.
		assertEquals(View.VISIBLE, time.getVisibility());

		// next moves from row 0 to row 1 and prev moves back, and the service's item and the title
		// follow each step.
		click(screen, R.id.next);
		assertEquals("Tone A", service.getCurrentItem().title);
		assertEquals("Tone A", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Doorbell Chime", service.getCurrentItem().title);
		assertEquals("Doorbell Chime", text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreStoredAndRestored() throws Exception {
		Audio598165 screen = open();
		AudioService service = screens.audioService;
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The menu turns shuffle on and sets repeat to one track, and the repeat indicator takes
		// the repeat-one icon.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// Each click on the shuffle indicator toggles it and reports the change in a toast: off,
		// then on again.
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// From ONE_TRACK, the repeat indicator moves to ALL_TRACKS and shows the plain repeat
		// icon.
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		controller.pause().stop().destroy();
		screen = open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		// After reopening, the stored modes show as checked menu items without any further call.
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// The restored ALL_TRACKS is the starting point, so one click turns repeat off.
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	private static boolean showingTrackInfo() {
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	/**
	 * The track info dialog of a row, once its metadata has been read. Android prepares a managed
	 * dialog on every showDialog, Robolectric only when it creates it, so that step is given here.
	 */
	private Dialog trackInfo(Audio598165 screen, int row) throws Exception {
		pick(screen, row, 6);
		// The read first shows a progress dialog, and the info dialog replaces it once the
		// metadata is in.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(screens.host.until(Audio598165Test::showingTrackInfo, 10000));
		screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsTrackInfoOfALiveStreamAnAssetAndARemoteFile() throws Exception {
		// Every file descriptor maps to the key "asset", so both this FileDescriptor and the
		// bundled track's descriptor reach the metadata set under it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Works");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// The remote tone is read by its URI, so its metadata is keyed by the plain string.
		ShadowMediaMetadataRetriever.addMetadata(TONE_A, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A, 440 Hz");
		ShadowMediaMetadataRetriever.addMetadata(TONE_A, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
		Audio598165 screen = open();

		Dialog info = trackInfo(screen, 2);
		// The stream's title adds the now-playing line from the stub host's status page, which
		// also fills the status block.
		assertEquals("Night Radio\n\nStub Artist - Night Drive", text(info, R.id.title_text));
		assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		// A stream row hides file fields such as the artist.
		assertNull(text(info, R.id.artist_text));
		assertEquals("The host's round-the-clock live stream.", text(info, R.id.description_text));
		answer(DialogInterface.BUTTON_POSITIVE);

		info = trackInfo(screen, 0);
		assertEquals("Doorbell Chime", text(info, R.id.title_text));
		assertEquals("Bell Works", text(info, R.id.artist_text));
		assertEquals("2019", text(info, R.id.year_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.shoutcast_text));
		answer(DialogInterface.BUTTON_POSITIVE);

		info = trackInfo(screen, 1);
		assertEquals("Tone A, 440 Hz", text(info, R.id.title_text));
		assertEquals("Test Tones", text(info, R.id.album_text));
		// The description shown is the part of the row after " / ".
		assertEquals(ROWS.get(1).split(" / ")[1], text(info, R.id.description_text));
	}

	/**
	 * A stream whose status page could not be read shows what the list knows, and is not read
	 * again. The progress shown with nothing left to read, as when Android restores it after the
	 * screen went away, gives the error toast.
	 */
	@Test
	public void aFailedReadShowsWhatTheListKnowsAndTheErrorToastWhenNothingIsLeftToRead() throws Exception {
		Audio598165 screen = open();
		// With the stub host stopped, the stream's status page cannot be read.
		screens.remote.stop();
		Dialog info = trackInfo(screen, 2);
		// The title falls back to the list's own, without a now-playing line, and the status block
		// is hidden.
		assertEquals("Night Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		answer(DialogInterface.BUTTON_POSITIVE);

		pick(screen, 2, 6);
		// One advance(0) is enough here, because the stream whose read failed is not read again.
		screens.advance(0);
		assertTrue(showingTrackInfo());
		answer(DialogInterface.BUTTON_POSITIVE);

		// Dialog 3 is the progress dialog. Shown with nothing pending, it ends with the error
		// toast.
		screen.showDialog(3);
		screens.advance(0);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionStepsAndNothingWhenRefused() throws Exception {
		Audio598165 screen = open();
		AppOpsManager appOps = (AppOpsManager) screens.app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED on the write-settings op makes canWrite false, so setting a sound begins
		// with the settings prompt.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screens.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(screens.app));
		// One RINGTONE_SET broadcast is counted for each sound actually set.
		List<Intent> set = screens.broadcasts("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");

		// Refused: the settings screen is not opened, nothing is set
		pick(screen, 0, 1);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Declining the prompt starts no activity.
		assertNull(shadowOf(screens.app).getNextStartedActivity());

		// Ringtone: settings screen, then the storage permission
		pick(screen, 0, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screens.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screens.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// This delivers the settings screen's return under request code 50. With writing now
		// allowed, the screen asks for storage under request code 1.
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(screens.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is made in the shadow app and also delivered to the screen, which then saves
		// the track and sets the sound in the background.
		screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(screens.host.until(() -> set.size() == 1, 10000));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screens.app, RingtoneManager.TYPE_RINGTONE));

		// Notification sound: every step is granted already
		pick(screen, 1, 2);
		// Settings writing and storage are both granted now, so group 2 on row 1 sets the sound
		// with no dialog to answer.
		assertTrue(screens.host.until(() -> set.size() == 2, 10000));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screens.app, RingtoneManager.TYPE_NOTIFICATION));

		// Alarm: the storage permission is refused, at the explanation and then when asked
		shadowOf(screens.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screens.app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		pick(screen, 0, 3);
		// With the rationale flag set, the pick first shows the explanation. Declining it stops
		// there and nothing is requested.
		answer(DialogInterface.BUTTON_NEGATIVE);
		pick(screen, 0, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Accepting the explanation requests storage under the alarm's request code, 3.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		// settle lets background work finish, so the unchanged count of 2 shows that nothing was
		// set.
		screens.host.settle();
		assertEquals(2, set.size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screens.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		Audio598165 screen = open();
		pick(screen, 1, 4);
		Intent share = shadowOf(screens.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text for a remote track ends with its URI.
		assertEquals("Listening to Tone A " + TONE_A, share.getStringExtra(Intent.EXTRA_TEXT));

		ScreenHost.tapRow(screen, 0);
		screens.advance(0);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		share = shadowOf(screens.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing from the options menu covers the playing track, row 0, which is bundled, so the
		// text has the title only.
		assertEquals("Listening to Doorbell Chime", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsATrackThatThenPlaysFromTheCacheAndDeletesIt() throws Exception {
		Audio598165 screen = open();
		AudioCacheService cache = screens.cacheService;
		// The stream row offers no download, while the remote row offers both download entries.
		assertFalse(groups(screen, 2).contains(11));
		assertTrue(groups(screen, 1).containsAll(Arrays.asList(11, 12)));

		pick(screen, 1, 11);
		// Group 11 downloads and then plays. Once playing, the track comes from the cache instead
		// of a stream.
		assertTrue(screens.host.until(() -> screens.audioService.isPlaying(), 10000));
		assertEquals("Tone A", screens.audioService.getCurrentItem().title);
		assertFalse(screens.audioService.isStreaming());
		// The cached path is looked up by the cache item's file name.
		File file = new File(cache.getCachedFilePath(cache.getCacheItem(TONE_A).fileName));
		assertTrue(file.exists());
		assertTrue(groups(screen, 1).contains(19));

		pick(screen, 1, 19);
		// Deleting (group 19) removes the file and clears the item's cached flag, and the download
		// entries come back.
		assertTrue(screens.host.until(() -> !file.exists() && !cache.getCacheItem(TONE_A).cached, 10000));
		assertTrue(groups(screen, 1).containsAll(Arrays.asList(11, 12)));
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		Audio598165 screen = open();
		// The key that slowDown returns is the one the cache tracks row 1's download under. The
		// download must still be running when it is cancelled.
		String slow = ScreenHost.slowDown(screen, 1);
		pick(screen, 1, 12);
		assertTrue(screens.host.until(() -> screens.cacheService.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING, 10000));
		// While the download runs, the two download entries are replaced by 13, which cancels it.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13), groups(screen, 1));

		pick(screen, 1, 13);
		assertTrue(screens.host.until(() -> screens.cacheService.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED, 10000));
		// After cancelling, no file is left and the row offers downloading again.
		assertFalse(new File(screens.cacheService.getCachedFilePath(slow)).exists());
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(screen, 1));
	}

	@Test
	public void stopsFromTheOptionsMenu() throws Exception {
		Audio598165 screen = open();
		ScreenHost.tapRow(screen, 0);
		screens.advance(0);
		assertTrue(screens.audioService.isPlaying());
		// clickMenuItem returns true here because the screen handled the stop item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		screens.advance(0);
		assertTrue(screens.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
		// The stopped row loses the play mark and shows its plain text again.
		assertEquals(ROWS.get(0), ScreenHost.rows(screen).get(0));
	}
}
