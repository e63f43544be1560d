/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, keeping the seek
 * bar, time labels, title and play/pause buttons in step with it. onCreate builds the playlist in
 * one of two ways: straight from resource arrays, or through the Audio598165_PlaylistManager
 * service, whose load, expand, save and error results come back as local broadcasts. onStart binds
 * the audio and cache services and registers four receivers, and onStop unregisters them. When the
 * audio service connects, the activity either adopts the service's matching playlist or hands its
 * own list over, then runs any pending auto play. A CacheSyncTask checks each track's offline
 * cache state against the files on storage. The track context menu puts the action in the group id
 * and the track index in the item id, and ringtone actions pass through write-settings and storage
 * permission requests first.
 */
package com.evnevio.cakmadae;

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
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the transport and indicator buttons, and as the adapter's
 * track-click and context-menu listener. refreshList passes this activity into the PlaylistAdapter
 * constructor for those roles.
 */
public class Audio598165 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener
{
	// Context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_BACKGROUND_PLAY = 11;
	
	// Context menu items
	private static final int ITEM_SET_RINGTONE = GROUP_SET_RINGTONE;
	/**
	 * The three sound-setting item ids equal their group ids. They also serve as permission
	 * request codes, so onRequestPermissionsResult can map a request code back to a ringtone type.
	 */
	private static final int ITEM_SET_NOTIFICATION_SOUND = GROUP_SET_NOTIFICATION_SOUND;
	private static final int ITEM_SET_ALARM_SOUND = GROUP_SET_ALARM_SOUND;
	/**
	 * ITEM_BG_DOWNLOAD, ITEM_BG_CANCEL_DOWNLOAD and ITEM_BG_DOWNLOADED are passed to
	 * ContextMenu.add as group ids, because the item id slot carries the track index.
	 */
	private static final int ITEM_BG_DOWNLOAD = 12;
	private static final int ITEM_BG_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_BG_PLAY = 14;  // Handled like ITEM_PLAY
	private static final int ITEM_PLAY = 15;
	private static final int ITEM_PAUSE = 16;
	private static final int ITEM_STOP = 17;
	private static final int ITEM_RESET = 18;
	private static final int ITEM_BG_DOWNLOADED = 19;
	private static final int ITEM_TRACK_INFO = GROUP_TRACK_INFO;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_METADATA_PROGRESS is shown while track details are fetched. Each completion path
	 * removes it and then shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_METADATA_PROGRESS = 3;

