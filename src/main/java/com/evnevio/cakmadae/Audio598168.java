/*
 * Shows one playlist of audio tracks with transport controls, and hands playback, downloads and
 * playlist persistence to services. onStart binds the playback and cache services and registers
 * local broadcast receivers; onStop saves, cancels the cache sync, unbinds and unregisters, so
 * service and view fields may be null between those calls. The shared playlist field is built from
 * resources, replaced by what the playlist manager loads or expands, or swapped for the playback
 * service's instance when both describe the same playlist. Context-menu items carry the track
 * index as id and the action as group, and track details pass from a progress dialog through a
 * metadata task into an info dialog.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Implements the row click and row context-menu callbacks itself, so the PlaylistAdapter built in
 * refreshPlaylistAdapter gets this activity as both listeners; it is also the click listener for
 * every control button wired in onCreate.
 */
public class Audio598168 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener

{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private TextView titleView;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with the no_track string to tell a real title from the placeholder, and it is
	 * saved and restored across recreation.
	 */
	private String statusText;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	private Playlist playlist;

	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu sees it
	 * and shows the spinner once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
	 * playlistIsExpandable.
	 */
	private boolean needRefreshAction;

	private int displayRotation = -1;


	private static boolean defaultEnabled = true;

	/**
	 * A pending set-as-sound request survives the permission dialogs in these two fields. The type
	 * is one of the MENU_ITEM constants and doubles as the permission request code; -1 means
	 * nothing is pending, and declining any dialog resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;


	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * autoPlayPending plays track 0 once a service and a playlist are both present; autoPlayTrack
	 * does the same for one chosen index and is checked first.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the track resources describe a playlist the playlist manager must expand; it then
	 * drives loading, saving and the refresh action instead of building the list in place.
	 */
	private boolean playlistIsExpandable;

	private AudioCacheApi cachedTrackItem;

	private Audio598168.CacheSyncTask syncTask;

	private TextView totalTimeView;
	private TextView currentTimeView;

	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Guards against a second bindService while a bind is still in flight: onStart and playTrack
	 * set it, and onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Both start as the same ARGB white with alpha 0xdf; applyThemeColors overwrites them from the
	 * toolbar theme or the swatch colour.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * These flags decide which context-menu and options-menu entries appear and which selections
	 * are acted on; in this class they are only set here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Visibility to apply on the next blink tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; the metadata
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Refresh action from the options menu, or null while the menu is not built yet or the item
	 * was removed.
	 */
	private MenuItem refreshMenuItem;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True while the track info dialog is open; saved so it survives recreation, and onCreate then
	 * requests the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Resource id of the app name used in share text when a track yields no description; resolved
	 * in onCreate.
	 */
	int defaultTitleSource = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1; it is played once and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;

	/**
	 * Texts shown by the track info dialog. onPrepareDialog hides any section whose text is null
	 * or empty, and onSaveInstanceState persists all of them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while the progress dialog is up; parcelled on save so
	 * a recreated activity knows a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	/**
	 * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info came back null or empty. isNewHtml compares against
	 * it so the same stream is not fetched again; volatile because a task callback writes it.
	 */
	volatile String lastBadHtml;

	/**
	 * Types for set-as-sound requests. They are also the permission request codes, so
	 * onRequestPermissionsResult maps a grant back to the sound type.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;

	/**
	 * Context-menu group ids naming the action for a track. They sit apart from Menu.FIRST through
	 * Menu.FIRST + 3, which carry the ringtone, notification, alarm and share entries.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHING = 11;
	private static final int MENU_GROUP_CACHE_ADD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_START = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SEEK = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * File for the persisted shuffle and repeat modes; the list position uses the activity's own
	 * getPreferences file instead.
	 */
	private static final String MY_PREFS_NAME = "com.evnevio.cakmadae.AudioActivity";

