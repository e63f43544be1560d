/*
 * Tests the Playlist model on its own: building from the Audio598169 resource arrays, moving with
 * next and previous under repeat and shuffle modes, saving and loading through PlaylistFile,
 * expanding podcast feeds served by StubHost with PlaylistExpander, parsing stream status lines
 * with StreamInfo and parcelling AudioItem. build598169 is package-visible so AudioServiceTest
 * plays the same four-track list.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import stubhost.StubHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private StubHost host;

	@After
	public void stopHost() {
		if (host != null) {
			host.stop();
		}
	}

	/** The list screen Audio598169 builds when it needs no expansion. */
	static Playlist build598169() {
		Context context = RuntimeEnvironment.getApplication();
		// A new builder on every call, so tests that change index or modes start from a fresh
		// list.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio598169/playlist_4";
		// The builder that fromResources returns is kept and used further, so playlistId is set on
		// it.
		builder = builder.fromResources(context, R.array.Audio598169_track_files, R.array.Audio598169_track_titles,
				R.array.Audio598169_track_descriptions, R.array.Audio598169_track_types);
		builder.playlistId = "com.evnevio.cakmadae.Audio598169";
		return builder.build();
	}

	@Test
	public void buildsTheTracksOfTheResourceArrays() {
		Playlist playlist = build598169();
		assertEquals(4, playlist.size());
		assertEquals("Audio598169/playlist_4", playlist.title);
		assertEquals(0, playlist.getCurrentIndex());
		// Items 0 to 3 are asset, downloadable file, live stream and podcast, in the order of the
		// resource arrays.
		AudioItem asset = playlist.getItem(0), file = playlist.getItem(1), stream = playlist.getItem(2);
		assertEquals("audio/chime.wav", asset.uri);
		assertEquals("Chime", asset.title);
		assertEquals("A short chime bundled with the app.", asset.description);
		assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasShareableUri());
		assertTrue(file.isDownloadable() && file.hasShareableUri() && !file.type.isLiveStream());
		assertTrue(stream.type.isLiveStream() && !stream.isDownloadable());
		assertEquals(AudioItem.TrackType.PODCAST, playlist.getItem(3).type);
		// An index past the end gives null rather than an exception.
		assertNull(playlist.getItem(4));
		assertEquals(2, playlist.indexOfUri("http://127.0.0.1:8765/stream"));
		assertTrue(Playlist.isExpandable(context, R.array.Audio598169_track_types, R.array.Audio598169_track_files));

		// An empty list has current index -1, and next has nowhere to go, so it returns false.
		Playlist seed = new Playlist.PlaylistBuilder(context).build();
		assertEquals(0, seed.size());
		assertEquals(-1, seed.getCurrentIndex());
		assertFalse(seed.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleKeepsEveryTrackOnceAndTheCurrentOneCurrent() {
		Playlist playlist = build598169();
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current track stays at index 2 while the rest are reordered; next then walks the
		// shuffled order.
		playlist.shuffle();
		assertEquals(2, playlist.getCurrentIndex());
		Set<Integer> played = new HashSet<>();
		played.add(2);
		// With repeat OFF, next returns false after the last track of the order; each index
		// visited must be new and all four must appear.
		while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(4, played.size());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps the shuffled order back to its start, which is the track current at
		// shuffling, index 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
		Playlist playlist = build598169();
		playlist.setCurrentIndex(3);
		// At the last index with repeat OFF a track end doesn't advance, so the index stays 3.
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 3 when the track ends, but a MANUAL next still stops at the end.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, playlist.getCurrentIndex());
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		// ALL_TRACKS wraps both ways: 3 to 0 forward, then 0 to 3 back.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With repeat OFF, previous at index 0 fails and stays put.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void savedListLoadsBackAndAMissingFileIsNotFound() throws Exception {
		Playlist playlist = build598169();
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		// Read before saving, so the saved time must be at least this value.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(playlist).save(context, "Audio598169_playlist.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "Audio598169_playlist.json");
		assertFalse(file.isCancelled() || file.hasFailed());
		assertTrue(file.savedTimeMillis >= before);
		Playlist loaded = file.toPlaylist(context);
		assertEquals(4, loaded.size());
		for (int i = 0; i < 4; i++) {
			assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
			assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
			assertEquals(playlist.getItem(i).type, loaded.getItem(i).type);
		}
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The loaded list must also keep the shuffled order, not only the items and modes.
		assertTrue(loaded.sharesOrderWith(playlist));

		assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(context, "absent.json"));
		Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
		// A file already marked CANCELLED yields no playlist even after reading a valid file.
		cancelled.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		cancelled.load(context, "Audio598169_playlist.json");
		assertNull(cancelled.toPlaylist(context));
	}

	@Test
	public void expandingReplacesAPodcastByItsEpisodes() throws Exception {
		// A port of its own, apart from the ones the other StubHost tests use.
		host = StubHost.start(28469);
		String feed = host.baseUrl() + "/feed.xml";
		String[] files = {"audio/chime.wav", feed, host.baseUrl() + "/stream"};
		String[] titles = {"Chime", "Podcast", "Live"};
		String[] descriptions = {"", "", ""};
		String[] types = {"asset", "podcast", "stream"};

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.evnevio.cakmadae.Audio598169", "Audio598169/playlist_4");
		expander.author = "Author";
		// Pending before addTracks and neither pending nor running after build, so build finishes
		// the whole fetch before returning.
		assertTrue(expander.isPending());
		Playlist expanded = expander.addTracks(files, titles, descriptions, types).build();
		assertFalse(expander.isPending() || expander.isRunning());
		assertEquals("com.evnevio.cakmadae.Audio598169", expanded.id);
		assertEquals("Author", expanded.author);
		// Three inputs give four tracks: the podcast entry is replaced by its two episodes, tone-a
		// and tone-b, between Chime and Live.
		assertEquals(4, expanded.size());
		assertEquals("Chime", expanded.getItem(0).title);
		AudioItem episode = expanded.getItem(1);
		assertEquals(host.baseUrl() + "/audio/tone-a.wav", episode.uri);
		// Episode title and description come from the feed, not from the titles and descriptions
		// arrays.
		assertEquals("tone-a", episode.title);
		assertEquals("Episode tone-a", episode.description);
		assertTrue(episode.isDownloadable());
		assertEquals(host.baseUrl() + "/audio/tone-b.wav", expanded.getItem(2).uri);
		assertEquals("Live", expanded.getItem(3).title);

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
		// Cancelled before adding tracks, the expander builds null and reports itself cancelled.
		cancelled.cancel();
		assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
		assertTrue(cancelled.isCancelled());
		files[1] = host.baseUrl() + "/missing.xml";
		// A feed URL that can't be fetched also makes build return null instead of a partial list.
		assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(files, titles, descriptions, types).build());
	}

	@Test
	public void streamStatusLineIsParsed() {
		// Comma-separated fields in the body: field 0 gives 12 listeners, 1 status 1, 4 unique
		// listeners 9, 5 bitrate 128; everything after the sixth comma is the title, commas
		// included.
		StreamInfo info = StreamInfo.parse("<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.serverStatus);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Part 2", info.getSongTitle());
		// A body without the numeric fields parses to null.
		assertNull(StreamInfo.parse("<html><body>Not found</body></html>"));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = build598169().getItem(1);
		item.artist = "Artist";
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinding to position 0 lets the same parcel be read back from its start.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(copy.isSameAs(item));
		assertEquals(item.title, copy.title);
		assertEquals(item.description, copy.description);
		assertEquals(item.type, copy.type);
		assertEquals("Artist", copy.artist);
		// An album never set comes back null.
		assertNull(copy.album);
		assertEquals("2020", copy.year);
	}
}