	// Checks the active theme
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	// Event name for analytics event type
	private static String getEventName() {
		// Lower-cases the fixed type name, so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean enabled = true;
	
	// Views
	private int toolbarColor;

	// Strings
	private String statusText;
    /**
     * Texts for the track info dialog. onPrepareDialog hides the section of any string that is
     * null or empty, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	AudioItem pendingTrackItem;  // Item whose track info is being fetched
	/**
	 * The metadata task that is running, kept so that cancelling the progress dialog or onDestroy
	 * can cancel it. Each completion path sets it back to null.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URI of the last stream whose info fetch returned null. isNewTrackInfoHtml skips fetching
	 * that URI again, and the value is saved under "LastBad7Html" so the skip survives recreation.
	 * Declared volatile so a write on one thread is visible on others.
	 */
	volatile String lastBadHtml;
	
	// Services
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheApi cacheListener;
	
	// Controller for blinking the current time
    private BlinkController titleBlinker;
    
    // UI views
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // Loop controls
	private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it plays. It sets the seek bar to getPosition(), or
     * passes -1, which the bar clamps to its minimum, and shows "0:00" when the position is
     * unknown. It reposts itself only while isPlaying() is true, so the loop ends by itself on
     * pause or stop, and also once onStop nulls seekBar. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
            	if (seekBar != null) {
	                int progress = audioService.getPosition();
	                if (progress != -1) {
	                	seekBar.setProgress(progress);
	                	setCurrentTimeText(TimeFormat.format(progress));
	                } else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressUpdater, 1000L);
	                }
            	}
            }
        }
    };

	// Caches
	private boolean cacheBound;
	/**
	 * At most one sync is meant to run: startCacheSync cancels the previous task before creating a
	 * new one, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	
	// View elements
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is saved in onSaveInstanceState, applied again after
	 * layout in onPrepareDialog, and reset to 0 by each fresh fetch.
	 */
	int trackInfoScrollY;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    
    // Permission request
	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode, records which context action and track are waiting on a
	 * permission. -1 in either means none, and the paths that finish or abandon a request reset
	 * both to -1.
	 */
	private int pendingPermissionTrack = -1;

	// Public fields
    int shareSourceId = -1;
    
    // Extras
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra. It and autoPlayPending are used up
     * by onServiceConnected or refreshList, whichever first has both a playlist and the service.
     */
    private boolean autoPlayPending;
    
    // Preferences
    private PlayerType playerType = PlayerType.STREAM;
    
    // Toast
    private Toast toast = null;
    
    // Toolbar
	private int toolbarTextColor = -536870913;
	/**
	 * Starting colors for the controls. applyToolbarColors replaces them with colors from the
	 * theme or from the toolbar swatch.
	 */
	private int indicatorColor = -536870913;

	// Service connection
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. Between them they stop onStart from binding twice while a bind is pending, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBinding = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service from the binder's serviceRef and marks the bind complete.
			// refreshPlaybackUi then shows its position, duration and title, or resets the
			// controls if the service holds a different list.
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service that is already paused on this playlist gets the same blinking time label
			// that the Paused broadcast starts.
			if (audioService != null && serviceHoldsThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// Reconciles the two lists. If the service holds a non-empty list that isSamePlaylist
			// matches, the activity adopts that object, so both refer to one list. If the service
			// list is null or empty, the activity's list is handed to the service. A non-empty
			// service list that does not match is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// The adapter is switched to the adopted object too, since refreshList may
						// have given it the activity's previous list.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Start a pending auto play
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps the old object until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Sets the cache file and requests the merge and delete of the per-screen file by
			// name. Only then does it start a CacheSyncTask, because the task does nothing while
			// audioCacheService is null.
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio598165_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheListener is cleared along with the bind flag, but audioCacheService itself is
			// kept.
			cacheBound = false;
			cacheListener = null;
		}
	};
	
	// Playlist
	private Playlist playlist;
	
	// Options menu
	private MenuItem refreshMenuItem;
	/**
	 * All four context-menu flags start true and nothing in this class changes them. They control
	 * both adding the entries and handling a selection of them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * startProgressPending records that a refresh spinner was requested before the options menu
	 * existed, and onCreateOptionsMenu applies it once refreshMenuItem is found. needRefreshAction
	 * decides whether the refresh item stays in the menu at all.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	// Flags
	private boolean titleBlinkVisible = false;
	private boolean configChanging;
	/**
	 * True while the info dialog is up. It is saved with the instance state, and the dialog's OK
	 * and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	// Save rotation
	private int lastRotation = -1;

	/**
	 * Creates the blinker. Each time the blinker runs its callback, the callback flips
	 * currentTimeView between VISIBLE and INVISIBLE, using titleBlinkVisible as the toggle. The
	 * callback does nothing until setCurrentTimeText has looked up and cached that view.
	 */
	public Audio598165()
	{
		// Initialize blinking of the current time
		titleBlinker = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (titleBlinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set Share button visibility
		if (shareMenuVisible) {
			// When sharing is visible, the share item is forced into the action bar with the share
			// icon. Otherwise it is removed from the inflated menu.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get Refresh button
		if (needRefreshAction) {
			// The item is kept so that showRefreshMenu and hideRefreshMenu can swap its action
			// view, and a spinner requested earlier is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshMenu();
			}
		} else {
			// Without a refresh action the reference is set to null, so later showRefreshMenu
			// calls only set startProgressPending.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Each time the menu is shown, this checks the submenu entry that matches the current
		// mode. Any mode other than SEQUENTIAL checks the "on" entry.
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Check repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS falls through to the "off"
				// entry.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case  ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
				}
				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Pass through
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio598165_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize receivers
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		// Set toolbar title
		setToolbarTitle(R.string.Audio598165_activity_title);

	    // Prepare music controls
		View root;
		// The controls layout is inflated into the stub. With NO_ID as the inflated id, the
		// inflated root keeps whatever id its own layout gives it. If inflation yields no view,
		// the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			root = musicControls.inflate();
	        if (root == null) {
	        	musicControls.setVisibility(View.GONE);
	        }
		}
		// Each button is looked up only if it has not been cached yet. updatePlayControls uses the
		// same lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
			playButton.setOnClickListener(this);
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
        }

		// Initialize transport control buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set up indicators
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Get views
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView must exist in audio_main, because several methods call
		// recyclerView.getAdapter() without a null check.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Set default value
		if (shareSourceId == -1) {
			// -1 means no share source has been set, so the app's name resource is used. The share
			// paths fall back to that name when a track gives no text.
			shareSourceId = AppInfo.getNameResId(this);
		}

		// Restore state
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
		// progress. It then decides which maximum age loadPlaylist is called with below.
		if (savedInstanceState != null) {
	        
	        // Restore optional dialogs
	        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = restoringTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Resume track info retrieval
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-progress item counts as restoring. The managed progress dialog is shown
			// again on recreation, and its onPrepareDialog restarts the fetch from
			// pendingTrackItem.
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

	        // Restore track info
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        
	        // Restore title
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	// Puts the saved status text back on the title label before the service
	        	// reconnects.
	        	setTrackTitleText(statusText);
	        }
	        
	        // Restore playback controls
	        startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    } else {
	    	restoringTrackInfo = false;
	    }
	    
	    // Check for intent extras
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// A non-negative AutoPlayTrack extra asks for that track to start once both the
	    	// playlist and the service are ready.
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
	    }
	    
	    autoPlayPending = false;
	    
	    // A load is started only when none is in progress. An expandable playlist is requested
	    // from the manager's saved JSON; otherwise the list is built straight from the four
	    // resource arrays.
	    if (!Audio598165_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio598165_track_types, R.array.Audio598165_track_files);

			// Decide whether to expand or load the playlist
			if (playlistExpandable) {

				// Playlist can be expanded from metadata
				needRefreshAction = true;

				// Load the playlist, accepting any age while track info is shown
				if (showingTrackInfo || restoringTrackInfo) {
					loadPlaylist(0L);
				} else {
					loadPlaylist(TimeUnit.DAYS.toMillis(1));
				}
			} else {

				// Just build the playlist
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist sets the same name, load mode, modes and playlistId, so both
				// routes produce lists with matching identity fields.
				playlistBuilder.name = "Audio" + "598165" + "/" + "playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio598165_track_files, R.array.Audio598165_track_titles, R.array.Audio598165_track_descriptions, R.array.Audio598165_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();

				// Refresh the list
				playlist = resourceBuilder.build();
				// refreshList installs or updates the adapter, scrolls to the saved position and
				// may start auto play.
				refreshList();
			}
	    } else {

			// Determine if file should be refreshed
			if (savedInstanceState == null) {
				// During a load that is already running, the flags are recomputed only on a fresh
				// start. After recreation, the restored flags are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio598165_track_types, R.array.Audio598165_track_files);
				needRefreshAction = playlistExpandable;
			}

			// File is currently being loaded, so ensure the proper icons are shown.
			if (Audio598165_PlaylistManager.isLoading(this)) {
				showRefreshMenu();
			}
		}
		
		// Volume controls to control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Initialize ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Save rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply default colors
		applyToolbarColors(-1);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evnevio.cakmadae.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the cache service; the start keeps it alive between binds
		Intent cacheIntent = new Intent("com.evnevio.cakmadae.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
	    
	    // Attach receivers
	    if (audioServiceReceiver == null) {
		    // Each receiver is registered only when its field is null. onStop unregisters it and
		    // sets the field back to null, so every start/stop pair registers each receiver once.
		    // All of them use LocalBroadcastManager, so they only receive broadcasts from inside
		    // the app process.
		    IntentFilter audioFilter = new IntentFilter("com.evnevio.cakmadae.broadcast.STATE_CHANGED");
		    audioFilter.addAction("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioFilter.addAction("com.evnevio.cakmadae.broadcast.POSITION_CHANGED");
		    audioFilter.addAction("com.evnevio.cakmadae.broadcast.TRACK_CHANGED");
		    audioFilter.addAction("com.evnevio.cakmadae.broadcast.ERROR");
		    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		    }
	    }
	    if (setRingtoneReceiver == null) {
		    IntentFilter ringtoneFilter = new IntentFilter("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.evnevio.cakmadae.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
		    	broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		    }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.evnevio.cakmadae.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Refresh play icon
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {

		// Pass through
		super.onRestart();

		// Only an expandable playlist reacts. An EXPANDED status expands again, SAVED reloads a
		// list at most one day old, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			// Reload or expand the playlist depending on the manager's status
			PlaylistStatus result = Audio598165_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        
        // Save pending track info item
        if (pendingTrackItem != null) {
        	// The item is written only when non-null. On restore, getParcelable then returns null,
        	// which onCreate treats as "no fetch in progress".
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

		// Save bad html
		outState.putString("LastBad7Html", lastBadHtml);

        // Save track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no TrackInfoScrollY key is written, and onCreate falls back to its default of
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);  // Scroll status
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save buffering state
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        // These keys must match the ones read in onCreate; a mismatch silently restores defaults.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save title state
        outState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Prepare custom dialog
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
        	// Runs every time the dialog is shown, so every section is rebuilt from the current
        	// trackInfo strings. A section with non-empty text is shown with its heading and
        	// divider; otherwise all three are set to GONE.
        	if (showingTrackInfo && trackInfoView != null) {
	        	
	        	// Title is always dynamic
	            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null) {
		            // Unlike the other sections, an empty or null title is not hidden. It falls
		            // back to the track_has_no_title string.
		            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	            }
	            
	            boolean result;
	            
	            // Artist
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            result = trackInfoArtist != null && trackInfoArtist.length() > 0;
        		if (result) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
	        			artistText.setVisibility(View.GONE);
        			}
        		}
	            
	            // Album
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	            result = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
        		if (result) {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.VISIBLE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.VISIBLE);
        			}
        			if (albumText != null) {
        				albumText.setText(trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.GONE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.GONE);
        			}
        			if (albumText != null) {
	        			albumText.setVisibility(View.GONE);
        			}
        		}
	            
	            // Year
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	            result = trackInfoYear != null && trackInfoYear.length() > 0;
        		if (result) {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.VISIBLE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.VISIBLE);
        			}
        			if (yearText != null) {
        				yearText.setText(trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.GONE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.GONE);
        			}
        			if (yearText != null) {
	        			yearText.setVisibility(View.GONE);
        			}
        		}
	            
	            // Shoutcast
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            result = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
        		if (result) {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastText != null) {
        				shoutcastText.setText(trackInfoShoutcast);
        				shoutcastText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.GONE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.GONE);
        			}
        			if (shoutcastText != null) {
	        			shoutcastText.setVisibility(View.GONE);
        			}
        		}
	            
	            // Description
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	            result = trackInfoDescription != null && trackInfoDescription.length() > 0;
        		if (result) {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
        			if (descriptionText != null) {
        				descriptionText.setText(trackInfoDescription);
        				descriptionText.setVisibility(View.VISIBLE);

        				// Restore the scroll position once laid out
        				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);	
        				if (scrollView != null) {
        					// Posting waits until the new text is laid out, because
        					// ScrollView.scrollTo clamps to the current content size. The offset
        					// is restored only when a description is shown.
        					scrollView.post(new Runnable() {
        						@Override
        						public void run() {
        							scrollView.scrollTo(0, trackInfoScrollY);
        						}
        					});
        				}
        			}
        		} else {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.GONE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.GONE);
        			}
        			if (descriptionText != null) {
	        			descriptionText.setVisibility(View.GONE);
        			}
        		}
        	}
		} break;
		// Starts one of three fetches for pendingTrackItem. Streams use MetadataFetchTask, unless the
		// URI equals lastBadHtml, in which case the empty info is shown at once. Assets are
		// read through the asset manager. Everything else uses StreamMetadataTask. Each path
		// records its task in trackInfoTask so that cancelling the progress dialog can stop it.
		case DIALOG_METADATA_PROGRESS: {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A null URI also fails isNewTrackInfoHtml, so it takes the empty-info path
				// instead of a fetch.
				if (item.type.isLiveStream()) {  // Is stream?
	            	if (isNewTrackInfoHtml(item.uri)) {
		        		pendingTrackItem = item;
			   			StreamInfoListener listener = new StreamInfoListener() {
			       			@Override
			       			public void onStreamInfoLoaded(StreamInfo info) {
			       				// A null result records the URI, so the next request for that
			       				// stream skips the network. showStreamInfo still runs and shows
			       				// the item title without server details.
			       				if (info == null) lastBadHtml = item.uri;
			       				showStreamInfo(item, info);
			       			}
			       		};

			        	// Fetch now
			        	MetadataFetchTask streamInfoTask = new MetadataFetchTask(listener);
			        	trackInfoTask = streamInfoTask;
			        	streamInfoTask.execute(new String[]{item.uri});
			        	return;
	            	}
	            	showStreamInfo(item, StreamInfo.empty());
	            	return;
				}

        		pendingTrackItem = item;
	   			MetadataListener listener = new MetadataListener() {
					@Override
					public void onMetadataLoaded(final String title, final String artist, final String album, final String year)
					{
	            		// The task and item are cleared first, so a later cancel of the progress
	            		// dialog finds no task and does nothing.
	            		trackInfoTask = null;
	            		pendingTrackItem = null;
						if (handler != null) {
		   					handler.post(new Runnable() {
		   						@Override
		   						public void run() {
		   							removeDialog(DIALOG_METADATA_PROGRESS);

				   					// Assemble track info
				   					trackInfoTitle = title != null ? title : item.title;
				   					trackInfoArtist = artist != null ? artist : "";
				   					trackInfoAlbum = album != null ? album : "";
				   					trackInfoYear = year != null ? year : "";
	                                trackInfoShoutcast = "";
	                                trackInfoDescription = item.description;

				   					// Reset scroll position from last display
				   					trackInfoScrollY = 0;

				   					// Show track info text
				   					showingTrackInfo = true;
				            		showDialog(DIALOG_TRACK_INFO);
		   						}
		   					});
						}
					}
				};

	        	// If file based, look in assets
	        	if (item.isAsset()) {
		        	AssetMetadataTask task = new AssetMetadataTask(listener);
	            	trackInfoTask = task;
		        	try {
			        	String file = item.uri;
	        			String folder = playlist != null ? playlist.folder : null;
			        	// Joins the playlist folder and the item URI. For example, folder "music"
			        	// and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the URI
			        	// alone.
			        	String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
			        	// openFd throws an IOException, such as FileNotFoundException, when the
			        	// asset cannot be opened as a file descriptor. The catch below then shows
			        	// only what the playlist item itself holds.
			        	task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
			        	return;
		        	} catch (IOException e) {
		        		e.printStackTrace();
						
		        		// Release reference
	        			trackInfoTask = null;
	        			pendingTrackItem = null;
	        			
	                	// Show what is known about the track
	    				if (handler != null) {
	    					handler.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							removeDialog(DIALOG_METADATA_PROGRESS);
		    	        			trackInfoTitle = item.title;
		    	        			trackInfoArtist = "";
		    	        			trackInfoAlbum = "";
		    	        			trackInfoYear = "";
	    	        				trackInfoShoutcast = "";
	    	        				trackInfoDescription = item.description;
	    	            			trackInfoScrollY = 0;
	    	                        showingTrackInfo = true;
	                            	showDialog(DIALOG_TRACK_INFO);
	    						}
	    					});
	    				}
	    				return;
		        	}
	        	}
		        	
	        	// Get remote file details
	        	StreamMetadataTask streamTask = new StreamMetadataTask(listener);
	        	trackInfoTask = streamTask;
	        	streamTask.execute(new String[]{item.uri});
	        	return;
			}
			// The progress dialog was shown with nothing pending, so it is dismissed with a toast.
			if (handler != null) {
	   			handler.post(new Runnable() {
	   				@Override
	   				public void run() {
		   				// No pending item
		   				removeDialog(DIALOG_METADATA_PROGRESS);
		   				Toast.makeText(Audio598165.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	   				}
	   			});
			}
		} break;
		default: break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Prepare custom dialog
		Dialog result;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
			        		// Closing the dialog with OK or by cancelling clears the flag, so the
			        		// dialog is no longer saved as showing.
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
		} break;
		case DIALOG_METADATA_PROGRESS: {
        	ProgressDialog dialog = new ProgressDialog(this);
        	result = dialog;
	        dialog.setMessage(getString(R.string.getting_track_info));
	        dialog.setIndeterminate(true);
	        // Cancelling, for example with the back key, stops the running fetch with interruption
	        // and drops the pending item. The dialog is removed only when a task was running.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
		        	if (trackInfoTask != null) {
			        	trackInfoTask.cancel(true);
		        		trackInfoTask = null;
		        		pendingTrackItem = null;
		        		removeDialog(DIALOG_METADATA_PROGRESS);
		        	}
	            }
	        });
		} break;
		default: {
			result = super.onCreateDialog(id);
		} break;
		}
		return result;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public void onPause()
	{
		// On every pause this saves the scroll position and playback state to the activity
		// preferences. It also clears configChanging, which onRetainCustomNonConfigurationInstance
		// sets.
		super.onPause();
		
		// Save list index
		saveListPosition();
		
		// Set flag
		configChanging = false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Save playlist
		if (playlistExpandable) {
			// Skips the save when the manager is already saving. savePlaylist hands the list over
			// through setCurrentPlaylist.
			if (!Audio598165_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Cancel cache task
		if (cacheTask != null) {
			// Cancels with interruption. doInBackground checks isCancelled between tracks.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind service
		if (serviceBound || serviceBinding) {
			// The audio connection is unbound only when bound or binding, matching the guard in
			// onStart.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service reference is kept, as a cancelled sync task may still read it
		unbindService(cacheServiceConnection);
		cacheBound = false;
	    
	    // Detach receivers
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
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
	    
	    // Release references
	    titleView = null;
	    seekBar = null;
		
		// Removes any spinner and clears startProgressPending.
		hideRefreshMenu();
	}

	private void hideRefreshMenu() {
		// A null action view brings back the plain refresh icon.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}

		// Invalidate state
		startProgressPending = false;
	}

	private void showRefreshMenu() {
		boolean result;
		// result ends false when the spinner can be set now, and true when the menu item is not
		// known yet.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			result = false;
		} else {
			result = true;
		}

		// Remember to show progress once the menu item exists
		startProgressPending = result;
	}
	
	@Override
	public void onDestroy()
	{
		// Release references
		if (trackInfoTask != null) {
			// A fetch that is still running is cancelled, and both the task and the pending item
			// are released. The service reference is dropped here, while the bind was already
			// undone in onStop.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		// Release service reference
		audioService = null;
		
		// Pass through
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Initialize ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore state
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed, the saved action moves on to the storage permission step;
		// otherwise it is dropped.
		case 50:
			// Check permission
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionCode, pendingPermissionTrack);
				}
			} else {

				// Clear pending permissions
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		// Request codes are the ITEM_SET ids passed by requestStoragePermission. A grant sets the
		// matching sound type for the remembered track; a denial or an empty result does nothing.
		case ITEM_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case ITEM_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ITEM_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Both pending values are cleared after any result, including codes passed to super.
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Set flag
		configChanging = true;

		// Pass through
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onToolbarSwatchReady(int horizontalColor, int textColor)
	{
		// -1 means there is no toolbar color, so only the text colors are applied. In
		// applyToolbarColors, a textColor of -1 picks the theme's toolbar text color.
		if (horizontalColor != -1) {
			toolbarColor = horizontalColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	// OnClickListener

	@Override
	public void onClick(View v) {
		if (v != null) {
			
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the activity's playlist to the service and asks it to start at the
				// list's current index, or at 0 without a list. The request goes through
				// startService with the service's own play action.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					// Log this event to analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service is on this playlist, prev and next are sent to it. Otherwise
				// only the local list's current index moves and the rows are redrawn, without
				// starting playback.
				if (serviceHoldsThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio598165.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (serviceHoldsThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio598165.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				
				// Toggle shuffle mode
				Playlist.ShuffleMode mode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE. Any mode that is not SEQUENTIAL goes to
				// SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id ==  R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (mode) {
				
				// Change repeat mode
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.share: {

	        StringBuilder builder = new StringBuilder();
	        // With a prepared service, the text is the listening_to string around the now-playing
	        // text, followed by a space and the current item's URI when it can be shared. The
	        // no_track text is excluded. Without a prepared service, the list's current track is
	        // described instead.
	        if (audioService != null && audioService.isPrepared()) {
	            
	            // Show description for service track
	            String title = audioService.getNowPlayingText();
	            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	            	builder.append(getString(R.string.listening_to, title));
	            }
	            AudioItem currentItem = audioService.getCurrentItem();
	            if (currentItem != null && currentItem.hasShareableUri()) {
	            	if (builder.length() > 0) {
	            		builder.append(" ");
	            	}
	            	builder.append(currentItem.uri);
	            }
	        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            
	            // Find the current track
	            builder.append(describeTrack(playlist.getCurrentItem()));
	        }
	        
	        // If no track selected, suggest the source.
	        if (builder.length() == 0) {
            	builder.append(getString(R.string.listening_to, AppInfo.getName(this, shareSourceId)));
	        }
			
	        // Build intent and launch
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
			startActivity(intent);
			result = true;
		} break;
		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
		} break;
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The shuffle submenu entries return false, so super.onOptionsItemSelected also
			// receives them.
			result = false;
		} break;
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
		} break;
		// The repeat entries return true only when a playlist exists; otherwise super receives
		// them.
		case R.id.repeat_mode_off: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(mode, null);
				result = true;
			}
		} break;
		case R.id.repeat_mode_single: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(mode, null);
				result = true;
			}
		} break;
		case R.id.repeat_mode_all: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(mode, null);
				result = true;
			}
		} break;
		case R.id.goto_current_track: {
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} break;
		// Refresh saves the list position and expands the playlist again from the resource arrays.
		// The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		case R.id.refresh: {
			
			// Save list position
			saveListPosition();
			
			// Expand the playlist again
			expandPlaylist();

			// Log this event to analytics
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} break;
		default: {
			result = false;
		} break;
		}
		// Items that are unhandled or return false fall through to the base activity.
		return result || super.onOptionsItemSelected(item);
	}

	
	// Cache state synchronization
	
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. The task reads the activity's playlist, both
		 * services and cachedFileExists from its background thread.
		 */
		Audio598165 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean result = false;
			// Until both the playlist and the cache service exist, nothing changes and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage and network state are read once per run, not once per track.
				boolean storageAvailable = NetworkState.isCacheAvailable();
				boolean downloadAllowed = NetworkState.isConnected();

				// Check current track
	            if (activity.audioService != null) {
	            	// With the service on this list, its current item is the reference for
	            	// currentTrack; otherwise the comparison uses AudioItem.empty().
	            	boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	            	AudioItem currentTrkItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	            	int size = activity.playlist.size();
	            	result = false;
	            	// The loop stops early when the task is cancelled. result becomes true
	            	// whenever a cache entry is changed, which makes onPostExecute redraw the
	            	// rows.
	            	for (int index = 0; index < size && !isCancelled(); index++) {
		            	AudioItem aItem = activity.playlist.getItem(index);
		            	if (aItem != null) {
			            	String uri = aItem.uri;
			            	boolean currentTrack = aItem.isSameAs(currentTrkItem);
			            	if (activity.audioCacheService.isInCache(uri)) {
				            	CacheItem item = activity.audioCacheService.getCacheItem(uri);
			            		// A cached item is kept only if storage is mounted and its file
			            		// still exists. Otherwise the flag is dropped.
			            		if (item.cached) {  // Stored offline
			                    	if (!(storageAvailable && activity.cachedFileExists(item.fileName))) {
			                    		activity.audioCacheService.setItemFlag(uri, false);
			                    		result = true;
			                    	}
			            		} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
			                    	if (storageAvailable && activity.cachedFileExists(item.fileName)) {
			                    		activity.audioCacheService.setItemFlag(uri, true);
			                    	} else {
			                    		activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
			                    	}
			                		result = true;
			            		}

			            		// Restart the download
			            		CacheItem.CacheState state = item.state;
			                    // QUEUED downloads are restarted only when NetworkState allows
			                    // downloading, and only for downloadable tracks that are not
			                    // streams.
			                    if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
			        				if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
			                    		activity.audioCacheService.download(aItem.uri);
			                    	}
			                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentTrack)) {
		                    		activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									result = true;
			                    }
			            	}
			            	// The current track's state is copied from the service even if the
			            	// track has no cache entry: STREAMING or PLAYING while it plays,
			            	// PAUSED when paused. Any other service state skips the entry through
			            	// continue.
			            	if (currentPlaylist && currentTrack) {
			            		CacheItem.CacheState newState;
		                        if (activity.audioService.isPlaying()) {
		                            if (activity.audioService.isStreaming()) {
		                            	newState = CacheItem.CacheState.STREAMING;
		                            } else {
		                            	newState = CacheItem.CacheState.PLAYING;
		                            }
		                        } else {
		                        	if (!activity.audioService.isPaused()) {
		                        		continue;
		                        	}
		                        	newState = CacheItem.CacheState.PAUSED;
		                        }
		                        activity.audioCacheService.setItemState(uri, newState);
		            			result = true;
			            	}
		            	}
	            	}
	            } else {
	            	// Without a service, only the cached flag and the DOWNLOADED state are
	            	// reconciled. Queued downloads are not restarted and play states are left as
	            	// they are.
	            	int size = activity.playlist.size();
	            	result = false;
	            	for (int index = 0; index < size && !isCancelled(); index++) {
		            	AudioItem aItem = activity.playlist.getItem(index);
		            	if (aItem != null) {
			            	String uri = aItem.uri;
			            	if (activity.audioCacheService.isInCache(uri)) {
				            	CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
			            		if (cacheItem.cached) {  // Stored offline
			                    	if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
			                    		continue;
			                    	}
		                    		activity.audioCacheService.setItemFlag(uri, false);
			            		} else {
			            			// Entries that are neither cached nor DOWNLOADED are skipped
			            			// and do not count as changes.
			            			if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
			                    		continue;
			                		}
			                    	if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
			                    		activity.audioCacheService.setItemFlag(uri, true);
			                    	} else {
			                    		activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
			                    	}
			            		}
		                		result = true;
			            	}
			            }
	            	}
	            }
			}
			
			// Return final result
			return result;
		}
		
		@Override
		protected final void onPostExecute(Object taskResult) {
			Boolean result = (Boolean) taskResult;
			// If the task was cancelled or a run made no change, the rows are left as they are.
			if (!isCancelled() && result && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
  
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
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only react to the service playing this playlist
			if (!serviceHoldsThisPlaylist()) {
				return;
			}
			if ("com.evnevio.cakmadae.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.evnevio.cakmadae.extra.STATE");
				intent.getIntExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact PlaybackState constant name in the STATE extra; a
				// missing or unknown name throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
				switch (playbackState) {
				// Preparing shows the service's now-playing text and the pause button, stops the
				// blink and resets the progress to 0:00.
				case  Preparing: {
					
					// Get title for loading
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					// Update controls
					updatePlayControls(true);
					
					// Stop blinking
					stopTitleBlink();
					
					// Reset seekbar
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				} break;
				// Stopped resets the progress, shows the play button and stops the blink. It
				// blanks the title unless the title is null or already the no_track text.
				case  Stopped: {
					
					// Reset seekbar and time views
					resetProgressViews();
					
					// Show play button
					updatePlayControls(false);
					
					// Stop blinking
					stopTitleBlink();
					
					// Clear title
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Status is already cleared.
					} else {
						setTrackTitleText("");
					}
				} break;
				// Playing redraws the whole control area, which also restarts progressUpdater.
				case  Playing: {
					
					// Redraw ui
					refreshPlaybackUi();
					updatePlayControls(true);
					
					// Stop blinking
					stopTitleBlink();
				} break;
				case  Paused: {
					
					// Show play button
					updatePlayControls(false);
					
					// Restart blinking
					startTitleBlink();
				} break;
				default: {
				} break;
				}
				
				// Update all play icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
				return;
			}
			if ("com.evnevio.cakmadae.broadcast.POSITION_CHANGED".equals(action)) {
				
				// Update seek position
				if (seekBar != null) {
					// The SEEK_POSITION extra defaults to 0 when absent.
					int seekPosition = intent.getIntExtra("com.evnevio.cakmadae.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				return;
			}
			if ("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.evnevio.cakmadae.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A non-empty text is replaced by ""
				// while the service is stopped and the label holds something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
				return;
			}
			// This condition is true only for ERROR, so TRACK_CHANGED and any other action are
			// ignored. An error that carries a message replaces the title.
			if (!"com.evnevio.cakmadae.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evnevio.cakmadae.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded index is synced with the list; any other change only redraws the rows. The
			// sync itself changes states, so STATUS_CHANGE must not restart it.
			if ("com.evnevio.cakmadae.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Notify of status
        	String action = intent.getAction();
        	// replaceList is computed before playlist changes. It is true when the service has no
        	// list or one matching the old activity list, and only then is the service switched to
        	// the new list.
        	if ("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		
				// Check flags
				boolean replaceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Get playlist modes from fields
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are also captured before the swap, since getShuffleMode and
				// getRepeatMode may fall back to the current list.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get merged list
				Playlist newPlaylist = Audio598165_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// Restore playback modes
					playlist = newPlaylist;
					// The loaded list takes the modes from the preference-first lookup instead of
					// the ones stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// assignMergedPlaylist may move the merged list's current index to the track
					// the service is on, and passes the list to the service.
					assignMergedPlaylist(playlist);

					// Refresh the list
					refreshList();

					// Set indicator icons
					updateIndicators();

					// Save the file
					savePlaylist();

					// Update service
					if (replaceList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Redraw playback controls
					refreshPlaybackUi();

					// Start blinking again (in case playlist was rebuilt)
					if (audioService != null && serviceHoldsThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			// A failed load falls back to expanding the playlist from the resource arrays.
			if ("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand the list
        		expandPlaylist();
        		return;
			}
			// Handled like a load, except that no save is requested here, because expandPlaylist
			// already asks for a save after expanding. The spinner is hidden even when no list is
			// returned.
			if ("com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Check flags
				boolean replaceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get playlist modes from fields
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get merged list
				Playlist newPlaylist = Audio598165_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// Copy non-volatile fields from current list
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignMergedPlaylist(playlist);

					// Refresh list
					refreshList();
					updateIndicators();

					// Update service
					if (replaceList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hide refresh menu
				hideRefreshMenu();
				return;
			}
			// Only ERROR reaches this branch, because no action equals both PLAYLIST_SAVED and
			// ERROR. valueOf needs the exact enum constant name, and any other
			// string throws.
			if (!"com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evnevio.cakmadae.Audio598165.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result) {
					// Only ERROR_EXPANDING hides the spinner; other statuses leave it alone.
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default: break;
					}
				}
        	}
        }
    }

	// Ringtone methods

	private void setTrackAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: mounted storage, a playlist, a valid index with an item, not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast. On success,
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {

				// Get track
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				// Confirm track
				if (item != null) {
					
					// Live streams can't be used
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need telephony; notification and alarm sounds can be set
					// without it.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	
	// Private methods
	
	private String describeTrack(AudioItem audioItem) {
		// Builds, for example, title "Song" with album "A", artist "B" and year "Y" into "Song (A,
		// B, Y)", and title "Song" with only artist "B" into "Song (B)". A space and the URI
		// follow when hasShareableUri holds. Without a title, only the raw URI is used. The text
		// is wrapped in listening_to, and an empty result returns "" so callers can use the app
		// name instead.
		StringBuilder builder = new StringBuilder("");
		if (audioItem != null) {
            String title = audioItem.title;
	        if (title != null && title.length() > 0) {
	            
            	builder.append(title);
            	
            	// Look for album / artist / year
            	String album = audioItem.album;
            	String artist = audioItem.artist;
            	String year = audioItem.year;
            	boolean albumSet = album != null && album.length() > 0;
            	boolean artistSet = artist != null && artist.length() > 0;
            	boolean yearSet = year != null && year.length() > 0;
            	if (albumSet || artistSet || yearSet) {

	            	// Append description
            		builder.append(" (");
            		if (albumSet) {
                		builder.append(album);
                    	if (artistSet) {
                    		builder.append(", ").append(artist);
                    	}
                    	if (yearSet) {
                    		builder.append(", ").append(year);
                    	}
                	} else if (artistSet) {
                    	builder.append(artist);
                    	if (yearSet) {
                    		builder.append(", ").append(year);
                    	}
                	} else if (yearSet) {
                		builder.append(year);
                	}
            		builder.append(")");
                }
	            
	            // Append url
				if (audioItem.hasShareableUri()) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(audioItem.uri);
				}
	        } else {
	            
	            // Show raw url
	        	String url = audioItem.uri;
	            if (url != null && url.length() > 0) {
	            	builder.append(audioItem.uri);
	            }
	        }
		}
		
		// Assemble description
        String description = builder.toString();
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
	
	private void refreshList()
	{
		// Does nothing until onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}

		// Rebuild adapter
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598165);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore list index
		restoreListPosition();
		
		// Start a pending auto play
		if (playlist != null && audioService != null) {
			// An intent track plays only if the service is stopped, or paused on another list,
			// since && binds before ||. autoPlayTrack is used up in either case.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
	        		playTrackAt(autoPlayTrack);
				}
	            autoPlayTrack = -1;
			} else {
				// With no pending start this returns early and leaves autoPlayPending untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private void playTrackAt(int index)
	{
		// Select item
		if (playlist != null) {
			// The index is set on the list even if the adapter has no item there. The service is
			// asked to play only when the adapter returns an item and the service exists.
			playlist.setCurrentIndex(index);
		}
		
		// Play indexed item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			titleView = null;  // Force title text refresh
			// If the connection has dropped, this binds again with the play intent, and
			// onServiceConnected redraws when it arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	void showStreamInfo(final AudioItem item, final StreamInfo info)
	{
		// Releases the task and item at once, then posts the dialog swap to handler. handler was
		// created on the thread that built the activity, so the swap runs there.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA_PROGRESS);
					assembleStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	void assembleStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// Compares by reference against StreamInfo.empty(); a null info or that object takes the
		// plain path.
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the item title, a blank line, then the
			// song. For example, "Radio" and "Track" give "Radio", two line separators, then
			// "Track".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
			// One line each: online when serverStatus is non-zero, otherwise offline; current and
			// unique listeners; peak; max; and bitrate. Artist, album and year are cleared below,
			// so only the title, this text and the description show.
			shoutcast = new StringBuilder()
					.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void assignMergedPlaylist(Playlist merged)
	{
		// Does nothing without a service or a merged list.
		if (audioService != null && merged != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service list is not equal to playlist, the merged list is handed over
				// only if isSamePlaylist matches it. Its current index is then set to the
				// service's current item: the service list's own index if that item still matches,
				// otherwise a search of the merged list by item and then by URI.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(merged)) {
						return;
					}

					// Find the playing track in the merged list
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = merged.indexOf(current);
							if (index == -1) {
								index = merged.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (merged.isValidIndex(index)) {
						merged.setCurrentIndex(index);
					}
				}
				merged.playbackState = audioService.getState();
			}
			// Reached when the service list is null, equal to playlist, or matched above. The
			// merged list also took the service's playback state.
			audioService.setPlaylist(merged);
			audioService.startPosition = 0;
		}
	}

	private void startCacheSync() {
		// An AsyncTask can execute only once, so each call creates a new task after cancelling the
		// old one.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private boolean cachedFileExists(String file)
	{
		// A null or empty name, or a missing cache service, counts as absent. Otherwise the
		// service maps the name to a path, which is checked on disk.
		return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getCachedFilePath(file)).exists();
	}

	// Progress actions
	
	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily and cached; the blinker and stopTitleBlink use this cached
		// reference.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void applyToolbarColors(int textColor) {

		// Set text color, -1 uses the app theme
		if (textColor == -1) {
			// A toolbar_theme attribute id of 0 means no toolbar theme is set, and the current
			// text color is kept.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarTextColor = textColor;
		}
		
		// Set indicator color
		indicatorColor = toolbarTextColor;
		// Indicators get the themed secondary color, or the text color when there is no toolbar
		// theme. Inactive shuffle and repeat icons use this color; active ones use the text color.
		int itemTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (itemTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, itemTheme), toolbarTextColor);
		}

		// Set music control colors
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		// Title and current time
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(toolbarTextColor);
		}

		// Transport controls
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Reset indicator colors
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(toolbarTextColor);
		}		
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		
		// Choose source for shuffle mode
		Playlist.ShuffleMode mode = readShufflePref();
		// The stored preference takes precedence. The playlist, the service and SEQUENTIAL are
		// consulted only when no preferences object is available.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		// Return result
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

		// Set fields
		if (playlist != null) {
			// Switching to SHUFFLE reshuffles the activity list. The service list is reshuffled
			// only when there is no activity list or sharesOrderWith reports false.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.sharesOrderWith(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Write preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which
				// readShufflePref reads. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Display result
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		// Reflect shuffle state
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			// Tapping shuffle swaps only the tint: indicatorColor for SEQUENTIAL and
			// toolbarTextColor for SHUFFLE. The shuffle case keeps whichever drawable is already
			// set.
			switch (mode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = toolbarTextColor;
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		
		// Choose source for repeat mode
		Playlist.RepeatMode mode = readRepeatPref();
		// As with shuffle, the REPEAT_MODE preference decides unless no preferences object exists.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		// Return result
		return mode;
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// Unlike shuffle, the service is told through setRepeatMode instead of by editing its
		// list.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Write preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show user notification toast
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		// Reflect repeat state
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// OFF shows the plain icon tinted indicatorColor. ONE_TRACK shows the repeat-one icon
			// and ALL_TRACKS the plain icon, both tinted toolbarTextColor.
			switch (mode) {
			case  OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = toolbarTextColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = toolbarTextColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void restoreListPosition()
	{
		// Restore position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the saved first visible row, or 0 when none was saved, using the
			// activity-private preferences that saveListPosition writes.
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
			// as for an empty list or a row taller than the screen; 0 is stored then. The state
			// name and current index are saved in the same commit.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			pos = pos == -1 ? 0 : pos;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
					
					// Store playlist state
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Start service
		Intent intent = new Intent("com.evnevio.cakmadae.Audio598165.PlaylistManager.action.LOAD", null, this, Audio598165_PlaylistManager.class);
		// maxAgeMillis reaches the manager as MAX_AGE_MILLISECS. Callers pass one day (86,400,000
		// ms), or 0 while the info dialog is being restored. Results are handled in
		// PlaylistManagerReceiver.
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio" + "598165" + "_playlist.json");
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evnevio.cakmadae.Audio598165.PlaylistManager.action.SAVE", null, this, Audio598165_PlaylistManager.class);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio" + "598165" + "_playlist.json");
		// The list goes to the manager through static setCurrentPlaylist instead of the intent,
		// and is set before startService.
		Audio598165_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		// Start the expander service
		Intent intent = new Intent("com.evnevio.cakmadae.Audio598165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598165_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio" + "598165" + "/" + "playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// The list built here carries only identity fields and modes. The track arrays go by
		// resource id, together with the same JSON file name that loadPlaylist reads.
		Audio598165_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598165_track_files);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598165_track_titles);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598165_track_descriptions);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598165_track_types);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio" + "598165" + "_playlist.json");
		// With SAVE_AFTER_EXPANDING true, the PLAYLIST_EXPANDED handler does not request its own
		// save.
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show progress indicator
		showRefreshMenu();
	}


	// Metadata actions

	private boolean isNewTrackInfoHtml(String html) {
		// A null URI counts as not new. For example, with lastBadHtml "u1", "u2" is new and "u1"
		// is not.
		return html != null && !html.equals(lastBadHtml);
	}

	
	// Toast management
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is reused and its text replaced, so quick mode changes update the shown
			// message instead of stacking several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	// Audio info label
	
	private void setTrackTitleText(String status)
	{
		// Save state
		statusText = status;
		
		// Set text
		if (titleView == null) {
			// statusText is stored even when the view is missing, so onSaveInstanceState still
			// saves it.
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}
	
	
	// User preference
	
	private SharedPreferences getPrefs()
	{
		// Mode 0 is MODE_PRIVATE. Unlike getPreferences, which holds the list position, this named
		// file is shared by any code that opens the same name.
		return getSharedPreferences("com.evnevio.cakmadae.AudioActivity", 0);
	}

	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		// Defaults to OFF when unset. valueOf throws on a stored name that is not a RepeatMode
		// constant.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	
	// List interaction methods
	
	private boolean serviceHoldsThisPlaylist()
	{
		// The check that decides whether service state drives this screen. It is false whenever
		// the service or the list is null.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void updatePlayControls(boolean playing)
	{
		// Pause shows only when playing is requested and the service plays this list; otherwise
		// play shows. When both buttons exist, exactly one is visible after each call.
		boolean result = playing && serviceHoldsThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (result) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (result) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetProgressViews() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void refreshPlaybackUi() {
		
		// Get views
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up again on every call, replacing a reference that onStop set to null.
        // Nothing happens if the layout has no seek bar.
        if (seekBar != null) {
            
            // With no service, or a service on another list, the controls go idle: the seek bar is
            // disabled, times read 0:00, the title shows no_track, the play button shows and the
            // blink stops.
            if (audioService == null || !serviceHoldsThisPlaylist()) {
				// Reset the progress
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
            }
            
        	seekBar.setEnabled(true);
            
            // Get current progress
            if (audioService.isPrepared()) {
	            // The bar's max is the duration, so progress uses the same units as getPosition
	            // and seekTo.
	            seekBar.setMax(audioService.getDuration());
				
				// Restore title
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
	            
	            int progress = audioService.getPosition();
	            if (progress != -1) {
		        	seekBar.setProgress(progress);
		        	setCurrentTimeText(TimeFormat.format(progress));
	            } else {
	            	seekBar.setProgress(0);
	            	setCurrentTimeText("0:00");
	            }
                
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

	            if (audioService.isPlaying()) {
	                
	                // Resume update cycle
			        seekBar.postDelayed(progressUpdater, 1000L);
	            }
            } else {
            	seekBar.setProgress(0);
            }

            // The listener is attached again on every refresh. Only user drags seek, and only
            // while the service plays this list, but the time label follows any drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {

						// Seek the audio
						if (serviceHoldsThisPlaylist()) {
							audioService.seekTo(progress);
						}

						// Update the current time
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
			});

			// Set play indicator
			updatePlayControls(audioService.isPlaying());
        }
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		// Stopping needs the cached time view, which is made visible again in case a blink left it
		// hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	// Ringtone methods
	
	private boolean canWriteSettings() {
		// Before API 23 no runtime grant is needed to write system settings, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager is treated as having telephony; otherwise PHONE_TYPE_NONE means
		// there is no phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	// Permission checking
	
	private static boolean isExternalStorageMounted()
	{
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void requestStoragePermission(int itemId, int trackIndex)
	{
		// Cache values
		pendingPermissionCode = itemId;
		// Stored so that the dialog and permission callbacks can resume the same action for the
		// same track.
		pendingPermissionTrack = trackIndex;
		
		// Check for permission
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

        	// When the system suggests a rationale, a confirm dialog explains first. OK requests
        	// the permission with the saved action as request code; Cancel or dismissing forgets
        	// the action.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        		// Show explanation
    			String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, int id) {
    			        switch (id) {
    			        case DialogInterface.BUTTON_NEGATIVE: {
    		        		pendingPermissionCode = -1;
    		        		pendingPermissionTrack = -1;
						} break;
    			        case DialogInterface.BUTTON_POSITIVE:
    						ActivityCompat.requestPermissions(Audio598165.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
	        				break;
    			        default: {
    		        		pendingPermissionCode = -1;
    		        		pendingPermissionTrack = -1;
						} break;
    			        }
    			    }
    			};
    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
		        		pendingPermissionCode = -1;
		        		pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(message, buttonListener, cancelListener);
				return;
            }

        	// Make the request
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemId);
			return;
        }
    		
		// Permission is granted
		switch (itemId) {
		case ITEM_SET_RINGTONE: {
			setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
		} break;
		case ITEM_SET_NOTIFICATION_SOUND: {
			setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		} break;
		case ITEM_SET_ALARM_SOUND: {
			setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
		} break;
		default:
			break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult continues with the storage step if writing was then allowed.
	 */
	private void requestWriteSettingsPermission(int itemId, int trackIndex) {
		
		// Cache values
		pendingPermissionCode = itemId;
		pendingPermissionTrack = trackIndex;
		
		// Show explanation
		String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
		    	switch (id) {
	            case DialogInterface.BUTTON_NEGATIVE: {
	        		pendingPermissionCode = -1;
	        		pendingPermissionTrack = -1;
	            } break;
	        	case DialogInterface.BUTTON_POSITIVE: {
				    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    intent.setData(Uri.parse("package:com.evnevio.cakmadae"));
					startActivityForResult(intent, 50);
		        } break;
	            default: {
	        		pendingPermissionCode = -1;
	        		pendingPermissionTrack = -1;
	            } break;
	            }
		    }
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
        		pendingPermissionCode = -1;
        		pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(message, buttonListener, cancelListener);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this)
	    		.setMessage(message)
	    		.setPositiveButton(android.R.string.ok, listener)
	    		.setNegativeButton(android.R.string.cancel, listener)
	    		.setOnCancelListener(cancelListener)
		       	.create()
		       	.show();
	}
	
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	
	
	// Track interaction
	
	@Override
	public final void onTrackClick(int position) {

		// Don't attempt to play a filler view.
		if (position < 0) {
			return;
		}

		// Play the track
		playTrackAt(position);

		// Log this event to analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

		// Nothing is added for an invalid index. Every entry uses the action as group id and
		// trackIndex as item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; otherwise the header falls back
				// to a generic title.
				menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setTrackAsRingtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Offline play: delete a cached track, cancel a running download, or download one
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without a bound cache service, the state is taken from CacheItem.empty(). A
				// cached track offers delete, a queued or downloading one offers cancel, and any
				// other offers both download-and-play and download.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				if (cacheItem.cached) {
					menu.add(ITEM_BG_DOWNLOADED, trackIndex, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(ITEM_BG_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(GROUP_BACKGROUND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(ITEM_BG_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Item ids carry the track index, so -1 is left to the base activity and the switch is on
		// the group id. For example, choosing set-ringtone on track 3 arrives as group 1, item 3.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
		case ITEM_TRACK_INFO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					pendingTrackItem = trackItem;  // Save during load
					// showDialog calls onPrepareDialog, which starts the fetch for
					// pendingTrackItem.
					showDialog(DIALOG_METADATA_PROGRESS);
				}
			}
			break;
	    case GROUP_SET_RINGTONE:
	    	if (ringtoneMenuEnabled) {
	    		// If settings can be written, the flow goes straight to the storage permission.
	    		// Otherwise the write-settings screen comes first and onActivityResult continues
	    		// from there.
	    		if (canWriteSettings()) {
					requestStoragePermission(ITEM_SET_RINGTONE, trackIndex);
	    		} else {
	    			requestWriteSettingsPermission(ITEM_SET_RINGTONE, trackIndex);
	    		}
			}
	    	break;
        case GROUP_SET_NOTIFICATION_SOUND:
        	if (notificationMenuEnabled) {
        		if (canWriteSettings()) {
					requestStoragePermission(ITEM_SET_NOTIFICATION_SOUND, trackIndex);
        		} else {
        			requestWriteSettingsPermission(ITEM_SET_NOTIFICATION_SOUND, trackIndex);
        		}
			}
        	break;
        case GROUP_SET_ALARM_SOUND:
        	if (alarmMenuEnabled) {
        		if (canWriteSettings()) {
					requestStoragePermission(ITEM_SET_ALARM_SOUND, trackIndex);
        		} else {
        			requestWriteSettingsPermission(ITEM_SET_ALARM_SOUND, trackIndex);
        		}
			}
        	break;
        case GROUP_SHARE: {
			if (shareMenuEnabled) {
	        	intent = null;
	    		if (playlist != null) {
		            AudioItem audioItem = playlist.getItem(trackIndex);
		            if (audioItem != null) {
			            
		            	// Get audio title
		            	String audioTitle = describeTrack(audioItem);
		            	
		            	// If no track selected, use source as suggestion.
	    		        if (audioTitle.length() == 0) {
	                    	audioTitle = getString(R.string.listening_to, AppInfo.getName(this, shareSourceId));
	    		        }
	    				
	    				// Create share intent
	    		        intent = new Intent(Intent.ACTION_SEND);
	    		        intent.setType("text/plain");
	    		        intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
		            } else {
						Toast.makeText(Audio598165.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            }
	    		} else {
					Toast.makeText(Audio598165.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    		if (intent != null) {
	    			startActivity(intent);
	    		}
	    	}
        	break;
        }
        case GROUP_BACKGROUND_PLAY:
			if (playlist != null) {

				// Get item
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

					// Build the intent that plays the track once downloaded
					int downloadRequestCode = RequestCodes.next();
					Playlist downloadList = playlist;
					String itemTitle = audioItem.title;
					Intent playIntent = new Intent("com.evnevio.cakmadae.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
					if (downloadList != null) {
						playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_ID", downloadList.id);
					}
					playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_MANAGER_PREFIX", Audio598165_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.evnevio.cakmadae.extra.TITLE", itemTitle);
					}
					Intent loadIntent = Audio598165_PlaylistManager.createLoadIntent(this, "Audio598165_playlist.json");
					// Separate request codes from RequestCodes.next keep the two PendingIntents
					// from matching each other.
					playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent contentIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);

					if (contentIntent != null) {
						// A bound cache service takes the request directly. Otherwise a DOWNLOAD
						// intent with AUTOPLAY true and the PendingIntent starts the service.
						if (audioCacheService != null) {

							// Add to cache
							audioCacheService.requestDownload(audioItem.uri, false, true, contentIntent);
						} else {

							// Start download
							Intent downloadIntent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT", contentIntent);
							startService(downloadIntent);
						}

						// Log this event to analytics
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Audio598165.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
        	break;
        case ITEM_BG_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {

						// Start download without autoplay
						intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case ITEM_BG_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case ITEM_PLAY:
		case ITEM_BG_PLAY:
			playTrackAt(trackIndex);

			// Log this event to analytics
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case ITEM_PAUSE: {
			// Pause and stop act only on the track the service is currently on in this list.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} break;
		case ITEM_STOP: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} break;
		case ITEM_RESET:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Resetting the current track also seeks to 0. For other tracks, only the cache
				// entry's size is set to 0, and rows are redrawn when anything changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case ITEM_BG_DOWNLOADED:
			// Deletes the downloaded file through the bound service, or with a DELETE intent when
			// no cache service is bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.evnevio.cakmadae.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			// Unknown groups go to super; each handled group returns true.
			return super.onContextItemSelected(item);
		}
		return true;
	}
}
