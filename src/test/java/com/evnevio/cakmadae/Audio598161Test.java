/*
 * Drives the Audio598161 playlist screen through a ScreenHost, which launches it and exposes the
 * audio and cache services, the stub media host and a clock that advance moves forward. Each test
 * acts as the user does: it taps rows, buttons and options items, or picks context-menu entries by
 * group id. It then checks the services' state, the views, toasts, dialogs and started intents.
 * Work posted by an action runs only after advance or a bounded until wait, so every action is
 * followed by one of them before any assertion. Shadow media players, metadata retrievers and app
 * ops are set per test to fix playback length, track metadata and the settings permission.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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

@RunWith(RobolectricTestRunner.class)
public class Audio598161Test {

	private ScreenHost screens;
	private Audio598161 screen;

	@Before
	public void launch() throws Exception {
		// Each test gets a fresh host and screen, and close shuts them down, so playback and
		// services from one test start anew in the next.
		screens = new ScreenHost();
		screen = screens.launch(Audio598161.class).get();
	}

	@After
	public void close() {
		screens.close();
	}

	@Test
	public void opensWithItsTitleAndTracks() {
		assertEquals("Morning Playlist", screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Wake-up Bell / A bell bundled with the app.",
				"Morning Tone / A clear tone, downloadable for offline play.",
				"Sunrise FM / The morning show, live."), ScreenHost.rows(screen));
		// Before any track is chosen, the title shows this placeholder text.
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		// advance(0) runs what the click posted without moving the clock, so the views are updated
		// before the caller asserts.
		screen.findViewById(id).performClick();
		screens.advance(0);
	}

	@Test
	public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
		// Every data source reports 200000 ms, so the total time reads 200 s, which is 3:20.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
		// Row 0 is the bundled bell, and playback starts once advance(0) runs the posted start.
		ScreenHost.tapRow(screen, 0);
		screens.advance(0);
		assertTrue(screens.audioService.isPlaying());
		assertEquals("Wake-up Bell", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals("Morning Tone", text(R.id.track_title));
		// The service's current item is now the second row, identified by the remote URI it plays.
		assertEquals("http://127.0.0.1:8765/audio/tone-a.wav", screens.audioService.getCurrentItem().uri);
		click(R.id.prev);
		assertEquals("Wake-up Bell", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called as a user drag would call it (fromUser true), which seeks the
		// service to 65000 ms, shown as 1:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
		screens.advance(0);
		assertEquals(65_000, screens.audioService.getPosition());
		assertEquals("1:05", text(R.id.time_current));
		// Two seconds of clock while playing move the time from 1:05 to 1:07.
		screens.advance(2000);
		assertEquals("1:07", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(screens.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time blinks, toggling every 500 ms and starting invisible.
		screens.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		screens.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		screens.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		click(R.id.play);
		assertTrue(screens.audioService.isPlaying());
		// Resuming ends the blinking with the time visible, and it still reads 1:07 because the
		// position did not move while paused.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("1:07", text(R.id.time_current));
	}

	private int icon(Audio598161 on, int id) {
		// Returns the resource id the indicator's drawable was created from, so the repeat icon
		// can be compared with drawable ids.
		return shadowOf(((ImageView) on.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenusAreStoredAndRestored() throws Exception {
		// From the launch state, one click on each indicator turns shuffle on and sets repeat to
		// the current song, and each change is announced by a toast.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screens.audioService.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.audioService.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screens.audioService.getShuffleMode());
		// The options items set the same modes, and repeat_mode_all switches the indicator back to
		// the plain repeat icon.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screens.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.audioService.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));

		screen.finish();
		Audio598161 again = screens.launch(Audio598161.class).get();
		Menu menu = shadowOf(again).getOptionsMenu();
		// onPrepareOptionsMenu is called by hand so that the menu's checked states reflect the
		// stored modes before they are read.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(again, R.id.indicator_repeat));
	}

	/** Picks the entry of that group in the row's context menu, as a long press and a tap do. */
	private void pick(int row, int group) throws Exception {
		// The row's context menu is built as a long press would build it, and the item is found by
		// its group id.
		screen.onContextItemSelected(ScreenHost.item(ScreenHost.contextMenu(screen, row), group));
	}

	/**
	 * Opens the row's track info and waits for the info dialog; its view. The dialog is then
	 * removed, because Robolectric's showDialog prepares a managed dialog only when it creates it
	 * (the platform prepares it on every show).
	 */
	private View trackInfo(int row) throws Exception {
		pick(row, 6);
		// The info dialog appears only after the metadata has been read, so the test waits, within
		// a bound, for a showing AlertDialog.
		assertTrue(screens.host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		ShadowDialog.getLatestDialog().dismiss();
		screen.removeDialog(2);
		return info;
	}

	private static String shown(View info, int id) {
		TextView view = (TextView) info.findViewById(id);
		// Hidden fields come back as null, so assertEquals(null, ...) means the dialog left that
		// field out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
		// Row 2 is the live stream: its title adds a now-playing line, and the status block is
		// filled from the stub host's status page.
		View stream = trackInfo(2);
		assertEquals("Sunrise FM\n\nStub Artist - Night Drive", shown(stream, R.id.title_text));
		assertTrue(shown(stream, R.id.shoutcast_text).startsWith("Server is online\nListeners: 12 (9 unique)"));
		assertEquals("The morning show, live.", shown(stream, R.id.description_text));

		// Every file descriptor is mapped to the key "asset", so metadata registered under that
		// key is what the retriever returns for the bundled track, which is opened by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		View asset = trackInfo(0);
		assertEquals("Wake-up Bell", shown(asset, R.id.title_text));
		assertEquals("Bell Ringers", shown(asset, R.id.artist_text));
		assertEquals(null, shown(asset, R.id.album_text));
		assertEquals("1999", shown(asset, R.id.year_text));
		// The bundled file has no stream status, so that field is hidden.
		assertEquals(null, shown(asset, R.id.shoutcast_text));

		String remoteUri = "http://127.0.0.1:8765/audio/tone-a.wav";
		// The remote file is read by URI, so its metadata is registered under the plain URI
		// string.
		ShadowMediaMetadataRetriever.addMetadata(remoteUri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A, 440 Hz");
		ShadowMediaMetadataRetriever.addMetadata(remoteUri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		View remote = trackInfo(1);
		assertEquals("Tone A, 440 Hz", shown(remote, R.id.title_text));
		assertEquals("Tones", shown(remote, R.id.album_text));
		assertEquals(null, shown(remote, R.id.artist_text));
		assertEquals("A clear tone, downloadable for offline play.", shown(remote, R.id.description_text));

		// A failed read shows the item's own title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remoteUri), new IllegalArgumentException());
		remote = trackInfo(1);
		assertEquals("Morning Tone", shown(remote, R.id.title_text));
		assertEquals(null, shown(remote, R.id.album_text));
		// With no track left to read (the progress dialog as the platform restores it after a
		// restart in which the read ended), the progress closes with the error toast.
		screen.showDialog(3);
		screens.advance(0);
		// Dialog 3 is the progress dialog. Shown with no read pending, it closes straight away
		// with this toast.
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	/** The message of the confirmation dialog on screen, answered with that button. */
	private String answer(int button) throws Exception {
		// The latest dialog is taken as the confirmation, so the caller must have just triggered
		// one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(button).performClick();
		screens.advance(0);
		return message;
	}

	/** Whether the user lets the app change system settings (Settings.System.canWrite). */
	private void writeSettings(int mode) {
		// This sets the app-op that Settings.System.canWrite consults. The tests use MODE_IGNORED
		// for not allowed and MODE_ALLOWED for allowed.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	private Uri sound(int type) {
		// Returns the sound currently set for that type, or null while none has been set.
		return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
	}

	/** Answers the screen's request for the storage permission as the system does; its request code. */
	private int answerStorage(int result) throws Exception {
		// The storage request goes out as an activity started for result. Answering that activity
		// with the names and results extras delivers the outcome to the screen as the system
		// dialog would.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
		return request.requestCode;
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
		// With writing system settings not allowed, choosing the ringtone entry (group 1) first
		// asks whether to open the settings screen.
		writeSettings(AppOpsManager.MODE_IGNORED);
		pick(0, 1);
		assertEquals("Setting the sound needs permission to change system settings. Open the settings?",
				answer(DialogInterface.BUTTON_POSITIVE));
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The intent names this app's package, so the settings screen opens on the app's own
		// toggle.
		assertEquals("package:com.evnevio.cakmadae", settings.intent.getDataString());
		// Writing is allowed before the settings screen returns, so on its result the screen goes
		// on to ask for storage.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		answerStorage(PackageManager.PERMISSION_GRANTED);
		// Saving the track and setting the sound happen in the background, so the test waits until
		// the ringtone URI appears.
		assertTrue(screens.host.until(() -> sound(RingtoneManager.TYPE_RINGTONE) != null, 10000));

		// Refused: the notification sound stays unset.
		pick(0, 2);
		// Settings access is already granted, so the notification entry (group 2) goes straight to
		// the storage request, which is refused here.
		answerStorage(PackageManager.PERMISSION_DENIED);
		screens.advance(0);
		assertEquals(null, sound(RingtoneManager.TYPE_NOTIFICATION));

		// After a refusal the app explains why before it asks again.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// With the rationale flag set, the alarm entry (group 3) shows the explanation first, and
		// its storage request then carries request code 3.
		pick(0, 3);
		assertEquals("The track has to be saved to storage first. Allow the app to save files?",
				answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(3, answerStorage(PackageManager.PERMISSION_GRANTED));
		assertTrue(screens.host.until(() -> sound(RingtoneManager.TYPE_ALARM) != null, 10000));
		// The earlier refusal still holds: the notification sound stays unset after the alarm is
		// set.
		assertEquals(null, sound(RingtoneManager.TYPE_NOTIFICATION));
	}

	private String sharedText() {
		// The share is started as a bare ACTION_SEND rather than inside a chooser, so the started
		// intent can be read directly.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		// The share entry is group 4. For the bundled track, the text carries only the title.
		pick(0, 4);
		assertEquals("Listening to Wake-up Bell", sharedText());
		ScreenHost.tapRow(screen, 1);
		screens.advance(0);
		// The options menu shares the playing track, and for a remote track the text adds its URI.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Morning Tone http://127.0.0.1:8765/audio/tone-a.wav", sharedText());
	}

	private List<Integer> groups(int row) throws Exception {
		Menu menu = ScreenHost.contextMenu(screen, row);
		List<Integer> groups = new ArrayList<>();
		// Menu order is kept, so the lists compared below check both which entries show and in
		// what order.
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	@Test
	public void downloadsCancelsAndDeletesATrackThatThenPlaysFromTheCache() throws Exception {
		String uri = "http://127.0.0.1:8765/audio/tone-a.wav";
		AudioCacheService cache = screens.cacheService;
		// Rows 0 (bundled) and 2 (stream) offer info, the three sound entries and share. Only the
		// remote row 1 adds the two download entries, 11 and 12.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(0));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(2));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(1));

		// Download and play: the track plays from the cache once it is there.
		pick(1, 11);
		// Group 11 downloads and then plays. Once playback has started, the file is fully cached
		// and played locally instead of being streamed.
		assertTrue(screens.host.until(() -> screens.audioService.isPlaying(), 10000));
		assertTrue(cache.isFullyCached(uri));
		assertFalse(screens.audioService.isStreaming());
		assertEquals("Morning Tone", text(R.id.track_title));
		File file = new File(cache.getCachedFilePath(uri));
		assertTrue(file.exists());
		// Once the track is cached, the download entries give way to 19, which deletes the local
		// copy.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 19), groups(1));

		pick(1, 19);
		// The deletion runs in the background, so the test waits until the cache no longer counts
		// the track as cached.
		assertTrue(screens.host.until(() -> !cache.isFullyCached(uri), 10000));
		assertFalse(file.exists());
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(1));

		// The key that slowDown returns is the one the cache tracks this download under. The
		// download must still be running when group 13 cancels it.
		String slow = ScreenHost.slowDown(screen, 1);
		pick(1, 12);
		assertTrue(screens.host.until(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING, 10000));
		// While the download runs, the row offers only the cancel entry, 13, in place of 11 and
		// 12.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13), groups(1));
		pick(1, 13);
		assertTrue(screens.host.until(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED, 10000));
		assertFalse(cache.isFullyCached(slow));
		// A cancelled download leaves no file behind, and the row offers the download entries
		// again.
		assertFalse(new File(cache.getCachedFilePath(slow)).exists());
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(1));
	}

	@Test
	public void stopFromTheOptionsMenu() throws Exception {
		// With tracks of 200000 ms, two seconds of playing read 0:02.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
		ScreenHost.tapRow(screen, 0);
		screens.advance(0);
		screens.advance(2000);
		assertEquals("0:02", text(R.id.time_current));
		shadowOf(screen).clickMenuItem(R.id.stop);
		screens.advance(0);
		assertTrue(screens.audioService.isStopped());
		// Stop clears the title to empty, unlike the placeholder shown at launch, and resets the
		// time to 0:00.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}
}
