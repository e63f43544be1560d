/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService while mirroring
 * its state from local broadcasts. The playlist is either built at once from four parallel
 * string-array resources or, when expandable, obtained from the playlist manager service, which
 * loads, expands and saves it as JSON and answers through broadcasts. A bound AudioCacheService
 * tracks downloads, and CacheSyncTask reconciles its entries with the files on disk and with the
 * track the service is playing. Services are bound and receivers registered in onStart, then
 * released in onStop. Shuffle and repeat modes persist in shared preferences and take precedence
 * over the playlist's own modes. Row context menus offer a track info dialog, setting a track as a
 * system sound after permission checks, sharing, and download management.
 */
package com.evnevio.cakmadae;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio598167 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean debug = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
	/**
	 * The literal is lowercased before the suffix is added, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio598167_activity_title); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * A primary color of -1 means the swatch has none, so the controls bar keeps its layout
	 * background. applyTheme still runs with the divider color, and a divider color of -1 makes it
	 * fall back to the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int dividerColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			// Now get the LinearLayout (R.id.music_controls) that hosts the control buttons
			// and set its background color
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(dividerColor);
	}

	/**
	 * -1 means not read yet; onCreate fills it once per instance and the share paths use it to
	 * name the app when there is no track text.
	 */
	int appNameResId = -1;
	private int permissionRequestCode = -1; // Indicates no permission has been requested
	private int pendingTrackIndex = -1; // Indicates no track has been selected
	private PlayerType streamMode = PlayerType.STREAM;  // Overwritten in onStart()

	private ImageButton playButton, pauseButton;
	private Toast toast = null;
	private int activeColor = -536870913; // Overwritten by applyTheme()
	private int inactiveColor = -536870913; // Ditto

	/**
	 * Supplies audio_main, which holds the music_controls stub and the recycler list that onCreate
	 * looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio598167_activity_title);

		// The music controls are inflated from a stub. With NO_ID, the inflated root keeps
		// the id from its own layout instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// After the stub is inflated, the same id finds the inflated LinearLayout instead, so this
		// block runs only while the stub is still in the layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// on every state change; the null checks keep a view that was found earlier.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) b.setOnClickListener(this);

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) b.setOnClickListener(this);

		// The rest of the class calls recyclerView.getAdapter() without checking recyclerView, so
		// the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Records whether a metadata fetch was under way when the state was saved; together with
		// showingTrackInfo it sets the load's maximum age to 0 below.
		boolean gettingTrackInfo = false;
		// The app's name resource id is read once per instance.
		if (appNameResId == -1) {
			/* Load only here */
			appNameResId = AppInfo.getNameResId(this);
		}

		// Each key read here is written under the same name in onSaveInstanceState, including the
		// "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means progress dialog 3 was up; it stays in the field until the fetch
			// started from onPrepareDialog clears it.
			if (trackInfoItem != null) gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status text is shown at once, so the title bar does not flash back to
			// empty while the service binds again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so that onCreateOptionsMenu can put the refresh spinner back once the menu
			// item exists.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is a track index to start once both the playlist and the service are
			// ready; -1 means none. It is consumed by refreshAdapter or by onServiceConnected,
			// whichever finds both first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// When the manager is already loading or expanding, no second load is started. On a fresh
		// start the refresh flags are computed here, and on a restore they came from the bundle.
		// The spinner shows only while expanding.
		if (Audio598167_PlaylistManager.isLoadingOrExpanding(this)) {
			/* Load only here */
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio598167_track_types, R.array.Audio598167_track_files);
			}
			if (Audio598167_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// For an expandable playlist the list is filled later by PlaylistManagerReceiver. The
			// age limit sent is 0 while the track info dialog is shown or being fetched, and
			// otherwise 86400000 milliseconds, which is one day.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio598167_track_types, R.array.Audio598167_track_files);
			if (playlistExpandable) {
				/* Load only here */
				needRefresh = true;
				loadPlaylistService(((showingTrackInfo || gettingTrackInfo)? 0 : 86400000L));
			} else {
				// For a fixed playlist, the four arrays are read in step, so entry i of the files,
				// titles, descriptions and types arrays describe the same track. The name and
				// playlistId match those that expandPlaylist builds.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio598167/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio598167_track_files, R.array.Audio598167_track_titles, R.array.Audio598167_track_descriptions, R.array.Audio598167_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from currentShuffleMode and currentRepeatMode, so the values stored
				// in preferences win over any defaults in the builder.
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				// Besides attaching the adapter, this may start autoplay if the service is already
				// bound.
				refreshAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		// Tints the controls from the toolbar theme now; onToolbarSwatchReady may tint them again
		// later with the swatch colors.
		applyTheme(-1);
	}

	private int rotation = -1;

	/**
	 * Track index requested through the launch intent; -1 once consumed or when none was given.
	 */
	private int autoPlayTrack = -1;
	private boolean autoStartPending;
	private boolean retainingInstance;
	/**
	 * Read by CacheSyncTask on its background thread as well as on the UI thread.
	 * PlaylistManagerReceiver replaces it, and onServiceConnected may swap it for the service's
	 * own instance.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; only expandable playlists set it.
	 */
	private boolean needRefresh;

	/**
	 * The fields below hold the contents of the track details dialog (id 2) and are written to the
	 * saved state, so the dialog comes back with the same text and scroll position after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	boolean showingTrackInfo;
	private String statusText;

	/**
	 * volatile so that a write from the stream-info callback in onPrepareDialog is seen by later
	 * calls to isNewHtml.
	 */
	volatile String lastBadHtml;
    private boolean playlistExpandable;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbinding in
	 * onStop.
	 */
	private AudioService audioService;
    private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop, so onStart does not bind a second
	 * time before onServiceConnected has set serviceBound.
	 */
	private boolean bindRequested = false;

	// Whether the ringtone context menu item is shown
	private boolean ringtoneEnabled = true;

	// Whether the notification sound context menu item is shown
	private boolean notificationEnabled = true;

	// Whether the alarm sound context menu item is shown
	private boolean alarmEnabled = true;

	// Whether the share context menu item is shown
	private boolean shareEnabled = true;

	// Whether the share options menu item is shown
	private boolean shareMenuEnabled = true;

	/**
	 * Inflated once in onCreateDialog(2); onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track whose metadata is being fetched for dialog 3; non-null only while a fetch is pending
	 * or about to start.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;

	private boolean blinkVisible = false;

	/**
	 * Kept apart from request codes 1 to 3, which the permission flow reuses as sound types.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread; the
	 * metadata callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task, and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Runs off the UI thread over every playlist item. It drops the cached flag when the file has
	 * gone, promotes DOWNLOADED entries whose file exists, starts queued downloads while
	 * connected, marks playing or streaming entries that are not the service's current track as
	 * STOPPED, and stamps the current track with the service's state. The result says whether any
	 * entry changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be assigned before execute(); the task reads the playlist, both services and
		 * isCachedFileAvailable through it.
		 */
		Audio598167 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// task reports no change.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String itemUri;
				boolean isPlaylistItemPlaying; 
				AudioItem playingItem;
				
				// Read once per pass, so every item in the pass is judged against the same network
				// and storage state.
				final boolean cacheAvailable = NetworkState.isCacheAvailable();
				final boolean connected = NetworkState.isConnected();

				if (activity.audioService != null) { 
					// We have an audio service to relate cache items to
					final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					playingItem = (isPlaying? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Checked before each item, so cancel(true) from startCacheSync or onStop
						// ends the pass early; the partial result is dropped by the isCancelled
						// check in onPostExecute.
						if (isCancelled()) {
							break; // No point going on
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							itemUri = item.uri;
							isPlaylistItemPlaying = item.isSameAs(playingItem);
							// Only items the cache service already tracks are checked against the
							// disk; other items skip straight to the playback stamping below.
							if (activity.audioCacheService.isInCache(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.cached) {
									// Make sure the cached file still exists on disk.
									boolean validUpdate = cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

									if (!validUpdate) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED entry becomes cached if its file exists and
									// the cache storage is mounted. Otherwise it is reset to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean marked = cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);

										if (marked) {
											activity.audioCacheService.setItemFlag(itemUri, true);
										} else {
											activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// The state is read from the cacheItem fetched at the top of this
								// iteration.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only while connected, and only for remote items
								// that are not live streams.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									// A queued item downloads only when it is remote and not a
									// live stream; queued live streams stay queued.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) 
									&& (!isPlaying || !isPlaylistItemPlaying) ) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// This runs whether or not the item is in the cache, so the current
							// track always gets a PLAYING, STREAMING or PAUSED state while the
							// service plays this playlist. A stopped or preparing service leaves
							// the entry unchanged.
							if (isPlaying && isPlaylistItemPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// We have no audio service to relate cache items to
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break; // No point going on
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							itemUri = item.uri;
							if (activity.audioCacheService.isInCache(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.cached) {
									// Make sure the cached file still exists on disk.
									boolean validUpdate = cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!validUpdate) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean marked = cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
										if (marked) {
											activity.audioCacheService.setItemFlag(itemUri, true);
										} else {
											activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService acs = activity.audioCacheService;
				}
			}

			// Boxed for the untyped AsyncTask result that onPostExecute unboxes.
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			// A cancelled task never redraws, and a pass that changed nothing does not force a
			// full list refresh.
			if (!isCancelled() && (Boolean) o && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binding to AudioService is the point where the playlist, playback UI and autoplay requests
	 * are reconciled with the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service, so calls after this go to the service
			// object directly instead of through intents.
			AudioServiceBinder asb = (AudioServiceBinder) binder;
			audioService = (AudioService) asb.serviceRef.get();
			serviceBound = true;

			// Now we can sync the interface with the current playlist and playback state of the audio service
			refreshPlaybackUi();

			// Start the blinker if the service is already paused on this playlist.
			if (audioService != null) {
				if (isServicePlayingPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) progressBlinker.start();
					}
				}
			}

			// An empty service receives this playlist without autoplay. If the service already
			// holds the same playlist, its instance replaces ours, so the current index and state
			// come from the service and the adapter shows that copy.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(svcPlaylist);
					}
				}

				// A launch-intent track takes precedence over autoStartPending, which would start
				// track 0; both flags are cleared once used.
				if (autoPlayTrack >= 0 ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else {
					if (autoStartPending) {
						playTrack(0);
						autoStartPending = false;
					}
				}
			}
			// Redrawn here because, without a stored preference, the modes can now come from the
			// service.
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the last reference.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			AudioServiceBinder asb = (AudioServiceBinder) binder;
			// The cache index file is set before anything reads it, and entries kept in the older
			// per-activity file Audio598167_cache.dat are merged into it.
			audioCacheService = (AudioCacheService) asb.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio598167_cache.dat");
			// On a rebind the file is already current and no LOADED follows, so the sync starts here.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	private AudioCacheApi cacheInfo;

	/**
	 * Reflects playback broadcasts in the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist would overwrite the title and seek bar with data
			// for tracks not in this list.
			if (!isServicePlayingPlaylist()) {
				// If the playlist is not the one that the service is playing, the service state updates are irrelevant.
				return;
			}
			if ("com.evnevio.cakmadae.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.evnevio.cakmadae.extra.STATE");
				intent.getIntExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// A new track is loading: its title is shown, the pause button appears, and the
				// position resets to 0:00.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					hideProgressBlinker();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					hideProgressBlinker();
					// The title is cleared unless it already reads the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlaybackUi also sets the seek range and schedules progressUpdater for
					// a playing service.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					hideProgressBlinker();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused: the play button returns and the current time label starts blinking.
					if (progressBlinker != null) progressBlinker.start();
					break;
				default:
					break;
				}	
				// Rows show each track's play state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evnevio.cakmadae.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position drives both the seek bar and the time label,
					// formatted with TimeFormat.
					int progress = intent.getIntExtra("com.evnevio.cakmadae.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.evnevio.cakmadae.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text is blanked when the
				// service is stopped and a real title is shown; for example, a Stopped state with
				// statusText "Intro" sets the title to "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped 
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.evnevio.cakmadae.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.evnevio.cakmadae.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart, but both ringtone results are accepted without any change to the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.evnevio.cakmadae.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}		
	}

	/**
	 * Installs playlists delivered by the manager service and keeps the service, list, indicators
	 * and refresh spinner in step with it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		    Playlist loadedPlaylist = null;
			String action = intent.getAction();
			if ("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = false;
				// The new list is pushed to the service when it has no playlist yet or has the
				// same playlist; playing stays false while no service is bound.
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					playing = (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist));
				}
				// The modes are captured before the playlist is replaced, then copied onto the
				// loaded one so it keeps the modes currently in effect.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				loadedPlaylist = Audio598167_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track and state into the loaded list before
					// the adapter shows it.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// Saved again so the file on disk matches the modes that were just applied.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isServicePlayingPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								// Start the blinker...
								if (progressBlinker != null) progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
				return;
			} else if ("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like LOADED, except that nothing is saved here, since expandPlaylist
				// already asked the manager to save after expanding, and the refresh spinner is
				// hidden.
				boolean playing = false;
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					playing = (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				loadedPlaylist = Audio598167_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error matters here: it ends the spinner. valueOf throws if the
				// status text names no PlaylistStatus.
				String status = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
					switch (plStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded index is synced with the playlist. Every other change only redraws the
			// rows: the sync itself changes states, so syncing on STATUS_CHANGE would loop.
			if ("com.evnevio.cakmadae.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A fresh task is created for each sync because an AsyncTask can be executed only once; the
	 * previous one is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit along; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.evnevio.cakmadae.Audio598167.PlaylistManager.action.LOAD", null, this, Audio598167_PlaylistManager.class);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598167_playlist.json");
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The share item is kept when enabled and removed otherwise. The refresh item is kept only
	 * when needRefresh is set, and is remembered so showRefreshAction can put a spinner on it; a
	 * spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Menu handlers; handled decides whether the base class also sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle menu item selections
		boolean handled = false;
		switch (item.getItemId()) {
		// The list position is saved before the expand, so restoreListPosition can return to it
		// when the new list arrives.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			// Share text is built from the service when it has a prepared track: its now-playing
			// text, unless empty or the no-track text, followed by the item's shareable uri.
			// Otherwise the playlist's current track is used, and as a last resort the app's name.
			String nowPlaying = "";
			if (audioService != null && audioService.isPrepared()) {
				String playerText = audioService.getNowPlayingText();
				if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, playerText);
				}
				AudioItem playerItem = audioService.getCurrentItem();
				if (playerItem != null && playerItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += playerItem.uri; 
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(track);
				}
			}
			if (nowPlaying.length() == 0) {
				String appName = AppInfo.getName(this, appNameResId);
				nowPlaying = getString(R.string.listening_to, appName); 
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, Audio598167.this, audioService.getClass()));
			}
			handled = true;
			break;
		// The shuffle cases leave handled false, so the base class's handler also receives these
		// items.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat changes need a playlist; without one the item goes on to the base class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Dialog 2 shows the collected track details; dialog 3 is the indeterminate progress shown
	 * while they are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this); 
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag keeps onSaveInstanceState from restoring a dialog
							// that the user has closed.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// builds a new one and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Preparing dialog 3 starts the metadata fetch,
	 * whose callbacks close it and open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled while the details flag is off or before the view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			View layout;
			TextView t;

			// Title
			t = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (t != null) {
				String title;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				t.setText(title);
			}

			// Artist
			t = (TextView) trackInfoView.findViewById(R.id.artist_text);
			layout = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			// Each optional section hides its heading, divider and text together when its value is
			// null or empty, so no empty heading appears.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (layout != null) {
					layout.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoArtist);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (layout != null) layout.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (t != null) t.setVisibility(View.GONE);
			}

			// Album
			t = (TextView) trackInfoView.findViewById(R.id.album_text);
			layout = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (layout != null) {
					layout.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoAlbum);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (layout != null) layout.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (t != null) t.setVisibility(View.GONE);
			}

			// Year
			t = (TextView) trackInfoView.findViewById(R.id.year_text);
			layout = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (layout != null) {
					layout.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoYear);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (layout != null) layout.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (t != null) t.setVisibility(View.GONE);
			}

			// Shoutcast
			t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			layout = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (layout != null) {
					layout.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoShoutcast);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (layout != null) layout.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (t != null) t.setVisibility(View.GONE);
			}

			// Description
			t = (TextView) trackInfoView.findViewById(R.id.description_text);
			layout = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (layout != null) {
					layout.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoDescription);
					t.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so the scroll runs after the dialog has been laid out; before
						// that the scroll view cannot move to the saved offset.
						scroll.post(new Runnable() { 
							@Override
							public void run() { 
								scroll.scrollTo(0, trackInfoScrollY);
							} 
						});
					}
				}
			} else {
				if (layout != null) layout.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (t != null) t.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			// Captured in a final local because the callbacks below outlive this call and the
			// field is cleared when they finish.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams get server statistics from MetadataFetchTask; other tracks get tags
				// read from the asset or the stream.
				if (item.type.isLiveStream()) {
					// A uri that already produced no stream info is not fetched again; the dialog
					// opens at once with the item's own fields.
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new StreamInfoListener() {
							@Override
							public void onStreamInfoLoaded(StreamInfo streamInfo) {
								if (streamInfo == null) {
									// Remember the page that gave no stream info
									lastBadHtml = item.uri;
									// StreamInfo.empty() goes through the same showTrackInfo path,
									// so the details dialog still opens.
									streamInfo = StreamInfo.empty();
								}
								showTrackInfo(item, streamInfo);
							}
						});
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					} 
				} else {
					trackInfoItem = item;
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataLoaded(String title, String artist, String album, String year) {
							trackInfoTask = null;
							trackInfoItem = null;
							// The tags fill artist, album and year; a missing title falls back to
							// the item's.
							removeDialog(3);
							// Example: an empty tag title with item.title "Intro" shows "Intro";
							// missing artist, album and year become "" and their sections are
							// hidden.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoArtist = artist != null ? artist : "";
							trackInfoAlbum = album != null ? album : "";
							trackInfoYear = year != null ? year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}		
					};
					// Asset uris are relative to the playlist folder; with folder "f" and uri
					// "t.mp3" the file opened is "f/t.mp3".
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback); 
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio598167.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										// The details dialog still opens, with the item's own title and description.
										setTrackInfo(item, StreamInfo.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(callback); 
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			} else {
				// No item was recorded, so the progress dialog is removed through a posted
				// runnable and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio598167.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Returns false for a null uri and for the uri stored in lastBadHtml; every other uri is
	 * fetched.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Switches from the progress dialog to the details dialog. The work is posted to the handler
	 * so it runs on the main thread whatever thread the stream-info listener uses.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the details fields from a live-stream result. StreamInfo.empty() is compared by
	 * reference, and either it or null leaves only the item's title. Example: item title "Radio"
	 * with song "News" gives "Radio", two line separators, then "News". The status block lists
	 * online or offline, the listener counts and the bitrate, one per line. Artist, album and year
	 * are always cleared.
	 */
	void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending, so onCreate can tell that one was under way.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);		
		// The scroll offset is taken from the live view only while the dialog is open; otherwise
		// the stored value is saved unchanged.
		if (showingTrackInfo && trackInfoView != null) {
			View s = trackInfoView.findViewById(R.id.scrollview);
			if (s != null) {
				trackInfoScrollY = s.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every move to the background, so restoreListPosition finds the row that was last
		// in view.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity the manager's status decides the next step: EXPANDED means
		// expand again, and SAVED means reload the file with the one-day age limit. Other statuses
		// do nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio598167_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio service once per start cycle, starts and binds the cache service, and
	 * registers the four receivers. The receivers are nulled in onStop, so each start registers
	 * them exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.evnevio.cakmadae.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
			// finishes the set-up.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it outlives the binding; it never
		// stops itself.
		Intent cacheIntent = new Intent("com.evnevio.cakmadae.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (cacheReceiver == null) {
			// The cache receiver listens for the cache service's load, status, download and delete
			// broadcasts.
			IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evnevio.cakmadae.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evnevio.cakmadae.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evnevio.cakmadae.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evnevio.cakmadae.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evnevio.cakmadae.Audio598167.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Shows the disabled, no-track state until the service connects and refreshes it.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
	 * or expanding, cancels the sync, unbinds both services and unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio598167_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Cleared with serviceBound so that the next onStart binds again.
			bindRequested = false;
		}
		// The service reference is kept: a cancelled sync task may still be reading it.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped, so later updates look them up afresh; a null
		// trackTitleView also makes refreshPlaybackUi take the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A fetch still running would later call showDialog on a destroyed activity, so it is
		// cancelled here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
        // Play hands the service this playlist and asks it to play the playlist's current index,
        // or 0 without a playlist.
        if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio598167.this, audioService.getClass());
				serviceIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio598167.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio598167.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, prev and next go to the service. Otherwise
			// only the playlist's own cursor moves, and the list is redrawn to show it.
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio598167.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio598167.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode (save state and pref)
			Playlist.ShuffleMode mode = currentShuffleMode();
			// Toggles between the two shuffle modes, saving the choice and showing a toast.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
			// a toast for each.
			Playlist.RepeatMode repeat = currentRepeatMode();
			switch (repeat) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

    /**
     * Because savedRepeatMode supplies OFF when nothing is stored, the playlist, service and OFF
     * fallbacks apply only when it returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
		// Saved prefs take precedence over the playlist and the service.
		Playlist.RepeatMode mode = savedRepeatMode(); // Saved in shared prefs
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as currentRepeatMode: the stored value, defaulting to SEQUENTIAL, comes
	 * first.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		// Saved prefs take precedence over the playlist and the service.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode(); // Saved in shared prefs
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    private SeekBar seekBar;
	private TextView trackTitleView, timeCurrent, timeTotal;

	/** 
	 * This method returns the preferences for this Activity
	 * 
	 * @return The preferences
	 */
	private SharedPreferences getPrefs() {
		// A named file, apart from the activity's own getPreferences file, which holds only the
		// list position and playback state.
		SharedPreferences prefs = getSharedPreferences("com.evnevio.cakmadae.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Attaches a new adapter or gives the existing one the current playlist, restores the scroll
	 * position, and runs any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598167));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Since && binds tighter than ||, this reads as stopped, or paused on another
				// playlist. Example: a service paused on this same playlist is left alone, while
				// the request is still consumed.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending start, the method ends here and autoStartPending is left as it
				// is.
				if (!autoStartPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoStartPending = false;
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0, the top, when nothing has been saved yet.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int index = 0;
			// The first fully visible row is stored; when none is fully visible, 0 is stored.
			int firstCompVisItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompVisItemPosition != RecyclerView.NO_POSITION) {
				index = firstCompVisItemPosition;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Hands the manager an empty playlist that carries the current modes and the same name and id
	 * as the fixed playlist, then asks it to expand the resource arrays into it and save the
	 * result. The answer arrives as PLAYLIST_EXPANDED or ERROR, which end the spinner shown here.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent expand = new Intent("com.evnevio.cakmadae.Audio598167.PlaylistManager.action.EXPAND", null, context, Audio598167_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio598167/playlist_2";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.playlistId = getClass().getName();
		Audio598167_PlaylistManager.setCurrentPlaylist(builder.build()); 
		expand.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598167_track_files);
		expand.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598167_track_titles);
		expand.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598167_track_descriptions);
		expand.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598167_track_types);
		expand.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598167_playlist.json");
		expand.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshAction();
	}

	private void savePlaylist() {
		// Calls special PlaylistManager service
		Context context = this;
		Intent save = new Intent("com.evnevio.cakmadae.Audio598167.PlaylistManager.action.SAVE", null, context, Audio598167_PlaylistManager.class);
		save.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598167_playlist.json");
		// The manager service reads the playlist from this static slot, so it must be set before
		// startService.
		Audio598167_PlaylistManager.setCurrentPlaylist(playlist);
		context.startService(save);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current track
	 * and playback state of the service's playlist when both have the same id.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The comparison is with the playlist field, not with newPlaylist. When they are
				// equal, no index is carried over and only the playback state is copied. A service
				// playlist with a different id leaves the service untouched.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only when its item matches the service's current
					// item; otherwise the current item is looked up in the new list, first as an
					// item and then by uri. Example: if the current item moved from position 2 to
					// 5, indexOf finds 5 and the new list is set to 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found is ignored, and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Called from CacheSyncTask's background thread; a null or empty name counts as missing.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Sets and reorders both our playlist and the service's copy, then stores the mode and updates
	 * the indicator.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service copy is reshuffled only when it does not already share our list's order;
			// otherwise the shuffle above already reordered it.
			if (mode == Playlist.ShuffleMode.SHUFFLE 
					&& (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
					// Don't shuffle the service playlist again if it matches ours
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE_PREF_NAME, mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applied to the service, our playlist, the indicator and preferences, so every copy agrees.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE_PREF_NAME, mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Default is OFF
			String mode = prefs.getString(REPEAT_MODE_PREF_NAME, Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored text names no RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Default is SEQUENTIAL
			String mode = prefs.getString(PLAYLIST_MODE_PREF_NAME, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Makes the tapped row current and has the service play it. Nothing is sent to the service
     * unless the adapter has an item at that position and the service is bound.
     */
    private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem a = (adapter != null? adapter.getItem(position) : null);
		if (a != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", position);
            startService(intent);

			// Nulling the cached view makes the next refresh replace the title with the new
			// track's text.
			trackTitleView = null;

			// If the service is not bound yet, the play intent is also used to bind it;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
	            refreshPlaybackUi();
			}
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info, 11 download and play, 12 download, 13 cancel download, 19 delete download.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem a = playlist.getItem(position);
			if (a != null) {
				menu.setHeaderTitle(a.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone choice is offered only on devices with telephony.
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Offline play: a downloadable track offers download, cancel or delete by its cache state.
			if (a != null && a.isDownloadable() && !a.type.isLiveStream()) {
				CacheItem cacheItem = (audioCacheService != null? audioCacheService.getCacheItem(a.uri) : CacheItem.empty());
				// A cached track offers delete; a queued or downloading one offers cancel; any
				// other state offers the two download choices.
				if (cacheItem.cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Items added without a row position, with id -1, go to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		boolean refreshRow = false;
		Intent shareIntent;
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				// Setting a system sound needs the write-settings permission first and storage
				// access second; each step remembers the type and row so it can resume after the
				// user answers.
				if (canWriteSettings()) {
					ensureStorageThenSet(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStorageThenSet(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStorageThenSet(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				String text = "";
				audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// buildNowPlayingText returns "" when the item has neither title nor uri,
						// and the app's name is shared instead.
						text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							String appName = AppInfo.getName(this, appNameResId);
							text = getString(R.string.listening_to, appName); 
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(shareIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 6:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11: // Download and play
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// The download is started with a PendingIntent that will start playback of
					// this row, with its playlist id, the manager key prefix and a further
					// PendingIntent for loading the playlist JSON.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.evnevio.cakmadae.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_MANAGER_PREFIX", Audio598167_PlaylistManager.getKeyPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.evnevio.cakmadae.extra.TITLE", title);
					}
					Intent loadIntent = Audio598167_PlaylistManager.newLoadIntent(this, "Audio598167_playlist.json");
					playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						// When the cache service is bound it gets the request directly; otherwise
						// it is started with a DOWNLOAD intent carrying the uri, the autoplay flag
						// and the same PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							// Start the cache service with the download request
							Intent intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", true);
							intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case 13: // Cancel Download
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14: 
		case 15: // Play
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			if (audioService != null && playlist != null) {
				// Pause, stop and restart act only on the row that is current in the service's
				// copy of this playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio598167.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio598167.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18: // Restart
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					// Restart seeks to 0 and resets the cached size of the entry; for any other
					// row only the size is reset, and then only when the cache service is bound.
					audioService.seekTo(0);
					if (audioCacheService != null) {
			            audioCacheService.setItemSize(playlist.getUri(index), 0);
		            }
					refreshRow = true;
				} else {
					if (audioCacheService != null) {
			            audioCacheService.setItemSize(playlist.getUri(index), 0);
						refreshRow = true;
		            }
				}
				if (refreshRow) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete track cache
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}					
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Remembers the sound type and row, then either sets the sound at once or obtains storage
	 * permission first. The type, 1 to 3, is reused as the permission request code, which
	 * onRequestPermissionsResult maps back to a sound type.
	 */
	private void ensureStorageThenSet(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index; 
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then ask for the permission
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInt, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// The remembered code is read when the button is pressed, so a code
							// changed since then is the one requested.
							ActivityCompat.requestPermissions(Audio598167.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInt) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(Audio598167.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already granted: the sound is set now and the pending request is
			// cleared.
			switch (requestCode) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE); 
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); 
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM); 
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; cancelling
	 * the dialog runs cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default: // Not currently supported
			throw new IllegalArgumentException("Invalid type: " + Integer.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Refuses when external storage is not mounted, the row is invalid, the track is a live
	 * stream, or a ringtone is requested on a device without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)? playlist.getItem(index) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before API level 23 the write-settings permission is granted at install, so the check is
		// true.
		boolean allowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true);
		return allowed;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package; the answer
	 * returns to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInt, int button) {
				Intent settingsIntent;
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.evnevio.cakmadae"));
					startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInt) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being present.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId =  R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 map back to the three sound types; a denial, or empty results from an
	 * interrupted request, sets nothing. The pending type and row are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE: // Coming back from request to change system settings for this app...
			// On return from settings the flow resumes with the storage step only if permission is
			// now granted and a request is still remembered.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStorageThenSet(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * True only when both exist and the service's playlist is the same as ours according to
	 * isSamePlaylist.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Sets the repeat indicator image and tint for the given repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		 ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		 if (repeatImage != null) {
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
		 }
	}

	/**
	 * SHUFFLE changes only the tint and keeps whatever icon is shown; the other modes also reset
	 * the icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Remembers the track title as the status text and shows it in the track title TextView.
	 * 
	 * @param trackTitle A track title (no validation is performed).
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The view is looked up lazily because onStop nulls the cached reference.
	 */
	private void setCurrentTimeText(String timeText) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) timeCurrent.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
	    if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
	    }
	    if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	/**
	 * Shows the refresh progress on the refresh menu item, or remembers to do so
	 * once the menu item is available.
	 */
	private void showRefreshAction() {
		// Without a menu item yet, only the flag is set; onCreateOptionsMenu sees it and calls
		// this again once the item exists.
		boolean start = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			start = false;
		}
		startProgressWhenReady = start;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call, because onStop nulls it, and returns early if the
	 * layout has none.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isServicePlayingPlaylist()) {
			// Enable the SeekBar and refresh its UI
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service title is used only when none is shown yet or the no-track text is
				// shown, so an error message set by a broadcast stays.
				if (trackTitleView == null 
					|| statusText == null 
					|| statusText.equals(getString(R.string.no_track))) {
					// No title shown yet, so take it from the service
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				String timeStr;
				// A position or duration of -1 is shown as 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					timeStr = TimeFormat.format(progress);
				} else {
					seekBar.setProgress(0);
					timeStr = "0:00";
				}
				setCurrentTimeText(timeStr);
				int duration = audioService.getDuration();
				timeStr = (duration != -1
						? TimeFormat.format(duration)
						: "0:00");
				setTotalTimeText(timeStr);
				// A playing service starts the once-per-second progressUpdater chain.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek the service, and only while it plays this playlist;
			// programmatic setProgress calls pass fromUser false.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isServicePlayingPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Disable the SeekBar and set it to 0
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideProgressBlinker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible: pause only while the service plays this
		// playlist, play otherwise.
		boolean showPause = (isPlaying && isServicePlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void hideProgressBlinker() {
		// Does nothing before the time label has been looked up; otherwise the blinker stops and
		// the label is left visible.
		if (progressBlinker != null && timeCurrent != null) {
			progressBlinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: title "Intro", artist "Band" and year "1999" give "Intro (Band, 1999)", then a
	 * space and the uri if it is shareable, all wrapped in the listening_to string. Without a
	 * title the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";
		if (track != null && track.title != null && track.title.length() > 0) {
			text = track.title;
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				text += " (";
				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += ", " + year;
					}
				} else if (hasAlbum) {
					text += album;
					if (hasYear) {
						text += ", " + year;
					}
				} else {
					text += year;
				}
				text += ")";
			}
			if (track.hasShareableUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += track.uri;
			}
		} else {
			// No title; fall back to the track's uri
			if (track != null) {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					text = track.uri;
				}
			}
		}
		// Empty text stays empty, so that callers can fall back to the app's name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * A color of -1 takes the toolbar theme's text color, and leaves activeColor unchanged when
	 * there is no toolbar theme. inactiveColor starts as activeColor and is replaced by the
	 * theme's secondary color when a toolbar theme exists. Controls and time labels get the active
	 * color; the shuffle and repeat indicators get the inactive one until their update methods
	 * retint them.
	 */
	private void applyTheme(int theColor) {
		int toolBarTheme;
		int color = theColor;
		if (color == -1) {
			toolBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolBarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolBarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color; 
		}
		inactiveColor = activeColor;
		toolBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolBarTheme != 0) { 
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolBarTheme), activeColor);
		}
		
		ImageView player;
		/* Apply current theme to tint widget */
		player = (ImageView) findViewById(R.id.play);
		 if (player != null) {
			 player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	     }
		
		player = (ImageView) findViewById(R.id.pause);
		 if (player != null) {
			 player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	     }
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		
		player = (ImageView) findViewById(R.id.prev);
		 if (player != null) {
			 player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	     }
		
		player = (ImageView) findViewById(R.id.next);
		 if (player != null) {
			 player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	     }
		
		player = (ImageView) findViewById(R.id.indicator_shuffle);
		if (player != null) {
			player.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		player = (ImageView) findViewById(R.id.indicator_repeat);
		if (player != null) {
			player.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}
	
	/**
	 * Each run flips the current time label between visible and invisible; BlinkController starts
	 * and stops the runs.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility((blinkVisible? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position, then posts itself again after
	 * 1000 ms while the service is playing. The chain ends when playback stops or when onStop
	 * nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					String timeStr;
					int progress = audioService.getPosition();
					// A position of -1 is passed to the seek bar as is, while the label shows
					// 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeStr = TimeFormat.format(progress);
					} else {
						seekBar.setProgress(progress);
						timeStr = "0:00";
					}
					setCurrentTimeText(timeStr);
					// Schedule another run 1 second from now
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
