/*
 * Drives one MediaPlayer from start intents and from calls on the bound instance. onStartCommand
 * turns an action into play, pause, stop or a skip; startCurrentItem resets the player and
 * prepares the list's current track asynchronously; onPrepared, onCompletion and onError carry on
 * from there. Every state change goes through setState, which copies the state onto the held
 * Playlist, moves the service in or out of the foreground, restarts the position ticker and
 * announces the new state. Lists arrive by setPlaylist, or from a manager's worker thread by
 * playlistLoaded, which moves to the main thread and reaches the service through the static
 * running field.
 */
package com.evnevio.cakmadae;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer. The screens bind to it (action
 * START), hand it their list, and start it with the play, pause, stop, previous and next actions;
 * it reports its state, the now-playing text and the position by local broadcasts. While a track
 * is preparing or playing it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Mixed case: STATE_CHANGED carries name(), and the screens call valueOf. */
	enum PlaybackState { Preparing, Stopped, Playing, Paused }

	/**
	 * The action strings stay private; screens get them through the getter methods below to build
	 * their start intents.
	 */
	private static final String ACTION_PLAY = "com.evnevio.cakmadae.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.evnevio.cakmadae.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.evnevio.cakmadae.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.evnevio.cakmadae.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.evnevio.cakmadae.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.evnevio.cakmadae.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.evnevio.cakmadae.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.evnevio.cakmadae.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evnevio.cakmadae.extra.PLAYLIST_LOAD_INTENT";
	private static final String NOTIFICATION_CHANNEL = "com.evnevio.cakmadae.audio";
	/**
	 * Every startForeground call uses this one id, so each call replaces the single notification
	 * rather than adding another.
	 */
	private static final int NOTIFICATION_ID = 598100;
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	/** The instance that is running; read and written on the main thread only. */
	private static AudioService running;

	/** The start offset in ms of the next track that starts playing. */
	int startPosition;

	/**
	 * Holds this service weakly; onBind hands the same binder to every client.
	 */
	private final AudioServiceBinder<AudioService> binder = new AudioServiceBinder<>(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created in onCreate and released in onDestroy, so every other method can assume it exists;
	 * it is reset before each new data source.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	/** The track in the player, or null when stopped. */
	private AudioItem currentItem;
	/**
	 * true from onPrepared until the next reset; getPosition, getDuration and seekTo read the
	 * player only while it is set.
	 */
	private boolean prepared;
	/**
	 * true when the current track is read from its remote uri, false for an asset or a cached
	 * file; isStreaming reports it only while playing.
	 */
	private boolean streaming;
	/**
	 * When true, setPlaylist starts the new list's current track at once.
	 */
	private boolean autoPlay;
	/**
	 * Sent with every STATE_CHANGED broadcast; a PLAY intent without the extra keeps the last
	 * value.
	 */
	private int playerType;
	/** A play request for a list the service does not hold yet: its id and the track to play. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	/**
	 * Posts the position while state is Playing and reschedules itself; on its first run after
	 * playback leaves Playing it simply does not repost, so only setState has to start it again.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcast(new Intent("com.evnevio.cakmadae.broadcast.POSITION_CHANGED")
						.putExtra("com.evnevio.cakmadae.extra.SEEK_POSITION", player.getCurrentPosition()));
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that a playlistLoaded post can find this instance as soon as it exists.
		running = this;
		player = new MediaPlayer();
		// A partial wake lock keeps the CPU running while the player plays, so playback goes on
		// with the screen off.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Notification channels exist from Android O on; on older versions the builder ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					NOTIFICATION_CHANNEL, getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// Cleared first so that a playlistLoaded post that runs after destruction finds no
		// instance and does nothing.
		running = null;
		// Removing the pending tick keeps positionUpdater from reading the released player.
		handler.removeCallbacks(positionUpdater);
		stopForeground(true);
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action, so the call only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without a TRACK_INDEX the held list's current index is played again; with no list
			// the default is -1, which play rejects.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Only a request that names another list and carries a way to load it is deferred;
			// otherwise the index applies to the list the service already holds.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// A download finished for a list the service does not hold (its screen may be
				// gone): its manager loads it, and playlistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the pending request, so a list with that id
					// that turns up later is not played.
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause applies only while Playing; a pause during Preparing is ignored, and
			// onPrepared still starts the track.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous() can move the index even while stopped; changeTrack then only announces
			// the move.
			if (playlist != null && playlist.previous()) {
				changeTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				changeTrack();
			}
		}
		// The system does not restart the service after killing it; playback resumes only from a
		// new request.
		return START_NOT_STICKY;
	}

	/** Plays the track at index of the list held: resumes it when it is paused in the player. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		// The same track is already loaded: Paused resumes at its position, while Playing and
		// Preparing are left alone so that a repeated play does not restart it. A different track,
		// or any track while Stopped, is prepared from the start.
		if (state != PlaybackState.Stopped && playlist.getItem(index).isSameAs(currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			startCurrentItem();
		}
	}

	/** After a skip: a stopped service only moves the index, otherwise the new track starts. */
	private void changeTrack() {
		// While stopped, the new index is only broadcast so that the screens can mark it; nothing
		// is prepared and the service stays out of the foreground.
		if (state == PlaybackState.Stopped) {
			broadcast(new Intent("com.evnevio.cakmadae.broadcast.TRACK_CHANGED"));
		} else {
			startCurrentItem();
		}
	}

	/** Prepares the list's current track; onPrepared starts it. */
	private void startCurrentItem() {
		AudioItem item = playlist.getCurrentItem();
		// A MediaPlayer accepts a data source only in its idle state, so the reset must come
		// before setDataSource.
		player.reset();
		prepared = false;
		currentItem = item;
		streaming = !item.isAsset();
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// An asset opens under the list's folder when it has one: uri a.mp3 in folder
				// music opens music/a.mp3. With a null or empty folder the uri is opened as it
				// stands.
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player does not need the descriptor to stay open once setDataSource has
				// returned.
				fd.close();
			} else {
				// A downloaded copy in the audio cache takes precedence over the network: the
				// player reads the local path and streaming stays false.
				File cached = AudioCacheMap.cachedFile(item.uri);
				streaming = cached == null;
				player.setDataSource(cached != null ? cached.getAbsolutePath() : item.uri);
			}
			// An asynchronous prepare keeps a network source from blocking the main thread;
			// onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException e) {
			// fail leaves the service Stopped, so the return skips the Preparing broadcasts below.
			fail(item);
			return;
		}
		// Preparing already puts the service in the foreground, so it keeps running while a stream
		// buffers.
		setState(PlaybackState.Preparing);
		broadcast(new Intent("com.evnevio.cakmadae.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.evnevio.cakmadae.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A seek requested before preparation is applied once and then cleared, so later tracks
		// start at 0; for example, seekTo(30000) during Preparing makes this track begin 30 s in.
		if (startPosition > 0) {
			player.seekTo(startPosition);
			startPosition = 0;
		}
		player.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the list's repeat and shuffle modes choose the next one, if any. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With OFF on the last track next returns false and the service stops; with ONE_TRACK it
		// returns true without moving, so the same track is prepared again.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			startCurrentItem();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(currentItem);
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	/**
	 * The item is passed in because stop() clears currentItem before the message is built; a track
	 * without a title is reported by its uri.
	 */
	private void fail(AudioItem item) {
		stop();
		broadcast(new Intent("com.evnevio.cakmadae.broadcast.ERROR").putExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE",
				getString(R.string.audio_service_error_playing, item.title != null ? item.title : item.uri)));
	}

	private void stop() {
		player.reset();
		prepared = false;
		currentItem = null;
		// The state broadcast goes out only on a real transition, so repeated stops are silent.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		// Ends the started service; clients that are still bound keep it alive.
		stopSelf();
	}

	/**
	 * Reads getNowPlayingText for the notification, so currentItem must be set before the call, as
	 * startCurrentItem does.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			// Calling startForeground again while already in the foreground updates the
			// notification, for example on the step from Preparing to Playing.
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getNowPlayingText())
					.setOngoing(true)
					.build());
		} else {
			// Paused and Stopped leave the foreground and remove the notification.
			stopForeground(true);
		}
		if (newState == PlaybackState.Playing) {
			// Removing before posting keeps a single ticker: a quick pause and resume would
			// otherwise start a second loop beside one that has not lapsed yet.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
		// Sent on every change, Preparing included, along with the current playerType.
		broadcast(new Intent("com.evnevio.cakmadae.broadcast.STATE_CHANGED")
				.putExtra("com.evnevio.cakmadae.extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The list is taken when a play request waits for it, or refreshes the same list while stopped. */
	private void playlistArrived(Playlist p) {
		if (p.id != null && p.id.equals(pendingPlaylistId)) {
			// The index is read before setPlaylist, which clears pendingPlaylistId.
			int index = pendingTrackIndex;
			setPlaylist(p);
			play(index);
		} else if (p.isSamePlaylist(playlist) && state == PlaybackState.Stopped) {
			setPlaylist(p);
		}
	}

	/** A manager loaded p (called on its worker thread). */
	static void playlistLoaded(final Playlist p) {
		// Posted rather than run directly, because running and the service's fields are used only
		// on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (running != null) {
					running.playlistArrived(p);
				}
			}
		});
	}

	/** A manager expanded p (called on its worker thread). */
	static void playlistExpanded(Playlist p) {
		// An expanded list is handled exactly like a loaded one.
		playlistLoaded(p);
	}

	PlaybackState getState() {
		return state;
	}

	String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// A missing or empty title falls back to the uri.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** Hands a list to the service; the track in the player plays on until the next request. */
	void setPlaylist(Playlist p) {
		// Handing over any list drops a deferred play request, even when p is a different list.
		pendingPlaylistId = null;
		if (playlist != null && playlist != p) {
			// The old list goes back to Stopped, so its rows do not keep showing a playing mark.
			playlist.playbackState = PlaybackState.Stopped;
		}
		playlist = p;
		if (p != null) {
			// The new list takes the service's current state, even though the track in the player
			// may come from the old list.
			p.playbackState = state;
			if (autoPlay) {
				play(p.getCurrentIndex());
			}
		}
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** Playing from the network. */
	boolean isStreaming() {
		// A cached or asset track, or a paused stream, does not count as streaming.
		return isPlaying() && streaming;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isPrepared() {
		return prepared;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	Playlist.RepeatMode getRepeatMode() {
		// Without a list the modes read as their defaults, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	int getPosition() {
		// -1 means no track is prepared yet.
		return prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Seeks the prepared track; before that, the next track starts there. */
	void seekTo(int ms) {
		// For example, seekTo(5000) before the prepare completes stores 5000 in startPosition, and
		// onPrepared seeks there and clears it.
		if (prepared) {
			player.seekTo(ms);
		} else {
			startPosition = ms;
		}
	}
}
