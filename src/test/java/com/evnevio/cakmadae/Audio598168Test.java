/*
 * Runs the Audio598168 screen under Robolectric with a fresh ScreenHost per test, launched before
 * each test with every track reporting three minutes. The tests check the playback controls,
 * shuffle and repeat, the track info dialogs, the ringtone permission steps, sharing and caching.
 * Settings and permission requests are answered as activity results through the shadow, and most
 * steps run the looper with advance(0) right after acting rather than polling. close resets the
 * DataSource transform so a descriptor mapping set in one test does not change how later tests key
 * metadata.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class Audio598168Test {

	private static final String TONE_A = "http://127.0.0.1:8765/audio/tone-a.wav";
	private static final String TONE_B = "http://127.0.0.1:8765/audio/tone-b.wav";

	private ScreenHost host;
	private ActivityController<Audio598168> controller;
	/**
	 * The screen under test; a test that relaunches reassigns it, while controller keeps the first
	 * launch.
	 */
	private Audio598168 screen;

	@Before
	public void launch() throws Exception {
		host = new ScreenHost();
		// Three-minute tracks, so that the times read as minutes and seconds.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		controller = host.launch(Audio598168.class);
		screen = controller.get();
	}

	@After
	public void close() {
		DataSource.reset();
		if (host != null) {
			host.close();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		// A zero advance runs whatever the click posted, so its effects can be checked at once.
		host.advance(0);
	}

	/** Picks the entry of that group from the row's context menu. */
	private void pick(int row, int group) throws Exception {
		ContextMenu menu = ScreenHost.contextMenu(screen, row);
		// Fails naming the group and row when the menu lacks that entry, instead of passing null
		// to the screen.
		assertNotNull("group " + group + " on row " + row, ScreenHost.item(menu, group));
		screen.onContextItemSelected(ScreenHost.item(menu, group));
		host.advance(0);
	}

	private List<Integer> groups(int row) throws Exception {
		ContextMenu menu = ScreenHost.contextMenu(screen, row);
		// Group ids in menu order; the order is part of what tests compare.
		Integer[] groups = new Integer[menu.size()];
		for (int i = 0; i < menu.size(); i++) {
			groups[i] = menu.getItem(i).getGroupId();
		}
		return Arrays.asList(groups);
	}

	private AlertDialog shownDialog() throws Exception {
		// The dialog appears after an asynchronous step, so the host polls until the latest dialog
		// is a showing AlertDialog.
		assertTrue(host.host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields read as null, so a test can tell a hidden field from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void button(int which) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		host.advance(0);
	}

	/**
	 * Closes the info dialog. Android prepares a managed dialog on every show, Robolectric only
	 * when it creates it, so the dialog is removed for the next show to prepare it anew.
	 */
	private void closeInfo() throws Exception {
		button(DialogInterface.BUTTON_POSITIVE);
		screen.removeDialog(2);
	}

	/** The write-settings grant as the settings screen leaves it. */
	private void allowWriteSettings(boolean allowed) {
		// Sets the app op that the screen checks before deciding whether the settings dialog is
		// needed.
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void opensWithItsTitleAndTracks() {
		assertEquals("Radio Playlist", screen.getTitle().toString());
		assertEquals(Arrays.asList(
				"Door Chime / A doorbell chime that ships inside the app.",
				"Morning Tone / A bright tone to download and keep offline.",
				"Evening Tone / A lower tone from the same host.",
				"Night Radio / The night station's live stream."), ScreenHost.rows(screen));
	}

	@Test
	public void playsATappedTrackAndFollowsTheControls() throws Exception {
		AudioService service = host.audioService;
		ScreenHost.tapRow(screen, 0);
		host.advance(0);
		assertTrue(service.isPlaying());
		assertEquals("Door Chime", text(screen, R.id.track_title));
		// 180000 ms from the media info provider shows as 3:00.
		assertEquals("3:00", text(screen, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 65000 ms, which the service seeks to and shows as
		// 1:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		host.advance(0);
		assertEquals(65000, service.getPosition());
		assertEquals("1:05", text(screen, R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// The paused time text blinks every 500 ms, hidden first; these exact states depend on
		// pause having run at the zero advance in click.
		host.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.advance(500);
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		// Resuming keeps the 1:05 position and shows the time again.
		assertEquals("1:05", text(screen, R.id.time_current));

		click(R.id.next);
		// Next moves from row 0 to row 1, and prev returns, each updating both the service and the
		// title view.
		assertEquals("Morning Tone", service.getCurrentItem().title);
		assertEquals("Morning Tone", text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("Door Chime", service.getCurrentItem().title);
		assertEquals("Door Chime", text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreSetStoredAndRestored() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// From ONE_TRACK the menu sets ALL_TRACKS directly, and the indicator switches to the
		// plain repeat drawable.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
		// Shuffle ends on, so the relaunch below must restore SHUFFLE together with ALL_TRACKS.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

		controller.pause().stop().destroy();
		screen = host.launch(Audio598168.class).get();
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
	}

	@Test
	public void showsTrackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
		// Row 3 is the stream; its info shows the station title with the current song and a status
		// block with the listener count, and no artist field.
		pick(3, 6);
		AlertDialog dialog = shownDialog();
		assertEquals("Night Radio\n\nStub Artist - Night Drive", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Server is online\nListeners: 12"));
		assertNull(text(dialog, R.id.artist_text));
		closeInfo();

		// Every asset descriptor maps to one key, so the artist registered for it reaches the
		// chime whatever its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Maker");
		pick(0, 6);
		dialog = shownDialog();
		assertEquals("Door Chime", text(dialog, R.id.title_text));
		assertEquals("Bell Maker", text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		closeInfo();

		// Keyed with an empty header map to match how the screen opens the remote tone; the
		// metadata title then replaces the list title in the dialog.
		DataSource remote = DataSource.toDataSource(TONE_A, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		pick(1, 6);
		dialog = shownDialog();
		assertEquals("Sunrise", text(dialog, R.id.title_text));
		assertEquals("Mornings", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		// The description still comes from the playlist item, not from metadata.
		assertEquals("A bright tone to download and keep offline.", text(dialog, R.id.description_text));
	}

	/** The progress dialog prepared with no track to read (as when restored after the read ended). */
	@Test
	public void aReadWithNoTrackShowsTheErrorToast() throws Exception {
		// Dialog id 3 is shown directly with no read started; the screen toasts and does not keep
		// the dialog.
		screen.showDialog(3);
		host.advance(0);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	/** Answers the screen's last request for a result as the system does (settings or permission). */
	private void answer(int resultCode, Intent data) throws Exception {
		// Takes the oldest started-for-result intent off the queue and returns the result to the
		// screen as if that activity had finished.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, resultCode, data);
		host.advance(0);
	}

	private void answerStoragePermission(int result) throws Exception {
		// Permission requests also arrive as a started activity for result, so the answer carries
		// the names and results extras that the permission callback reads.
		answer(Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	@Test
	public void setsSoundsThroughThePermissionStepsAndNothingWhenRefused() throws Exception {
		List<Intent> set = host.broadcasts("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");
		// With the op not allowed, the alarm entry asks first; declining leaves nothing started
		// for a result.
		allowWriteSettings(false);
		pick(0, 3);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		// The ringtone entry goes through settings; after the op is allowed, a cancelled return
		// still moves on to the storage request, which is refused, so no ringtone is set.
		pick(0, 1);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
		allowWriteSettings(true);
		answer(Activity.RESULT_CANCELED, null);
		answerStoragePermission(PackageManager.PERMISSION_DENIED);

		// Settings are now allowed, so the notification entry asks only for storage; granting it
		// sets the notification sound alone, one broadcast in all.
		pick(0, 2);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerStoragePermission(PackageManager.PERMISSION_GRANTED);
		assertTrue(host.host.until(() -> !set.isEmpty(), 10000));
		assertEquals(1, set.size());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		pick(1, 4);
		Intent send = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Sharing a list row puts the title and its URI into the send text.
		assertEquals("Listening to Morning Tone " + TONE_A, send.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping row 2 plays the other remote tone, and the options-menu share names what is
		// playing together with its URI.
		ScreenHost.tapRow(screen, 2);
		host.advance(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		send = shadowOf(host.app).getNextStartedActivity();
		assertEquals("Listening to Evening Tone " + TONE_B, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsCancelsAndDeletesAndPlaysFromTheCache() throws Exception {
		AudioCacheService cache = host.cacheService;
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(3));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(2));

		// slowDown returns the URI under which row 2's download is tracked from now on; the cache
		// lookups below use it.
		String slow = ScreenHost.slowDown(screen, 2);
		pick(2, 12);
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13), groups(2));
		pick(2, 13);
		// Cancelling leaves the item CANCELLED and no file on disk.
		assertTrue(host.host.until(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED, 10000));
		assertFalse(new File(cache.getCachedFilePath(slow)).exists());

		// Group 11 downloads and plays; not streaming confirms playback reads the cached file.
		pick(1, 11);
		assertTrue(host.host.until(() -> host.audioService.isPlaying(), 10000));
		assertEquals("Morning Tone", host.audioService.getCurrentItem().title);
		assertFalse(host.audioService.isStreaming());
		File file = new File(cache.getCachedFilePath(TONE_A));
		assertTrue(file.exists());
		// Once cached, only the delete entry, group 19, is offered in place of the download
		// entries.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 19), groups(1));

		pick(1, 19);
		// Deleting removes the file, and the menu offers downloading again.
		assertTrue(host.host.until(() -> !file.exists(), 10000));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(1));
	}

	@Test
	public void stopsFromTheOptionsMenu() throws Exception {
		ScreenHost.tapRow(screen, 1);
		host.advance(0);
		assertTrue(host.audioService.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.advance(0);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping shows the play button and resets the position to 0:00.
		assertEquals("0:00", text(screen, R.id.time_current));
	}
}
