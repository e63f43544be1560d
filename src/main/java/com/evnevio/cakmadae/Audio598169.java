/*
 * Runs the audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView under
 * a player bar, and drives playback by binding to AudioService and sending it intents. onStart
 * binds that service and AudioCacheService and registers four local broadcast receivers. onStop
 * saves an expandable playlist, unbinds and unregisters, so updates arrive only between those two
 * calls. The broadcasts update the shared fields playlist, audioService and audioCacheService and
 * the views, while CacheSyncTask reconciles each item's download state in the background. Track
 * context menu actions hand a track to SetRingtoneService after permission checks, share it, show
 * a metadata dialog or manage its download.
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

/**
 * Activity that shows the audio playlist and the player controls.
 */
public class Audio598169 extends AndromoActivity
                              implements
                                 View.OnClickListener,
                                 PlaylistAdapter.OnTrackClickListener,
                                 PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it, with the
	 * "material" argument, whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last usable color from onToolbarSwatchReady, which also paints the music controls bar with
     * it; a swatch color of -1 leaves this field as it was.
     */
    private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText", and comparing it with R.string.no_track decides whether a refresh or a
	 * stop may replace the shown title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays null
	 * until the first bind completes; each use is therefore null-checked or guarded by
	 * isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Like the other three receiver fields, this is non-null only between onStart registering it
	 * and onStop unregistering it, so the null check in onStart prevents a second registration of
	 * the same kind.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache connection arrives and cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Null until the cache connection first connects, and kept after that. The context menu, the
	 * download actions and CacheSyncTask read it, the last from a background thread. When it is
	 * null, downloads and deletes are sent to AudioCacheService as intents instead.
	 */
	private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all four receivers are registered with it, so they only hear
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its
	 * sections and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved only while the dialog is showing,
	 * restored in onCreate with 0 as default, and reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * This and the five strings below hold the content of the track info dialog. onPrepareDialog
	 * hides the heading, line and text of each section whose string is null or empty, and all six
	 * are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set when the info action is chosen or a fetch
	 * starts, and cleared when a callback arrives, when the fetch cannot start or when the
	 * progress dialog is cancelled. It is saved as "GettingTrackInfo", and a restored non-null
	 * value sets needsRestart in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch; it is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Uri of the last live stream whose stream info came back null. isNewHtml compares against it
	 * so that stream is not fetched again; volatile, so a write from any thread is seen by the
	 * next read.
	 */
	volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding. It selects loading and
     * expanding through the playlist manager instead of building from resources, and it enables
     * saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the list and the service are ready; whichever of
	 * onServiceConnected and refreshList handles an auto play request clears it.
	 */
	private boolean autoPlayFirst;
	private boolean retaining;
	/**
	 * Set in onCreate; many methods and receivers call it without a null check, so it must be set
	 * before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, set only while needRefreshAction is true and the options menu has been
	 * created; showRefreshAction and hideRefreshAction swap its action view.
	 */
	private MenuItem refreshItem;
	// When true, the refresh progress is shown as soon as the refresh menu item exists.
	private boolean startProgressWhenReady;
	// When true, the options menu keeps the refresh action.
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. It is saved, and a restored true
	 * value makes an expandable list load with a maximum age of 0 instead of 86400000 ms, one day.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It is replaced by the service's own instance when both are the
	 * same list, and by each list the playlist manager reports as loaded or expanded.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	/**
	 * Looked up again on each refreshPlaybackView and dropped in onStop, so the receivers check it
	 * for null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Cached title view. playTrack and onStop set it to null, and a null value also tells
	 * refreshPlaybackView to replace the title with the service's now playing text.
	 */
	private TextView trackTitleView;
	/**
	 * Both buttons are looked up lazily; each updatePlayPauseButtons call shows one of them and
	 * hides the other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app name, -1 until onCreate asks AppInfo; share texts fall back to
	 * listening to the app name.
	 */
	int appNameResId = -1;
	/**
	 * The pending sound type (1 ringtone, 2 notification, 3 alarm) and, on the next line, its
	 * track index. Both are kept while a permission dialog, the system permission request or the
	 * write settings screen is open, and both go back to -1 once the request is answered, declined
	 * or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * applyColors overwrites both colors from the toolbar theme or the swatch. The selected color
     * tints the player controls, the texts and active indicators; the unselected color tints
     * shuffle and repeat while they are off.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. Together they keep onStart from binding twice and tell onStop whether to unbind;
	 * onStop sets both back to false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * These five flags decide which context and options menu entries exist; onContextItemSelected
     * checks the context ones again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenuItem = true;

    /**
     * Phase of the paused-time blink; each blinker tick applies it to the time view and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where dialogs
     * may be shown.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created.
    private int rotation = -1;

    // Track to start playing when the activity was launched with an auto play request.
	private int autoPlayTrack = -1;

    /**
     * Reached once a bind from onStart or playTrack completes. It refreshes the player bar, starts
     * the blink when this list is paused, and reconciles the two playlists: an empty service list
     * receives this one, a matching list replaces this one, and any other list is left in the
     * service untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the service's AudioServiceBinder. The null checks below allow
            // serviceRef to yield null.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it reflects what the service holds when
            // it connects.
            refreshPlaybackView();

            // A paused service on this list makes the elapsed time blink to show the pause.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist mediaPlaylist = audioService.getPlaylist();
                // With nothing loaded in the service, it gets this list at position 0 and without
                // auto play, so merely handing over the list does not start playback.
                if (mediaPlaylist == null || mediaPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(mediaPlaylist))
                    {
                        // Adopting the service's instance makes the current index and playback
                        // state shown here the ones the service uses; the adapter switches to it
                        // as well.
                        playlist = mediaPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(mediaPlaylist);
                        }
                    }
                }
                // A track index from the launching intent wins over the play-first request; both
                // are consumed here, so refreshList does not start them again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn last, since getShuffleMode and getRepeatMode may fall
            // back to the service.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference, and a later
            // playTrack binds again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service used by downloads, deletes and CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // Selects the shared cache file and passes this screen's own cache file name to
            // requestMergeAndDelete, before the sync reads any item.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio598169_cache.dat");
            // On a rebind setCurrentFile returns early and no LOADED arrives, so the sync starts
            // here as well.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The service reference itself is kept, unlike cacheApi.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Ticks from BlinkController toggle the elapsed-time view while playback is paused;
     * stopBlinking stops it and makes the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Updates the seek bar and elapsed time once a second while the service plays. Each run
	 * reposts itself only if still playing, so the chain ends on pause or stop and
	 * refreshPlaybackView starts a new one.
	 */
	private Runnable progressRunnable = new Runnable()
	{
        @Override
        public void run()
        {
	    	int position;
	    	if (audioService != null)
	    	{
	            if (seekBar != null)
	            {
	                position = audioService.getPosition();
	                // A position of -1 shows 0:00; the bar still receives -1, which ProgressBar
	                // clamps to its minimum.
	                if (position != -1)
	                {
	                    seekBar.setProgress(position);
	                    setCurrentTime(TimeFormat.format(position));
	                }
	                else
	                {
	                    seekBar.setProgress(position);
	                    setCurrentTime("0:00");
	                }

	                if (audioService.isPlaying())
	                    seekBar.postDelayed(progressRunnable, 1000L);
	            }
	    	}
        }
	};

    /**
     * Builds the share line for an item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A linked item then gets a space and its uri appended. Without
     * a title the uri alone is used, and with neither the text is empty. The result always goes
     * through R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // Stays empty when there is no item, or no title and no uri; the method then returns an
        // empty string instead of a formatted one.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts present go in the brackets, joined by a comma and a space: artist
                // "A" and year "1999" give " (A, 1999)", album "B" alone gives " (B)", and none of
                // them adds no brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable uri follows the bracketed part after one space, e.g. "Song (A)" then
                // a space and the uri.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                // Without a title the uri is the whole text, and with no uri either the text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // Empty text gives an empty result, which both share actions replace with the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the type and track first, because the permission answer arrives later in
     * onRequestPermissionsResult, which takes the type from the request code and the track from
     * pendingTrackIndex. When storage writing is already granted it calls setAsSound at once;
     * otherwise it asks, showing an explanation first when the platform suggests one.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request is sent only after OK; Cancel or dismissing the
            // dialog clears the pending pair and nothing is set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // The request code is the sound type, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(
                                                Audio598169.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE :
                                        // fall thru

                                    default :
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the request goes out straight away, again with the type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already held: types 1 to 3 map to ringtone, notification and alarm, and any
        // other type does nothing.
        switch (type)
        {
            case 1 :
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2 :
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3 :
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default :
                break;
        }

        // The request is finished, so the pending pair is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio598169_PlaylistManager to load the list from its JSON file, passing maxAgeMillis
     * along. Answers are handled by PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to
     * expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.evnevio.cakmadae.Audio598169.PlaylistManager.action.LOAD", null, this, Audio598169_PlaylistManager.class);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598169_playlist.json");
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings for an item from optional stream info; artist, album and year are
     * blanked here, so TrackInfoCallback sets them afterwards.
     */
    void showTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastInfo;

        // The test against StreamInfo.empty() is by reference, so only that returned object counts
        // as no info.
        if (info != null && info != StreamInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // With a song title, the item title and the song title are separated by a blank
                // line, e.g. "Station", two line separators, then "Live set".
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A nonzero serverStatus reads as online; the four other lines are the formatted
            // listener counts and bitrate, one per line.
            String online = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            shoutcastInfo = online + newLine + listeners + newLine + peak + newLine + max + newLine + bitrate;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream info fetch. The task fields are cleared at once, so a late cancel of the
     * progress dialog no longer touches them, and the dialog switch is posted to the handler so it
     * runs on the main thread.
     */
    void showTrackInfoAfterLoad(final AudioItem item, final StreamInfo streamInfo)
    {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before the info dialog is shown with its
                    // scroll reset to the top.
                    removeDialog(3);
                    showTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the selected tint; SEQUENTIAL and any
     * other mode reset the drawable and use the unselected tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on this screen's list, then on the service's list, saves it under
     * PLAYLIST_MODE and shows the message if one is given. The options menu passes null, so only
     * the toolbar button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles this list each time.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;

            boolean sameList = false;
            // The service's list is shuffled too unless sharesOrderWith(playlist) is true; when
            // this screen has no list, the service's list is shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                sameList = (playlist != null ? currentPlaylist.sharesOrderWith(playlist) : false);
            }
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sameList)
            {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the unselected tint; ONE_TRACK switches
     * to the repeat-one icon; ALL_TRACKS ends with the plain icon in the selected tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (mode)
            {
                case OFF :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and this list, redraws the icon and saves it under
     * REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by button; the cancel
     * listener covers back and touches outside, which press neither button.
     */
    private void showPermissionDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the service plays and plays this list. For example,
     * playback of another list gives visible false, so the play button stays shown here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean visible = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A file counts as cached only when the cache service is bound and a file exists at the path
     * it maps the name to; a null or empty name is never cached.
     */
    private boolean isCachedFile(String fileName)
    {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last failed stream, so a stream whose info failed
     * once skips the fetch and gets empty info.
     */
    private boolean isNewHtml(String uri)
    {
    	return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Used when the app may not write system settings. After OK the write settings screen for this
     * package opens with request code 50, and onActivityResult continues with the storage request
     * for the stored type and track.
     */
    private void requestSettingsPermission(final int type, final int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evnevio.cakmadae"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                                // fall through

                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Takes over the position and state of the service's playlist when it is the same list, then hands the list to the service.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // If the service's list is not the one this activity showed, it is taken over only
                // when isSamePlaylist matches it to newPlaylist. For any other list the return below
                // leaves the service untouched, and the new list is not handed over.
                if (!servicePlaylist.equals(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service plays; otherwise the played item is looked up in the new list, first
                    // as an item and then by uri, e.g. a track now at row 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached when the service's list equals this screen's list or matches
                // newPlaylist; either way the new list takes the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; the toast is created on first use with an empty text and
     * reused after that.
     */
    void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * A value of -1 means derive the selected color from the toolbar theme's text color; without a
	 * toolbar theme the previous selected color stays. The unselected color is the theme's
	 * secondary color for the selected one, or the selected one itself without a theme, and both
	 * then tint the controls.
	 */
	private void applyColors(int selectedColor)
	{
        if (selectedColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.selectedColor = selectedColor;
            }
        }
        else
        {
            this.selectedColor = selectedColor;
        }

        unselectedColor = this.selectedColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            unselectedColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.selectedColor);
        }

        ImageView imageView;
        TextView textView;

        // Play button
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.selectedColor);
        }

        // Time current
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.selectedColor);
        }

        // Previous button
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators start in the unselected tint; updateIndicators later applies the tint
        // for each mode.
        if (imageView != null)
        {
            imageView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Time total
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.selectedColor);
        }
	}

    /**
     * Checks in order that external storage is mounted, a list exists, the index gives an item,
     * the item is not a live stream and, for a ringtone, the device has telephony. Each failure
     * shows a long toast and stops; otherwise SetRingtoneService receives the item, the list
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (!isStorageMounted())
        {
            // getSoundTypeName throws for anything but the three RingtoneManager types, so only
            // those may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex))
            audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * The view is looked up once and cached; without a view the text is dropped.
     */
    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Marks the track current on this list, takes the item from the adapter and, when both item
     * and service exist, hands the list to the service and sends a play intent with the index. If
     * the service is not bound, the same intent binds it and the view is refreshed in
     * onServiceConnected instead.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null
                         ? adapter.getItem(trackIndex)
                         : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action comes from the service and the intent targets the service's own class, so
            // the request reaches the bound service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackView write the new track's
            // title.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackView();
        }
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Lower-cases the word, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int nameResId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE :
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                nameResId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * statusText is updated even when the view is missing, so the title can be restored from the
     * saved state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers with the manager a list built from only a name, load mode, modes and id, then
     * sends EXPAND with the track resource arrays and asks for a save afterwards. The spinner
     * stays on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnevio.cakmadae.Audio598169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598169_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio598169/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio598169_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598169_track_files);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598169_track_titles);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598169_track_descriptions);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598169_track_types);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598169_playlist.json");
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its list, then restores the saved scroll row.
     * A pending auto play runs only if the service is stopped, or paused on a different list; for
     * example a service paused on this list stays paused.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity as its click and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598169));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                // isSamePlaylist decides whether the paused service holds this list.
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList))
                {
                    playTrack(autoPlayTrack);
                }
                // Once list and service exist, the request is cleared whether or not it played, so
                // it never runs twice.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes; the scroll row uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evnevio.cakmadae.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs does, so the stored value or the default OFF
     * normally wins and the list and service fallbacks are reached only then.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As with repeat, the stored value or SEQUENTIAL wins unless no preferences are available.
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
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveState, or row 0 if none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus this
     * list's playback state and current index, in the activity's own preferences. Nothing is saved
     * before the layout manager exists.
     */
    private void saveState()
    {
    	if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this screen has a list and isSamePlaylist matches it to
     * the service's list; most playback controls and all player broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 no runtime check applies and writing counts as allowed; from 6.0 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    // Devices without telephony cannot use a ringtone.
    private boolean canSetRingtone()
    {
        // A missing TelephonyManager counts as able.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state passes; read-only storage fails the check.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress now, or defers it through startProgressWhenReady until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction()
    {
        if (this.refreshItem != null)
        {
            // A ProgressBar as action view replaces the refresh icon with a spinner.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
            this.startProgressWhenReady = false;
        }
        else
        {
            // The refresh item does not exist yet, so show progress once it does.
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even without an item, so a later menu build does not show
     * progress.
     */
    private void hideRefreshAction()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (android.view.View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. When it plays this list, the bar is enabled,
     * filled from position and duration once prepared, and given a seek listener; otherwise the
     * times reset to 0:00, the title to no track, blinking stops and the rows redraw.
     */
    private void refreshPlaybackView()
    {
        // Looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is not known yet or still reads no track,
                    // so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress updates.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count: the service seeks only while it still plays this
                        // list, but the label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            // The rows are redrawn so they reflect the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this list to the manager as its current list and asks it to save it to the JSON file;
     * PLAYLIST_SAVED broadcasts are received but change nothing here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnevio.cakmadae.Audio598169.PlaylistManager.action.SAVE", null,
                this,
                Audio598169_PlaylistManager.class);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", "Audio598169_playlist.json");
        Audio598169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks the cache states of the list's items against the files and the player, in place of
     * any check still running.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the old task, whose loop also stops at its next
            // isCancelled check.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, since doInBackground reads all its state
        // through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Redraws both indicators from the current modes.
     */
    private void updateIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The view is made visible again because the blink may have stopped in its hidden phase.
     */
    private void stopBlinking()
    {
        if (blinker != null && this.timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative index is ignored; any other index plays through playTrack.
     */
    @Override
    public void onTrackClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids are the actions handled in onContextItemSelected (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 to 13 and 19 downloads), and the item id is the track
     * index. Nothing is added for an index outside the playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Nothing is added when there is no list or the index is outside it, so the menu stays
        // empty.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            // Without an item only the generic header is set, and there is no info entry.
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same check setAsSound makes.
            if (showRingtoneItem && canSetRingtone())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Remote files can be kept for offline play: 19 deletes a downloaded file, 13 cancels a
            // running download, and 11 and 12 download it, with or without playing it after.
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
            {
                // Without a bound cache service, the fields of CacheItem.empty() decide which
                // download entries appear.
                CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getCacheItem(trackItem.uri) : CacheItem.empty());
                if (cacheItem.cached)
                {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The screen's title string is the title reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio598169_activity_title);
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

    /**
     * Parent screen classes, read from a string array resource.
     */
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

    /**
     * Delegates to the checker shared by all instances.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 returns from the write settings screen. If writing is now allowed and a request
     * is pending, it continues with the storage step; otherwise the pending pair is cleared. Every
     * result also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50 :
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands this list to the service and plays its current index, or
     * 0 without a list; pause and stop need only a service. Previous and next go to the service
     * while it plays this list and otherwise move this list's own position and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();

        Intent intent;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is also what onStart and the download-and-play action send.
                intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // Without playback of this list, the cursor moves locally and takes effect on
                    // the next play.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
            case OFF  :
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK  :
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS :
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default :
                break;
            }
        }
    }

    /**
     * The item id is the track index given by onCreateTrackContextMenu, and -1 goes to the base
     * class. The sound types first require write settings access, then storage permission, each
     * step continuing into the next.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        AudioItem trackItem;
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId())
        {
            // For example, with settings writable but storage not granted,
            // requestStoragePermission asks, and onRequestPermissionsResult with code 1 finally
            // calls setAsSound for the pending track.
            case 1 : // ringtone
                if (showRingtoneItem)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, trackIndex);
                    }
                    else
                    {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2 : // notification sound
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, trackIndex);
                    }
                    else
                    {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3 : // alarm sound
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, trackIndex);
                    }
                    else
                    {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            // An empty share text falls back to listening to the app name; a missing list or item
            // shows a toast and nothing is sent.
            case 4 : // share
                if (showShareItem)
                {
                    intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Only records the item and shows the progress dialog; onPrepareDialog(3) starts the
            // fetch for it.
            case 6 : // track info
                if (playlist != null)
                {
                    trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            // Builds the play intent to run after the download finishes, with index, list id,
            // manager prefix, title and a pending LOAD intent for the list file. The request codes
            // from RequestCodes.next() matter because the system treats PendingIntents with equal
            // intents and equal codes as one.
            case 11 : // download and play
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist trackPlaylist = this.playlist;
                        String itemTitle = trackItem.title;

                        intent = new Intent("com.evnevio.cakmadae.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);

                        if (trackPlaylist != null)
                        {
                            intent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        intent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_MANAGER_PREFIX", Audio598169_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            intent.putExtra("com.evnevio.cakmadae.extra.TITLE", itemTitle);

                        // The load intent travels with the play request as a PendingIntent for
                        // this screen's playlist file.
                        Intent loadIntent = Audio598169_PlaylistManager.createLoadIntent(this, "Audio598169_playlist.json");
                        intent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Started when the download has finished.
                        PendingIntent whenCompleted = PendingIntent.getService(this, requestCode, intent, 0);

                        if (whenCompleted != null)
                        {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending play intent
                            // starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(trackItem.uri, false, true, whenCompleted);
                            }
                            else
                            {
                                intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", true);
                                intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT", whenCompleted);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // A plain download without play afterwards, through the bound service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12 : // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound service; without it the choice does nothing.
            case 13 : // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the track.
            case 14 :
            case 15 : // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this list and the chosen track is its
            // current one.
            case 16 : // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17 : // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For this list's current track the service seeks to 0; the cached item's size is
            // reset to 0 whenever the cache service is bound, and the rows redraw only if
            // something changed.
            case 18 : // back to start
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the downloaded file through the bound service or a DELETE intent.
            case 19 : // delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;

            default :
                return super.onContextItemSelected(item);
        }
    }

	/**
	 * Builds the screen: inflates the music controls, wires the buttons and list, restores dialog
	 * and menu state, reads an auto play track from the intent, then loads, expands or builds the
	 * playlist unless the manager is already busy. Colors start from the theme, and
	 * onToolbarSwatchReady may replace them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio598169_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean needsRestart;
        // The key names read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // A showing info dialog or a pending info fetch sets needsRestart.
            needsRestart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needsRestart;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
            	needsRestart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            needsRestart = false;
        }

        // The activity may be launched with a track to play right away.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayFirst = false;

        // While the manager is loading or expanding, nothing new is started here; the receiver
        // fills the list when a LOADED or EXPANDED broadcast comes.
        if (!Audio598169_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598169_track_types, R.array.Audio598169_track_files);

            if (playlistExpandable)
            {
                // The refresh item is needed whenever the list can expand.
                needRefreshAction = true;
                // Reload from storage right away when the activity is restored.
                loadPlaylist(!showingTrackInfo && !needsRestart ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expanding is built straight from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio598169/playlist_4";
                builder = builder.fromResources(this,
                        R.array.Audio598169_track_files,
                        R.array.Audio598169_track_titles,
                        R.array.Audio598169_track_descriptions,
                        R.array.Audio598169_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

				playlist = builder.build();

                refreshList();
            }
        }
		else
		{
            // A fresh start computes expandability here; on a restore the flags came from the
            // bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio598169_track_types, R.array.Audio598169_track_files);
            }
            if (Audio598169_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed by OK or cancel; dialog 3
     * is an indeterminate progress while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2 :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3 :
            	ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait cancels the fetch, clears its item and removes the
                        // dialog, so a later request builds a fresh one.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the toolbar with its icon when enabled and removed otherwise; the
     * refresh item is kept only when needRefreshAction is set, and a deferred spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the item and service references before the base
     * class finishes.
     */
    @Override
    public void onDestroy()
    {
        if (this.metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row and expands the list again, and the repeat entries need a list.
     * Share prefers the service's now playing text and uri when prepared, then this list's current
     * item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        String message;
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.goto_current_track :
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh :
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				handled = true;
				break;
            case R.id.repeat_mode_all :
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share :
                message = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();
                    // A no track text is not shared.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop :
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
				}
                handled = true;
                break;
            default :
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row is saved on each pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveState();
        retaining = false;
    }

    /**
     * Dialog 2 is filled from the six info strings; dialog 3 starts the fetch for trackInfoItem,
     * or posts an error toast when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                // The Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing title shows the no-title text instead of an empty line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

                if (hasArtist)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // The Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                if (hasAlbum)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // The Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;

                if (hasYear)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // The Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                boolean hasInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                if (hasInfo)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // The Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;

                if (hasDescription)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream info unless the last fetch for this uri failed, in
                // which case empty info is shown at once.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        this.trackInfoItem = item;
                        AudioItemCallback itemCallback = new AudioItemCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(itemCallback);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfoAfterLoad(item, StreamInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoCallback tiCallback = new TrackInfoCallback(this, item);
                // Assets are opened as a file descriptor, with the list folder as prefix, e.g.
                // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (item.isAsset())
                {
                    AssetMetadataTask loadTask = new AssetMetadataTask(tiCallback);
                    this.metadataTask = loadTask;
                    try
                    {
                        String pathname = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = (folder != null && !"".equals(folder))
                                ? (folder + "/" + pathname)
                                : pathname;
                        loadTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the item's own title and description are
                        // shown without metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new ShowTrackDialogRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other item has its uri read by a StreamMetadataTask.
                StreamMetadataTask loadTask = new StreamMetadataTask(tiCallback);
                this.metadataTask = loadTask;
                loadTask.execute(new String[] {item.uri});
                return;
            }

            // Without an item the progress is removed and an error toast shown.
            if (handler != null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem child;
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                child = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null)
                {
                    child.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int repeatResId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case ONE_TRACK  :
                    repeatResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS :
                    repeatResId = R.id.repeat_mode_all;
                    break;
                default :
                    break;
                }
                child = subMenu.findItem(repeatResId);
                if (child != null)
                {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from requestStoragePermission. A grant sets the pending
     * track as that sound, a denial does nothing, and other codes go to the base class; the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1 :
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 :
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 :
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default :
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, a manager status of EXPANDED expands it again and SAVED reloads it
     * with a maximum age of 86400000 ms; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();

    	if (playlistExpandable)
    	{
            AdHelper.onActivityRestart();

	        PlaylistStatus readStatus = Audio598169_PlaylistManager.readStatus(this);

	        if (readStatus == PlaylistStatus.EXPANDED)
	        {
	            expandPlaylist();
	            return;
	        }
	        if (readStatus == PlaylistStatus.SAVED)
	        {
	            loadPlaylist(86400000L);
	        }
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * retaining marks a configuration change in progress until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        // Only a pending fetch saves its item; on restore a missing key reads as null.
        if (trackInfoItem != null)
        {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        saveState.putString("LastBad7Html", lastBadHtml);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once, unless a bind is already pending, and registers the four receivers; onStop
        // undoes both. The view is reset last, before the service connects.
        if (!this.serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.evnevio.cakmadae.audio.action.START", null, this, AudioService.class);
            // Player type 0, as in the other play requests.
            intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it stays alive when onStop unbinds.
        Intent cacheIntent = new Intent("com.evnevio.cakmadae.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Player broadcasts: state, now playing text, position, track change and errors.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnevio.cakmadae.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnevio.cakmadae.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnevio.cakmadae.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // SetRingtoneService reports success or error through these two actions.
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnevio.cakmadae.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager answers for load, save, expand and errors.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Cache broadcasts; LOADED starts a sync and the others redraw the rows.
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evnevio.cakmadae.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        refreshPlaybackView();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy, stops the sync, unbinds
     * both services, unregisters all four receivers, drops view references and hides the refresh
     * spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio598169_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is also undone, since serviceBinding is set as soon as bindService is
        // called.
        if (this.serviceBound || this.serviceBinding)
        {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service reference is kept: a cancelled sync may still be reading it.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A toolbarColor of -1 means no color; selectedColor is passed on, where -1 means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int selectedColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(selectedColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout.
     */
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
            String action = intent.getAction();
            if (!"com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evnevio.cakmadae.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager answers. LOADED and EXPANDED both install the new list, but
     * LOADED also saves it and refreshes the player; NOT_LOADED expands from resources; an ERROR
     * with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean restoreService = true;
            if (loaded)
            {
                // Decided before playlist is replaced: the service gets the new list back only if
                // it exists and holds no list or the same list this screen had.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    restoreService = false;
                }
                // The saved modes win over those stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio598169_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging first keeps the service's position and state on the new list.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Saved straight back with the modes just applied.
                    savePlaylist();
                    if (restoreService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackView();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is built by expanding the resources.
                expandPlaylist();
                return;
            }
            if ("com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    restoreService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio598169_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (restoreService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is done, so the spinner goes; expandPlaylist already asked the manager
                // to save after expanding.
                hideRefreshAction();
                return;
            }
            if (!"com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnevio.cakmadae.Audio598169.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusVal = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.STATUS");
                if (statusVal != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(statusVal);
                    switch (statusEnum)
                    {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default :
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
            // A loaded index is checked against the list. Any other change only redraws the rows;
            // STATUS_CHANGE must not start a sync, since the sync itself causes it.
            if ("com.evnevio.cakmadae.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies player broadcasts, but only while the service plays this list. State changes drive
     * the buttons, blink, seek bar and title and then redraw the rows; position, text and error
     * messages each update a single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.evnevio.cakmadae.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown one.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.evnevio.cakmadae.extra.STATE"));
                intent.getIntExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);

                switch (newState)
                {
                    // Preparing shows the new title and the pause button and resets the time, so
                    // the bar reads 0:00 until playback begins.
                    case Preparing :
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and clears the title unless it already reads no
                    // track.
                    case Stopped :
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing rebuilds the whole bar, which also restarts the progress updates.
                    case Playing :
                    {
                        refreshPlaybackView();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused :
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default :
                    	break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnevio.cakmadae.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    return;
                }
                // A missing position extra reads as 0.
                int position = intent.getIntExtra("com.evnevio.cakmadae.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else if ("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.evnevio.cakmadae.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0)
                {
                    // A stopped player clears the title unless it already shows "no track".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                else
                {
                    // An empty or missing text becomes the no track title.
                    message = getString(R.string.no_track);
                }

                setTrackTitle(message);
            }
            else if (!"com.evnevio.cakmadae.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnevio.cakmadae.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves it as it was.
                String errorMessage = intent.getStringExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives stream information for a live stream item.
     */
    private static class AudioItemCallback implements StreamInfoListener
    {
        /**
         * The activity and item the callback reports back to.
         */
        private Audio598169 activity;
        private AudioItem item;

        AudioItemCallback(Audio598169 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfoLoaded(StreamInfo info)
        {
            // A null result marks this uri as failed, so the next info request for it skips the
            // fetch; empty info is shown either way.
            if (info == null)
            {
                activity.lastBadHtml = item.uri;
                info = StreamInfo.empty();
            }
            activity.showTrackInfoAfterLoad(item, info);
        }
    }

    /**
     * Receives the metadata of an asset or remote file.
     */
    private static class TrackInfoCallback implements MetadataListener
    {
        /**
         * The activity and item the metadata is shown for.
         */
        private Audio598169 activity;
        private AudioItem item;

        TrackInfoCallback(Audio598169 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Clears the fetch state, removes the progress, builds the base strings with showTrackInfo
         * and then overwrites them. The title is replaced only when non-empty, while artist, album
         * and year are taken as given, so a null one hides its section.
         */
        @Override
        public void onMetadataLoaded(String title, String artist, String album, String year)
        {
            activity.metadataTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
            activity.showTrackInfo(item, StreamInfo.empty());
            if (title != null && title.length() > 0)
            {
                activity.trackInfoTitle = title;
            }
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when the info dialog has no item: removes the progress and shows a long error toast.
     */
    private static class TrackInfoErrorRunnable implements Runnable
    {
        private Audio598169 activity;

        TrackInfoErrorRunnable(Audio598169 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened: shows the item's own title and description without
     * metadata.
     */
    private static class ShowTrackDialogRunnable implements Runnable
    {
        private Audio598169 activity;
        private AudioItem item;

        ShowTrackDialogRunnable(Audio598169 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            activity.showTrackInfo(item, StreamInfo.empty());
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player.
     */
	final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's list and
         * services through it on a background thread.
         */
        Audio598169 activity;

        /**
         * Walks the list once, stopping early if cancelled, and returns whether any cache entry
         * changed. With a player service, cached entries are checked against their files, queued
         * ones resume when connected, stale playing marks become STOPPED, and this list's current
         * track takes its state from the player. Without one, only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean somethingChanged = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Availability and connectivity are read once for the whole pass.
                boolean available = NetworkState.isCacheAvailable();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, curIsCurrent is only used together with
                    // playingThisPlaylist, which is then false.
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int listCount = activity.playlist.size();
                    for (int ix = 0; ix < listCount && !isCancelled(); ix++)
                    {
                        AudioItem curItem = activity.playlist.getItem(ix);
                        if (curItem == null)
                        {
                            continue;
                        }
                        String key = curItem.uri;
                        boolean curIsCurrent = curItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isInCache(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached)
                            {
                                // The downloaded flag holds only while the cache storage is
                                // available and the file exists. If either fails, the flag is cleared.
                                if (!(available && activity.isCachedFile(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry without the flag gets the flag when storage
                                // is available and its file is present; otherwise it goes back to
                                // NONE, e.g. a deleted file turns DOWNLOADED into NONE.
                                if (available && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                somethingChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume only when connected, and only for
                            // downloadable items that are not live streams.
                            if (connected && state == CacheItem.CacheState.QUEUED)
                            {
                                if (curItem.isDownloadable() && !curItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(curItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !curIsCurrent))
                            {
                                // Reached for a playing or streaming mark on an entry that is not
                                // this list's current track, or when another list plays; the mark
                                // becomes STOPPED.
                                activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }

                        // The current track mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused, and a stopped player leaves the entry
                        // unchanged.
                        if (playingThisPlaylist && curIsCurrent)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(key, playState);
                            somethingChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run: a cached flag is cleared
                    // when storage or the file is gone, and a DOWNLOADED entry gets the flag or
                    // falls back to NONE.
                    int listCount = activity.playlist.size();
                    for (int ix = 0; ix < listCount && !isCancelled(); ix++)
                    {
                        AudioItem curItem = activity.playlist.getItem(ix);
                        if (curItem == null)
                        {
                            continue;
                        }
                        String key = curItem.uri;
                        if (activity.audioCacheService.isInCache(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached)
                            {
                                if (available && activity.isCachedFile(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(key, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (available && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            somethingChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return somethingChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows on the main thread when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
