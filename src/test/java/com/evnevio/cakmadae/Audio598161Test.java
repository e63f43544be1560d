package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio598161Test {

	private ScreenHost screens;
	private ActivityController<Audio598161> controller;
	private Audio598161 screen;

	@Before
	public void launch() throws Exception {
		screens = new ScreenHost();
		controller = screens.launch(Audio598161.class);
		screen = controller.get();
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
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		screens.advance(0);
	}

	@Test
	public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
		ScreenHost.tapRow(screen, 0);
		screens.advance(0);
		assertTrue(screens.audioService.isPlaying());
		assertEquals("Wake-up Bell", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals("Morning Tone", text(R.id.track_title));
		assertEquals("http://127.0.0.1:8765/audio/tone-a.wav", screens.audioService.getCurrentItem().uri);
		click(R.id.prev);
		assertEquals("Wake-up Bell", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
		screens.advance(0);
		assertEquals(65_000, screens.audioService.getPosition());
		assertEquals("1:05", text(R.id.time_current));
		screens.advance(2000);
		assertEquals("1:07", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(screens.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		screens.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		screens.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		screens.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		click(R.id.play);
		assertTrue(screens.audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("1:07", text(R.id.time_current));
	}

	private int icon(Audio598161 on, int id) {
		return shadowOf(((ImageView) on.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenusAreStoredAndRestored() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screens.audioService.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.audioService.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screens.audioService.getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screens.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.audioService.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));

		screen.finish();
		Audio598161 again = screens.launch(Audio598161.class).get();
		Menu menu = shadowOf(again).getOptionsMenu();
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(again, R.id.indicator_repeat));
	}

	/** Picks the entry of that group in the row's context menu, as a long press and a tap do. */
	private void pick(int row, int group) throws Exception {
		screen.onContextItemSelected(ScreenHost.item(ScreenHost.contextMenu(screen, row), group));
	}

	/**
	 * Opens the row's track info and waits for the info dialog; its view. The dialog is then
	 * removed, because Robolectric's showDialog prepares a managed dialog only when it creates it
	 * (the platform prepares it on every show).
	 */
	private View trackInfo(int row) throws Exception {
		pick(row, 6);
		assertTrue(screens.host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		ShadowDialog.getLatestDialog().dismiss();
		screen.removeDialog(2);
		return info;
	}

	private static String shown(View info, int id) {
		TextView view = (TextView) info.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
		View stream = trackInfo(2);
		assertEquals("Sunrise FM\n\nStub Artist - Night Drive", shown(stream, R.id.title_text));
		assertTrue(shown(stream, R.id.shoutcast_text).startsWith("Server is online\nListeners: 12 (9 unique)"));
		assertEquals("The morning show, live.", shown(stream, R.id.description_text));

		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		View asset = trackInfo(0);
		assertEquals("Wake-up Bell", shown(asset, R.id.title_text));
		assertEquals("Bell Ringers", shown(asset, R.id.artist_text));
		assertEquals(null, shown(asset, R.id.album_text));
		assertEquals("1999", shown(asset, R.id.year_text));
		assertEquals(null, shown(asset, R.id.shoutcast_text));

		String remoteUri = "http://127.0.0.1:8765/audio/tone-a.wav";
		ShadowMediaMetadataRetriever.addMetadata(remoteUri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		View remote = trackInfo(1);
		assertEquals("Morning Tone", shown(remote, R.id.title_text));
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
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