	/**
	 * Connection for the playback service; its callbacks run on the main thread and finish the
	 * setup that needs both a service and a playlist.
	 */
	private ServiceConnection serviceConnection =
		new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service)

		{
			// The binder carries the service through serviceRef; a null result leaves audioService
			// null, which the checks below handle.
			audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes seek bar, times and title now that the service can report them.
			updatePlayerUi();

			// A paused track of this playlist restarts the blinking current-time display.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkController.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// the service already plays a matching playlist, so use its instance
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// The service starts from position 0 and auto-play is switched off before
						// any track is chosen below.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				else

				{
					// service has no playlist, so pass ours down
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// An index from the launching intent is played once and then forgotten; otherwise
				// a pending auto-play starts the first track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}

				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The modes fall back to the playlist or the now bound service when preferences hold
			// none, so the indicators are redrawn here.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)

		{
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service)

		{
			// Same binder type as the playback service, unwrapped the same way.
			cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio598168_cache.dat");
			// A rebind to the same cache file sends no LOADED, so the sync starts here too.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)

		{
			// The cached track item is cleared together with the bound flag; cacheService keeps
			// its last value.
			cacheBound = false;

			cachedTrackItem = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; BlinkController sets
	 * the timing, and hideCurrentTimeBlink stops it and leaves the text visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service once a second while it is playing. It reposts itself only when isPlaying
	 * is true, so a pause or stop ends the chain, and updatePlayerUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				int position;

				if (audioService != null) {
					if (seekBar != null) {
						position = audioService.getPosition();

						// A position of -1 means the service has none; the text then shows 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(getShortTimeText(position));
						}

						else

						{
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};

	/**
	 * Builds the share text for one track: the title, then any of artist, album and year in
	 * parentheses joined by commas, then the uri when it is shareable. For title T, artist A, year
	 * Y and a shareable uri U this gives T (A, Y) U, wrapped by the listening_to string. Without a
	 * title the bare uri is used, and an empty result returns an empty string so callers can fall
	 * back to the app name.
	 */
	private String describeItem(AudioItem item)

	{
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0)

			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;

				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artistName;

						if (hasAlbum) {
							title += ", " + albumName;
						}

						if (hasYear) {
							title += ", " + year;
						}

					}

					else if (hasAlbum) {
						title += albumName;

						if (hasYear) {
							title += ", " + year;
						}

					}

					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					text = title + item.uri;
				}

				else

				{
					text = title;
				}

			}

			else

			{
				title = item.uri;

				if (title != null && title.length() > 0)

				{
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of setting a track as a sound, after write-settings access. Without storage
	 * permission it either shows a rationale dialog whose OK button makes the request, or requests
	 * at once; the request code is the type, so onRequestPermissionsResult finishes the job. With
	 * permission already held it calls setAsSound directly and clears the pending values.
	 */
	private void requestStorageAndSet(int type, int trackIndex)

	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)

						{
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio598168.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)

						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

		} else

		{
			// type is one of the MENU_ITEM constants; any other value falls through without
			// setting anything.
			switch (type) {
				case MENU_ITEM_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_ITEM_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ITEM_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMs as the
	 * maximum age extra. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver, which expands from resources on the latter.
	 */
	private void loadPlaylistService(long maxAgeMs)

	{
		Intent loadIntent = new Intent("com.evnevio.cakmadae.Audio598168.PlaylistManager.action.LOAD", null, this, Audio598168_PlaylistManager.class);
		loadIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598168_playlist.json");
		loadIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * Fills the info texts for a live stream. The identity check against StreamInfo.empty() treats
	 * that shared instance like null. With real info the title gets the current song after two
	 * line separators, and the status text lists online state, listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are cleared so their dialog sections stay
	 * hidden.
	 */
	void fillTrackInfo(AudioItem item, StreamInfo info)

	{
		String counts;

		if (info != null && info != StreamInfo.empty())

		{
			String nl = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			counts = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						 + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						 + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
						 + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
						 + nl + getString(R.string.metadata_bitrate, info.bitrate);
		}

		else

		{
			trackInfoTitle = item.title;
			counts = "";
		}

		trackInfoShoutcast = counts;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a stream lookup. The task and pending item are cleared at once so a save during the
	 * hand-off does not record a finished lookup, and the dialog swap is posted to uiHandler so it
	 * runs on the main thread whatever thread the callback used.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)

	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)

		{
			uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
						fillTrackInfo(item, info);
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						isNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * inactiveIconColor holds the dimmed colour from getSecondaryColor. SEQUENTIAL is therefore
	 * drawn dimmed and SHUFFLE in the full default colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)

	{
		int color;

		ImageButton iconButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (iconButton != null)

		{
			switch (mode) {
				case SEQUENTIAL:
					iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;

				case SHUFFLE:
					color = defaultIconColor;
					break;

				default:
					iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iconButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist. A service
	 * instance that does not already share the local order is shuffled on its own, and with no
	 * local playlist it is shuffled alone. The mode is then drawn, stored under PLAYLIST_MODE with
	 * a synchronous commit, and announced when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)

	{
		if (playlist != null)

		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;

		if (audioService != null)

		{
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null)

		{
			audioServicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.sharesOrderWith(playlist)) {
						audioServicePlaylist.shuffle();
					}

				} else

				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)

		{
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null)

			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Draws the repeat indicator: OFF and unknown values use the plain icon in the dimmed colour,
	 * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the full colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)

	{
		int color;

		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

		if (icon != null)

		{
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;

				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor;
					break;

				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = defaultIconColor;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, draws it, stores it under
	 * REPEAT_MODE and shows the optional message. Either target may be missing; the preference is
	 * still written, so getRepeatMode returns the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)

	{
		if (audioService != null)

		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)

		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)

		{
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null)

			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * by back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows one of play and pause. Pause appears only when isPlaying is true and the service holds
	 * this playlist, so playback of another playlist shows play here. The buttons are looked up on
	 * first use and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)

	{
		boolean visible = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			}

			else

			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			}

			else

			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service maps it to.
	 */
	private boolean isCachedFileAvailable(String fileName)

	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri other than the last one whose stream info failed; null gives false.
	 */
	private boolean isNewHtml(String uri)

	{
		boolean newHtml = false;

		if (uri != null && !uri.equals(lastBadHtml)) {
			newHtml = true;
		}

		return newHtml;
	}

	private static String getShortTimeText(int progress)

	{
		return TimeFormat.format(progress);
	}

	/**
	 * Stores the request and asks the user to open the system screen that grants write-settings
	 * access for this package. That screen returns with request code 50, which onActivityResult
	 * uses to continue with requestStorageAndSet.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)

				{
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent it = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							it.setData(Uri.parse("package:com.evnevio.cakmadae"));
							startActivityForResult(it, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)

				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)

	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// When the service already holds the local instance there is nothing to remap.
				// Otherwise a service playlist that is a different playlist is left untouched.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The index is taken from the service's own playlist while it still points at
					// the service's current item; otherwise the item is looked up in the new list,
					// first as an item and then by uri. For example, if the playing track sat at
					// index 2 and the reloaded list moved it to index 4, indexOf finds 4 and the
					// new list is set to it.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}

						else

						{
							index = -1;
						}
					}

					// An index of -1 or outside the list leaves the new list's current index as it
					// is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state before the service is given it.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)

	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int iconColor)

	{
		// -1 means no explicit colour: the toolbar theme's text colour is used when that theme
		// attribute resolves, otherwise the current default stays.
		if (iconColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}

		else

		{
			defaultIconColor = iconColor;
		}

		// inactiveIconColor starts equal to the default and is dimmed only when a toolbar theme
		// resolves. The shuffle and repeat indicators are tinted with it, all other controls with
		// defaultIconColor.
		inactiveIconColor = defaultIconColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)

		{
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultIconColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);

		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);

		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(defaultIconColor);
		}

		icon = (ImageView) findViewById(R.id.prev);

		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.next);

		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);

		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_repeat);

		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Last step of set-as-sound. It needs mounted external storage, a playlist and a valid index;
	 * live streams are refused, and ringtones are refused on devices without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the ringtone type and does the
	 * work; each failure shows a long toast, naming the sound type where it can.
	 */
	private void setAsSound(int trackIndex, int type)

	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream())

					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// is this a wifi-only device?
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}

				else

				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			}

			else

			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else

		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found on first use and cached; onStop does not clear it.
	 */
	private void setTotalTimeText(String text)

	{
		if (totalTimeView == null)

		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)

		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes index current, hands the playlist to the service and sends a PLAY intent with the
	 * index. The item comes from the adapter, so a row the adapter cannot resolve, or a missing
	 * service, does nothing beyond moving the index. recyclerView must already exist, as onCreate
	 * ensures.
	 */
	private void playTrack(int index)

	{
		final int trackIndex = index;
		AudioItem item;
		PlaylistAdapter adapter;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)

		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;

			// Not yet bound: bind with the same intent and let onServiceConnected refresh the
			// screen.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String text)

	{
		if (currentTimeView == null)

		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)

		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getEventName()

	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)

	{
		int stringResId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResId);
	}

	/**
	 * statusText is updated first, so the text is remembered even when the view cannot be found.
	 */
	private void setTrackTitle(String text)

	{
		statusText = text;

		if (titleView == null)

		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it to the playlist file afterwards. A playlist built here with this class's name as id
	 * and the current modes is registered with the manager first. The refresh spinner shows until
	 * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()

	{
		final Intent expandIntent = new Intent("com.evnevio.cakmadae.Audio598168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598168_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio598168/playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio598168_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598168_track_files);
		expandIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598168_track_titles);
		expandIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598168_track_descriptions);
		expandIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598168_track_types);
		expandIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598168_playlist.json");
		expandIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
	 * saved row. With a playlist and a service it also performs a requested auto-play, but only
	 * when the service is stopped, or paused on a different playlist, so playing or paused
	 * playback of this playlist is left alone. autoPlayTrack is cleared even when it was not
	 * played.
	 */
	private void refreshPlaylistAdapter()

	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598168));
		}

		else

		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)

		{
			boolean playlistMatches;

			if (autoPlayTrack >= 0) {
				playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			}

			else if (autoPlayPending) {
				playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()

	{
		return getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Preferences take precedence. loadRepeatMode returns null only when there are no preferences,
	 * since the getString default is OFF; only then do the playlist, the service and finally OFF
	 * serve as fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode()

	{
		Playlist.RepeatMode value = loadRepeatMode();

		if (value == null)

		{
			if (playlist != null)

			{
				value = playlist.repeatMode;

			}

			else if (audioService != null)

			{
				value = audioService.getRepeatMode();

			}

			else

			{
				value = Playlist.RepeatMode.OFF;
			}
		}

		return value;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode()

	{
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null)

		{
			if (playlist != null)

			{
				mode = playlist.shuffleMode;

			}

			else if (audioService != null)

			{
				mode = audioService.getShuffleMode();

			}

			else

			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The stored text must be an enum constant name, as setRepeatMode writes it; valueOf throws
	 * IllegalArgumentException for any other.
	 */
	private Playlist.RepeatMode loadRepeatMode()

	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)

		{
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String modeName = prefs.getString("REPEAT_MODE", defaultMode);
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * PLAYLIST_MODE holds a ShuffleMode name written by setShuffleMode; a missing key reads as
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode()

	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)

		{
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString("PLAYLIST_MODE", defaultMode);
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Reads the row saved by saveListPosition from the activity's own preferences, defaulting to
	 * row 0.
	 */
	private void restoreListPosition()

	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index when a playlist exists.
	 */
	private void saveListPosition()

	{
		if (layoutManager != null) {
			SharedPreferences prefs;
			SharedPreferences.Editor ed;
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				ed = prefs.edit();

				if (ed != null) {
					ed.putInt("listIndex", listIndex);

					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever its playback state;
	 * many UI paths use it to ignore another playlist's playback.
	 */
	private boolean isPlayingThisPlaylist()

	{
		boolean playing = false;

		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * Write-settings access is a runtime grant only from Android M on; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings()

	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			canWrite = true;

		} else {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
	 * without a phone radio.
	 */
	private boolean hasTelephony()

	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()

	{
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Shows an indeterminate spinner in place of the refresh item. Before the menu exists the
	 * request is remembered in progressWhenReady instead.
	 */
	private void showRefreshAction()

	{
		boolean wait = true;

		if (refreshMenuItem != null)

		{
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			wait = false;
		}

		progressWhenReady = wait;
	}

	/**
	 * Also clears the remembered request, so a menu built later shows no spinner.
	 */
	private void hideRefreshAction()

	{
		if (refreshMenuItem != null)

		{
			MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}

		progressWhenReady = false;
	}

	/**
	 * Redraws the player from the service. With this playlist in the service the seek bar is
	 * enabled and, once prepared, scaled to the duration with current and total times, and the
	 * progress poll starts while playing. Otherwise everything returns to idle: disabled bar, 0:00
	 * times, the no_track title, no blink and a redrawn list.
	 */
	private void updatePlayerUi()

	{
		int position;

		// Looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)

		{
			if (audioService != null && isPlayingThisPlaylist())

			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces only a missing or placeholder title, so text
					// set by broadcasts, such as an error message, stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();
					String currentTime;

					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);

					} else

					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				}

				else

				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service holds this playlist; the time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar s, int progress, boolean byUser)

						{
							if (byUser && audioService != null) {
								if (isPlayingThisPlaylist())

								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(getShortTimeText(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar s)

						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar s)

						{
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));
			hideCurrentTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist()

	{
		Intent saveIntent = new Intent("com.evnevio.cakmadae.Audio598168.PlaylistManager.action.SAVE", null, this, Audio598168_PlaylistManager.class);
		saveIntent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598168_playlist.json");
		Audio598168_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * At most one sync runs: a previous one is cancelled before the new task is given this
	 * activity and started.
	 */
	private void startCacheSync()

	{
		if (syncTask != null) {
			syncTask.cancel(true);
		}

		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * Does nothing until the current-time view has been found once.
	 */
	private void hideCurrentTimeBlink()

	{
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackClick(int index)

	{
		// Negative indexes are ignored; any other row starts playing at once.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index and its group id the action, which
	 * onContextItemSelected decodes. Track info needs a resolvable item, the ringtone entry needs
	 * telephony, and the share and sound entries follow their flags.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)

	{
		if (playlist != null) {
			if (!playlist.isValidIndex(index)) {
				return;
			}

			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}

			else

			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The offline entries follow the item's cache state: delete a cached file, cancel a
			// running download, or else download it (and play).
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without a bound cache service, CacheItem.empty() stands for the track's state.
				CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();

				if (cacheItem.cached) {
					menu.add(MENU_GROUP_CACHE_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENU_GROUP_CACHE_CANCEL, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(MENU_GROUP_CACHING, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_CACHE_ADD, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()

	{
		return getString(R.string.Audio598168_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()

	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()

	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()

	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()

	{
		return false;
	}

	@Override
	protected boolean isParentReachable()

	{
		// Delegates to the shared static checker.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()

	{
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)

	{
		// Request code 50 is the one requestWriteSettings uses; whatever the code, the superclass
		// also receives the result.
		switch (requestCode) {
			case 50:
				// returning from the manage write settings permission request
				if (canWriteSettings()) {
					// write settings permission granted
					if (pendingPermissionType != -1
							&& pendingTrackIndex != -1) {
						requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					// write settings permission denied
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()

	{
		super.onBackPressed();
	}

	/**
	 * Handles all control buttons by view id. Play, pause and stop go to the service as intents;
	 * previous and next go to the service only when it holds this playlist, otherwise they just
	 * move the local cursor and redraw the list. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view)

	{
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the playlist's current index, or 0 without a playlist.
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
				startService(playIntent);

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
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);

			}

			else

			{
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else

				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}

			else

			{
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else

				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)

			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}

			else

			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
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

	/**
	 * The item id carries the track index and the group id the action, as set in
	 * onCreateTrackContextMenu; an id of -1 belongs to the superclass. Track info only records the
	 * item and opens the progress dialog, whose onPrepareDialog starts the lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)

	{
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();

		if (group == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);

				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_PROGRESS);
				}
			}

			return true;
		}

		// Sound entries first need write-settings access, then storage permission; each step
		// remembers the type and index until it completes.
		switch (group) {
			case Menu.FIRST:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(MENU_ITEM_RINGTONE, index);
					}

					else

					{
						requestWriteSettings(MENU_ITEM_RINGTONE, index);
					}
				}
				break;

			case Menu.FIRST + 1:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(MENU_ITEM_NOTIFICATION_SOUND, index);
					}

					else

					{
						requestWriteSettings(MENU_ITEM_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case Menu.FIRST + 2:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(MENU_ITEM_ALARM_SOUND, index);
					}

					else

					{
						requestWriteSettings(MENU_ITEM_ALARM_SOUND, index);
					}
				}
				break;

			case Menu.FIRST + 3:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					String text;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null) {
							text = describeItem(selectedItem);

							// describeItem returns empty for a track with neither title nor uri,
							// so the app name fills in.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getName(this, defaultTitleSource));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}

						else

						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					}

					else

					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}

				}
				break;

			// Download and play: builds a PLAY PendingIntent for this track carrying the playlist
			// id, the manager prefix, the title and a nested playlist-load PendingIntent. Each
			// PendingIntent gets a fresh code from RequestCodes.next(), since the system reuses a
			// PendingIntent that matches an existing one in request code and intent.
			case MENU_GROUP_CACHING:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						int pendingIntentId = RequestCodes.next();

						Playlist pendingPlaylist = playlist;
						String pendingTrackTitle = selectedItem.title;
						Intent playIntent = new Intent("com.evnevio.cakmadae.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);

						if (pendingPlaylist != null)

						{
							playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_ID", pendingPlaylist.id);
						}

						playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_MANAGER_PREFIX", Audio598168_PlaylistManager.getActionPrefix());

						if (pendingTrackTitle != null && !pendingTrackTitle.isEmpty()) {
							playIntent.putExtra("com.evnevio.cakmadae.extra.TITLE", pendingTrackTitle);
						}

						// pending intent that reloads the playlist before playback starts
						Intent loadIntent = Audio598168_PlaylistManager.createLoadIntent(this, "Audio598168_playlist.json");
						playIntent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playIntentPending = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

						if (playIntentPending != null)

						{
							if (cacheService != null) {
								// tell cache service to fire this pending intent when download is complete
								cacheService.requestDownload(selectedItem.uri, false, true, playIntentPending);
							}

							else

							{
								// start cache service to download the selected item and fire this pending intent
								Intent cacheIntent =
									new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();

						} else

						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_ADD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Without a bound service the download goes through a start intent with
						// auto-play off; otherwise it is queued directly.
						if (cacheService == null)

						{
							Intent cacheIntent =
								new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}

						else

						{
							cacheService.download(selectedItem.uri);
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_CANCEL:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case MENU_GROUP_START:
			case MENU_GROUP_PLAY:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the service holds this playlist and this row is its
				// current track.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))

					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))

					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Restarts the current track at 0 when it is this row, and sets the row's cache item
			// size to 0 when a cache service is bound; the list is redrawn if either happened.
			case MENU_GROUP_SEEK:
				if (audioService != null && playlist != null) {
					boolean playingThisTrackInThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean seekRequestHandled = false;

					if (playingThisTrackInThisPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						seekRequestHandled = true;
					}

					if (cacheService != null)

					{
						cacheService.setItemSize(playlist.getUri(index), 0);
						seekRequestHandled = true;
					}

					if (seekRequestHandled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Mirrors the download entry: a DELETE start intent without a bound service, a direct
			// call with one.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {
						if (cacheService == null)

						{
							Intent cacheIntent =
								new Intent("com.evnevio.cakmadae.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}

						else

						{
							cacheService.deleteCachedFile(selectedItem.uri);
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
	 * Builds the screen and starts getting a playlist. If the playlist manager is idle, an
	 * expandable playlist is requested from the saved file and arrives later by broadcast, while a
	 * plain one is built from the resource arrays at once. If the manager is busy, no request is
	 * made, only the refresh state is set, and the list is left to PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio598168_activity_title);

		ViewStub stub;
		stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById below still finds the
			// inflated controls by their ids.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
		// other buttons only need their listener.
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

		ImageButton button;

		button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleSource == -1) {
			defaultTitleSource = AppInfo.getNameResId(this);
		}

		boolean loadingTrackInfo = false;

		/* recover state, if available */
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled item means a lookup was running when the activity was saved.
			loadingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/* Parse incoming intent */
		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the launching intent asks for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio598168_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio598168_track_types, R.array.Audio598168_track_files);

			// Start loading or expanding the playlist if the playlist manager didn't do it already.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Max age is 0 while track info is showing or being fetched, otherwise one day,
				// that is 86,400,000 ms.
				long age = showingTrackInfo || loadingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylistService(age);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio598168/playlist_3";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio598168_track_files, R.array.Audio598168_track_titles, R.array.Audio598168_track_descriptions, R.array.Audio598168_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistAdapter();
			}
		} else

		{
			// A restored activity keeps the restored flags; a fresh one recomputes them from the
			// resources.
			if (savedInstanceState == null)

			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio598168_track_types, R.array.Audio598168_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio598168_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// Stays -1 when no display is returned.
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme colours until a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
	 * its fields. Both OK and cancel clear showingTrackInfo, and cancelling the progress dialog
	 * cancels a running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)

	{
		final LayoutInflater factory = LayoutInflater.from(this);
		final Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog =
					new AlertDialog.Builder(this)
							   .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)

							{
								showingTrackInfo = false;
							}
						})
							   .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)

							{
								showingTrackInfo = false;
							}
						}).create();

				break;

			case DIALOG_PROGRESS:
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);

				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)

						{
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;

								removeDialog(DIALOG_PROGRESS);
							}
						}
					});

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	/**
	 * When enabled, the share action is always shown as an icon. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested before the menu existed is applied
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)

	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else

		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshAction();
			}

		}

		else

		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()

	{
		super.onDelayedAdLoad();

		final LinearLayout adLayout =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy()

	{
		// Cancels an unfinished lookup and drops the service reference; unbinding already happened
		// in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that act set handled so the superclass is skipped; the rest fall through to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)

	{
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Share text prefers the service's now-playing text plus the current item's shareable
			// uri; without a prepared service it uses describeItem on the playlist's current
			// track, and finally the app name.
			case R.id.share:
				String message = "";

				if (audioService != null && audioService.isPrepared())

				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}

				}

				else

				{
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							message = describeItem(playlist.getCurrentItem());
						}
					}
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getName(this, defaultTitleSource));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)

				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			default:
				break;
		}

		if (handled) {
			return handled;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()

	{
		super.onPause();
		// Saving the row here lets restoreListPosition return to it after recreation or a reload.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For the info dialog every section shows
	 * its text or is hidden when empty. For the progress dialog it picks the lookup: a stream info
	 * fetch for live streams, an asset task for bundled files and a stream metadata task
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)

	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null)

			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, stream status and description follow one pattern: heading,
				// divider and text are all shown, or all hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)

				{
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}

				}

				else

				{
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)

				{
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}

				}

				else

				{
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)

				{
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}

				}

				else

				{
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)

				{
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}

				}

				else

				{
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)

				{
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out the new
							// text.
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}

				}

				else

				{
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}

		else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose previous fetch failed goes straight to the dialog with empty
					// info instead of fetching again.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new StreamInfoListener() {
								@Override
								public void onStreamInfoLoaded(StreamInfo info) {
									// A null or empty result records the uri as failed; the dialog
									// is shown either way.
									if (info == null || info == StreamInfo.empty()) {
										lastBadHtml = item.uri;
									}

									showTrackInfo(item, info);
								}
							});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingTrackItem = item;
				// Shared by the asset and stream tasks; it swaps the progress dialog for the info
				// dialog and falls back to the playlist title when the tag has none.
				MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataLoaded(String title, String artist, String album, String year) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);

							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;

					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when one is set: folder music and
						// uri a.mp3 give music/a.mp3, while a null or empty folder uses the uri
						// alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
						}

						return;
					}
				}

				StreamMetadataTask task = new StreamMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// There is no item to look up, so the progress dialog is removed on a later pass
			// instead of from inside its own prepare call, and the user is told.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Audio598168.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; repeat OFF is
	 * the default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)

	{
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the MENU_ITEM types set in requestStorageAndSet, and the track comes from
	 * pendingTrackIndex; both pending values are cleared afterwards whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)

	{
		switch (requestCode) {
			case MENU_ITEM_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case MENU_ITEM_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case MENU_ITEM_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()

	{
		super.onRestart();

		// Only an expandable playlist is re-synced: an expanded one is expanded again, a saved one
		// reloaded with a one-day max age.
		if (playlistIsExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio598168_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)

			{
				expandPlaylist();
			}

			else if (status == PlaylistStatus.SAVED)

			{
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)

	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()

	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()

	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. The info dialog's scroll offset is read
	 * from its live view, so it only changes while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)

	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()

	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Bound at most once; onStop clears both flags so the next start binds again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.evnevio.cakmadae.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The start keeps the cache service alive while unbound, for downloads that run on.
		Intent cacheIntent = new Intent("com.evnevio.cakmadae.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls it, so registrations stay balanced.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnevio.cakmadae.broadcast.STATE_CHANGED");
			filter.addAction("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnevio.cakmadae.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnevio.cakmadae.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnevio.cakmadae.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)

			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnevio.cakmadae.AudioCache.broadcast.LOADED");
			filter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnevio.cakmadae.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)

		{
			IntentFilter filter = new IntentFilter("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the idle or playing state before any service callback arrives.
		updatePlayerUi();
	}

	@Override
	public void onStop()

	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistIsExpandable && !Audio598168_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync is cancelled and dropped before the cache service is unbound below.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)

		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The cache service reference is kept: a cancelled sync task may still be reading it.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (cacheReceiver != null)

		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)

		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)

		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)

		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor)

	{
		// -1 means no swatch colour: the controls keep their background and only the icon colours
		// are refreshed.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

		}

		applyThemeColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint()

	{
	}

	@Override
	protected void setContentView()

	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver

	{

		@Override
		public void onReceive(Context context, Intent intent)

		{
			final String action = intent.getAction();

			if ("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET".equals(action))

			{} else if ("com.evnevio.cakmadae.SetRingtoneService.ERROR".equals(action))

			{}
		}
	}

	/**
	 * Applies results from the playlist manager. On LOADED and EXPANDED the new playlist keeps the
	 * current shuffle and repeat modes and is passed to the service; LOADED also saves it and
	 * refreshes the player, EXPANDED hides the spinner. NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver

	{

		@Override
		public void onReceive(Context context, Intent intent)

		{
			final String action = intent.getAction();

			if ("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				// Worked out before playlist is replaced: true when the service has no playlist or
				// the same one as the old local list, and then the service is given the new list
				// below.
				boolean playlistMatches = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				loadedPlaylist = Audio598168_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkController.start();
					}
				}

			} else if ("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist loadedPlaylist;

				boolean playlistMatches = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				loadedPlaylist = Audio598168_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.evnevio.cakmadae.Audio598168.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.STATUS");

				if (status != null)

				{
					PlaylistStatus errorType = PlaylistStatus.valueOf(status);

					// Only an expansion error changes the screen, by hiding the spinner.
					switch (errorType) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver

	{

		@Override
		public void onReceive(Context context, Intent intent)

		{
			// A loaded index is checked against the files and the player. Any other change only
			// redraws the rows: the sync itself changes states, so a sync on STATUS_CHANGE would
			// loop.
			if ("com.evnevio.cakmadae.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reacts to playback broadcasts, but only while the service holds this playlist, so playback
	 * from another screen leaves this one untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver

	{

		@Override
		public void onReceive(Context context, Intent intent)

		{
			final String action = intent.getAction();

			RecyclerView.Adapter adapter;

			if (!isPlayingThisPlaylist())

			{
				return;
			}

			if ("com.evnevio.cakmadae.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.evnevio.cakmadae.extra.STATE");
				intent.getIntExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						hideCurrentTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					// Stopping blanks a real title but keeps the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						hideCurrentTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						updatePlayerUi();

						updatePlayPauseButtons(true);
						hideCurrentTimeBlink();

						break;

					// Pause shows play and starts blinking the current time until a play, prepare
					// or stop state ends it.
					case Paused:
						updatePlayPauseButtons(false);
						blinkController.start();

						break;

					default:
						break;
				}
				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.evnevio.cakmadae.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evnevio.cakmadae.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(getShortTimeText(position));
				}

			} else if ("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.evnevio.cakmadae.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A real text that arrives while the service is
				// stopped and a real title is still shown becomes an empty title.
				if (text != null && text.length() != 0)

				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				else

				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);

			} else if ("com.evnevio.cakmadae.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.evnevio.cakmadae.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache index with the files on disk and with the player's state, off the main
	 * thread. It reads the activity's playlist and services through activity and returns whether
	 * any entry changed, so onPostExecute can redraw the list. The loop checks isCancelled before
	 * each track.
	 */
	final class CacheSyncTask extends AsyncTask


	{
		Audio598168 activity;

		@Override
		protected final Object doInBackground(Object[] params)

		{
			boolean changed = false;

			Playlist playlist = activity.playlist;

			if (playlist != null && activity.cacheService != null) {
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean downloadAllowed = NetworkState.isConnected();

				if (activity.audioService != null)

				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentlyPlaying =
						playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String trackUrl = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentlyPlaying);

							// Cached entries whose cache location or file is gone lose their flag;
							// entries marked DOWNLOADED but not flagged gain it if the file
							// exists, and otherwise return to NONE.
							if (activity.cacheService.isInCache(trackUrl))

							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

								if (cacheItem.cached)

								{
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))

									{
										activity.cacheService.setItemFlag(trackUrl, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)

								{
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(trackUrl, true);
									}

									else

									{
										activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With a network connection a QUEUED downloadable track is started
								// again; PLAYING or STREAMING on any track that is not the current
								// one of this playlist becomes STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}

								else if ((cacheState == CacheItem.CacheState.PLAYING
										 || cacheState == CacheItem.CacheState.STREAMING)
										 && (!playingThisPlaylist || !isCurrentTrack))

								{
									activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}


							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (playingThisPlaylist && isCurrentTrack)

							{
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.STREAMING);
									}

									else

									{
										activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}

								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}

				else

				{
					// Without a playback service only the file checks run.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String trackUrl = item.uri;

							if (activity.cacheService.isInCache(trackUrl))

							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

								if (cacheItem.cached) {
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))

									{
										activity.cacheService.setItemFlag(trackUrl, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)

								{
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(trackUrl, true);
									}

									else

									{
										activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * A cancelled task reports nothing.
		 */
		@Override
		protected final void onCancelled() { }

		/**
		 * Runs on the main thread; a cancelled or unchanged sync leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result)

		{
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null)

			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
