/*
 * Shows one fixed audio playlist and controls its playback through a bound AudioService, which is
 * sent action intents for play, pause, stop, next and previous. The list is either built at once
 * from resource arrays or loaded, expanded and saved as a JSON file by
 * Audio598161_PlaylistManager, and the manager's broadcasts deliver the result. A bound
 * AudioCacheService holds download state per URI, and CacheSyncTask reconciles that state with
 * files on storage and with what the service is playing. Local broadcasts from the audio, cache,
 * ringtone and playlist services update the seek bar, title, buttons and rows. Bindings and
 * receivers are set up in onStart and released in onStop, and shuffle and repeat modes persist in
 * shared preferences. Each row's context menu offers track info, setting the track as a system
 * sound, sharing and cache actions, some of which wait on permission flows.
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

public class Audio598161 extends AndromoActivity
                                  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                                             PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable() asks it whether the parent
     * named "material" can be reached from here.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledDefault = true;

    // Context menu groups; the ringtone groups double as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Every context menu entry uses one of these as its group id and the playlist position as its
     * item id, so onContextItemSelected() picks the action from the group alone.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 drive the cache and playback actions; PLAY and PLAY_CACHED are both handled
     * by playTrack(), and PAUSE, STOP and CLEAR_CACHED act on the service only when the row is its
     * current track.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR_CACHED = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    // Sound types passed to SetRingtoneService.
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Put into the RINGTONE_TYPE extra for SetRingtoneService; getSoundTypeName() throws for any
     * value other than 1, 2 or 4.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;


    /**
     * A loaded cache index starts a new sync; any other cache broadcast redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.evnevio.cakmadae.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            else {
                // STATUS_CHANGE, DOWNLOADED and DELETED all land here, because onStart registers
                // this receiver for those three and LOADED; each one redraws every row rather than
                // a single row.
                RecyclerView.Adapter p = recyclerView.getAdapter();

                if (p != null) {
                    p.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * on storage and with the AudioService's current track. It returns whether any entry changed,
     * so that onPostExecute redraws the list only when needed. The activity field must be set
     * before execute(), which startCacheSync() does.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync() before execute(); the task reads playlist, cacheService and
         * audioService through it while the main thread may change them.
         */
        Audio598161 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Boxed into a Boolean on return, which onPostExecute casts back.
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to reconcile; false
            // comes back and no redraw happens.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            // Both flags are read once, so every item in this pass is judged against the same
            // values: wifi gates the on-storage checks, mobile gates starting queued downloads.
            boolean wifi = NetworkState.isCacheAvailable();
            boolean mobile = NetworkState.isConnected();

            if (activity.audioService != null) {
                // If the service holds a different playlist, no row here can be its current track
                // and only the cache checks and the stale-state cleanup below apply.
                boolean isAudioListLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;

                if (isAudioListLoaded) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    // An empty item gives isSameAs() something to compare against when the service
                    // is on another list.
                    currentItem = AudioItem.empty();
                }

                final int n = activity.playlist.size();

                // isCancelled() is checked before each item, so a cancel from startCacheSync() or
                // onStop() ends the pass between items; the item in progress still finishes.
                for (int i = 0; i < n && ! isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);

                    // Null slots are skipped, so a partly filled list does not stop the pass.
                    if (item == null) {
                        continue;
                    }

                    final String uri = item.uri;
                    CacheItem.CacheState cacheState;
                    final boolean isAudioListItem = item.isSameAs(currentItem);

                    // Only URIs already in the cache index are reconciled; a URI not in it can
                    // still get a play state from the block further down.
                    if (activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // A cached entry stays cached only while the cache storage is available
                        // and its cached file exists. A null or empty file name, a missing file or
                        // unavailable storage clears the flag.
                        if (cacheItem.cached) {
                            boolean isCached = wifi && activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();

                            // Example: a cached entry whose file "a.mp3" is no longer on storage
                            // has its flag cleared, and the row will be redrawn.
                            if (! isCached) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED entry not yet flagged cached is settled here: flagged
                            // when its file exists and storage is available, otherwise reset to
                            // NONE.
                            boolean isCached = wifi && activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();

                            if (isCached) {
                                activity.cacheService.setItemFlag(uri, true);
                            }
                            else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }

                            // Set in both branches, since the entry leaves the unflagged
                            // DOWNLOADED case either way.
                            changed = true;
                        }

                        cacheState = cacheItem.state;

                        // A queued track starts downloading while connected, but only for items
                        // that are downloadable and not a live stream.
                        if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on any row the service is not on becomes
                            // STOPPED, which clears marks left by an earlier track or another
                            // list.
                            if (! isAudioListLoaded || ! isAudioListItem) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current row takes its state from the service: STREAMING or
                    // PLAYING while playing, PAUSED while paused. Any other service state leaves
                    // svc null and the row's state as it was.
                    if (isAudioListLoaded && isAudioListItem) {
                        AudioCacheService svc = null;
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                svc = activity.cacheService;
                                state = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                svc = activity.cacheService;
                                state = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            svc = activity.cacheService;
                            state = CacheItem.CacheState.PAUSED;
                        }

                        // svc is non-null only when one of the three states above was picked.
                        if (svc != null) {
                            svc.setItemState(uri, state);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // We don't know what's playing.

                final int n = activity.playlist.size();

                // Same per-item pass as above but without the play-state steps, since nothing
                // tells which row the service is on.
                for (int i = 0; i < n && ! isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    final String uri = item.uri;

                    // Without the service only the cached-flag and download checks run. Play
                    // states are left alone because there is nothing to compare them with.
                    if (activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.cached) {
                            boolean isCached = wifi && activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();

                            if (! isCached) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isCached = wifi && activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();

                            if (isCached) {
                                activity.cacheService.setItemFlag(uri, true);
                            }
                            else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            // True whenever at least one entry was changed through setItemFlag or setItemState.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // Runs on the main thread, so the adapter can be notified here; the view may already
            // be gone after onStop.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter p = activity.recyclerView.getAdapter();

                if (p != null) {
                    p.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo: entries updated before the cancel keep their new values.
         */
        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * Applies AudioService broadcasts to the player controls and rows. Every broadcast is dropped
     * unless the service's list is the same playlist as this screen's, so playback of another
     * screen's list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();

            if (! currentPlaylistPlaying) {
                return;
            }

            if ("com.evnevio.cakmadae.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries a PlaybackState name; Enum.valueOf throws for a null or
                // unknown name.
                final String s = intent.getStringExtra("com.evnevio.cakmadae.extra.STATE");

                intent.getIntExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops and the time resets to 0:00 before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears the seekBar reference, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked only when it is not already the no_track text, so
                        // that message survives a stop.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar() sets max and position from the service and starts the
                    // one-second progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Play shows instead of pause and the current time starts blinking; the
                    // Preparing, Stopped and Playing cases stop the blink again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show each track's play state, so every state change redraws the whole list.
                RecyclerView.Adapter p = recyclerView.getAdapter();

                if (p != null) {
                    p.notifyDataSetChanged();
                }
            }
            else if ("com.evnevio.cakmadae.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar() takes from getDuration(); TimeFormat turns it into text.
                    final int seekPosition = intent.getIntExtra("com.evnevio.cakmadae.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnevio.cakmadae.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // replaced by "" unless the shown title is null or already no_track, in which case
                // the text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.evnevio.cakmadae.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evnevio.cakmadae.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.evnevio.cakmadae.extra.ERROR_MESSAGE");

                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Posted when the progress dialog has no item to fetch. It closes the dialog, clears the
     * track-info flag and says that no track info can be had.
     */
    class ResetRunnable implements Runnable {
        Audio598161 activity;

        ResetRunnable(Audio598161 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);

            activity.showingTrackInfo = false;
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Posted on the main handler when the asset cannot be opened, so the progress dialog is
     * closed on the main thread. The info dialog then shows only the item's title and
     * description.
     */
    class IoErrorRunnable implements Runnable {
        Audio598161 activity;
        AudioItem reqItem;

        IoErrorRunnable(Audio598161 activity, AudioItem reqItem) {
            this.activity = activity;
            this.reqItem = reqItem;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
            showTrackInfo(reqItem, StreamInfo.empty());
        }
    }


    /**
     * Receives the result of the live-stream fetch started in onPrepareDialog and passes it to
     * showTrackInfo(), which posts the dialog work to the main handler.
     */
    class MetadataTrackCallback implements StreamInfoListener {
        Audio598161 activity;
        AudioItem reqItem;

        MetadataTrackCallback(Audio598161 activity, AudioItem reqItem) {
            this.activity = activity;
            this.reqItem = reqItem;
        }

        /**
         * A null result is a failed fetch: the failing URI is remembered, so isNewHtml() returns
         * false for it and the next request for the same stream opens the dialog without fetching
         * again. The dialog is still shown, with empty stream info.
         */
        @Override
        public void onStreamInfoLoaded(StreamInfo streamInfo) {
            if (streamInfo == null) { activity.lastBadHtml = reqItem.uri; streamInfo = StreamInfo.empty(); }
            activity.showTrackInfo(reqItem, streamInfo);
        }
    }


    /**
     * Receives tags read by AssetMetadataTask or StreamMetadataTask for a track that is not a live
     * stream, and fills the info dialog from them.
     */
    class TrackInfoListener implements MetadataListener {
        Audio598161 activity;
        AudioItem reqItem;

        TrackInfoListener(Audio598161 activity, AudioItem reqItem) {
            this.activity = activity;
            this.reqItem = reqItem;
        }

        /**
         * The tags fill title, artist, album and year; the item's title and "" stand in for missing
         * ones. A failure delivers all-null and so shows the item's title and description only.
         */
        @Override
        public void onMetadataLoaded(String title, String artist, String album, String year) {
            // The request is cleared first, so onSaveInstanceState no longer saves it and
            // cancelling the progress dialog finds no task to cancel.
            pendingTask = null;
            pendingItem = null;
            // The progress dialog is removed before showDialog(), so the info dialog takes its
            // place.
            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
            trackInfoTitle = title != null ? title : reqItem.title;
            trackInfoArtist = artist != null ? artist : "";
            trackInfoAlbum = album != null ? album : "";
            trackInfoYear = year != null ? year : "";
            // Stream listener figures exist only for live streams, so that section stays hidden
            // here.
            trackInfoShoutcast = "";
            trackInfoDescription = reqItem.description;
            // The description opens at the top; onPrepareDialog scrolls to this value after
            // layout.
            trackInfoScrollY = 0;
            // onPrepareDialog fills the info view only while this is true.
            showingTrackInfo = true;
            showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }


    /**
     * True from the time the info dialog is shown until OK or cancel; saved across recreation so
     * the dialog can be refilled, and onCreate then passes a max age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata fetch returned null, read by isNewHtml();
     * volatile, so a write made on any thread is visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the managed dialogs passed to showDialog(), removeDialog(), onCreateDialog() and
     * onPrepareDialog().
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_TRACK_INFO_PROGRESS = 3;

    /**
     * Sections of the info dialog; onPrepareDialog hides each section whose text is null or empty,
     * and all of them are saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroller, taken from the live view on save and applied
     * after the description is set.
     */
    int trackInfoScrollY;

    /**
     * With every field "", onPrepareDialog hides all sections and the title falls back to
     * track_has_no_title.
     */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Item whose info the progress dialog is fetching; set before
     * showDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS), read in onPrepareDialog, and saved as a
     * Parcelable while a fetch is in progress.
     */
    AudioItem pendingItem;
    /**
     * The fetch in flight; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    MetadataTask pendingTask;


    /**
     * Builds the share text for a track. With a title, whichever of album, artist and year are
     * present follow in parentheses, separated by commas. The URI is appended when hasShareableUri()
     * is true. Without a title only the URI is used. For example, title "Song", artist "Band" and
     * year "1999" with no album give "Song (Band, 1999)". The result is always wrapped in the
     * listening_to string, even when the description is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                description = title;

                // Parts in order album, artist, year; missing ones are skipped without leaving
                // empty commas, e.g. only year "2001" gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            description += year;
                        }
                    }

                    description += ")";
                }

                // hasShareableUri() decides whether a titled track's link is appended; a track
                // without a title shares any non-empty URI without that check.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else {
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Empty when there is nothing to tell, so that callers can fall back to the app's name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }


    /**
     * Fills the info dialog for a live stream from stream info. All the work is posted to handler,
     * which was created on the main thread, so the dialog calls run there whichever thread
     * delivered srcInfo.
     */
    void showTrackInfo(final AudioItem srcItem, final StreamInfo srcInfo) {
        // Cleared at once rather than in the posted work, so a cancel before the post runs finds
        // no task.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final AudioItem item = srcItem;
                    final String title;
                    final StreamInfo info = srcInfo;

                    Audio598161.this.removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);

                    // StreamInfo.empty() is compared by identity, so only that shared object takes
                    // the plain branch; any other info object gets the listener lines, even if its
                    // fields are blank.
                    if (info != null && info != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        // Any non-zero serverStatus counts as online.
                        final String status = getString(info.serverStatus != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline);
                        // current_listeners is formatted with two numbers, the current and the
                        // unique listener counts.
                        final String currentListeners = getString(R.string.metadata_current_listeners,
                                                                  info.currentListeners, info.uniqueListeners);
                        final String peakListeners = getString(R.string.metadata_peak_listeners,
                                                               info.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners,
                                                              info.maxListeners);

                        final String bitrate = getString(R.string.metadata_bitrate,
                                                         info.bitrate);

                        trackInfoTitle = title;
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform's line separator.
                        trackInfoShoutcast = status + lineSeparator
                                             + currentListeners + lineSeparator
                                             + peakListeners + lineSeparator
                                             + maxListeners + lineSeparator
                                             + bitrate;
                    }
                    else {
                        title = item.title;
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }

                    // A live stream has no tag fields, so the artist, album and year sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio598161.this.showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Returns "audio_event" every time, as the lower-casing works on a fixed string.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }


    // Call this only when GUI shows the changed shuffle mode.
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only tints it primaryColor; SEQUENTIAL
                // and any other mode reset the drawable and use secondaryColor.
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to both this screen's list and the service's list, updates the icon, stores
     * the mode name under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;

                if (playlist != null) {
                    // If the service's list already shares its order with the local list just
                    // shuffled, it is not shuffled again, which keeps the two orders equal.
                    needShuffle = ! audioPlaylist.sharesOrderWith(playlist);
                }

                if (needShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit() writes synchronously; loadShuffleMode() reads the same key on the next
                // getShuffleMode().
                editor.putString(PLAYLIST_MODE_SUFFIX, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void previousTrack() {
        // While the service plays this list the step is sent to the service as an intent;
        // otherwise only the local current index moves and the rows redraw, with no playback
        // started.
        if (isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else {
            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter p = recyclerView.getAdapter();

                if (p != null) {
                    p.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }


    private void nextTrack() {
        // Same split as previousTrack(); the local advance is marked MANUAL.
        if (isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter p = recyclerView.getAdapter();

                if (p != null) {
                    p.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }


    // Call this only when GUI shows the changed repeat mode.
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (newRepeatMode) {
                // OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon
                // in primaryColor, ALL_TRACKS the plain icon in primaryColor.
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode() while the local list's
     * field is set directly; the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_SUFFIX, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * A system-sound request waiting on permission: the menu group (1 to 3) and the playlist
     * position. -1 in both means nothing is pending, and each path that ends a request resets
     * both.
     */
    private int pendingSaveType = -1;
    private int pendingSaveIndex = -1;


    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or a
     * tap outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }


    /**
     * Records the request, then either asks for storage write permission or, when already granted,
     * sets the sound now. The menu group is the permission request code, so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private void requestStorageAndSave(int ringtoneType, int trackIndex) {
        pendingSaveType = ringtoneType;
        pendingSaveIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms first; OK requests the permission, while
            // negative or cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio598161.this,
                                                                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    pendingSaveType);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingSaveType = -1;
                                                  pendingSaveIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingSaveType = -1;
                                          pendingSaveIndex = -1;
                                      }
                                  });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  ringtoneType);
            }

            // Returns without clearing the pending fields; onRequestPermissionsResult or the
            // dialog listeners deal with them.
            return;
        }

        // Menu group to sound type: 1 gives 1, 2 gives 2, 3 gives 4; any other group sets nothing.
        switch (ringtoneType) {
            case MENU_GROUP_RINGTONE:     setAsSound(trackIndex, SOUND_TYPE_RINGTONE); break;
            case MENU_GROUP_NOTIFICATION: setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION); break;
            case MENU_GROUP_ALARM:        setAsSound(trackIndex, SOUND_TYPE_ALARM); break;
        }

        pendingSaveType = -1;
        pendingSaveIndex = -1;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStorageAndSave(); an empty or denied result sets nothing.
        // The pending fields are cleared in every case, including codes handed to the parent.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSaveIndex, SOUND_TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSaveIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSaveIndex, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSaveType = -1;
        pendingSaveIndex = -1;
    }


    /**
     * Kept apart from the permission request codes 1 to 3; onActivityResult uses it to spot the
     * return from the system write-settings screen.
     */
    private static final int REQUEST_CODE_ManageWriteSettings = 50;


    /**
     * Used when the app may not write system settings. OK opens the system screen for this
     * package; on return onActivityResult checks again and, if allowed, goes on to the storage
     * step.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingSaveType = ringtoneType;
        pendingSaveIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.evnevio.cakmadae"));
                                          startActivityForResult(intent, REQUEST_CODE_ManageWriteSettings);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingSaveType = -1;
                                          pendingSaveIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingSaveType = -1;
                                  pendingSaveIndex = -1;
                              }
                          });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case REQUEST_CODE_ManageWriteSettings:
                // The result code is ignored; only canWriteSettings() after the return decides. If
                // allowed and a request is still pending, the storage check runs next and may ask
                // for a second permission.
                if (canWriteSettings()) {
                    if (pendingSaveType != -1 && pendingSaveIndex != -1) {
                        requestStorageAndSave(pendingSaveType, pendingSaveIndex);
                    }
                }
                else {
                    pendingSaveType = -1;
                    pendingSaveIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Flipped by BlinkRunner on each tick; true means the next tick makes the time view visible.
     */
    private boolean titleBlink = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();


    // Toggles the current time view while playback is paused.
    class BlinkRunner implements Runnable {
        @Override
        public void run() {
            // Nothing happens until the current time view has been found by setCurrentTimeText().
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
                titleBlink = ! titleBlink;
            }
        }
    }


    /**
     * Runs BlinkRunner; started when playback pauses on this list and stopped by stopTitleBlink().
     */
    private BlinkController blinkTimer = new BlinkController(new BlinkRunner());


    /**
     * Whether Playlist.isExpandable judges the track arrays to need the playlist manager; when
     * true the list comes from the manager and is saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, a service connection or playlist refresh plays track 0 if no AutoPlayTrack was
     * asked for.
     */
    private boolean refreshPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the menu exists or when refresh is removed; its action
     * view shows a spinner during expansion.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true for expandable lists.
     */
    private boolean needRefresh;


    /**
     * The list on screen; replaced when the manager loads or expands, and replaced by the
     * service's own list object when both are the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCache;
    private SeekBar seekBar;
    /**
     * Set on binding; onStop unbinds but keeps this reference, and onDestroy clears it.
     */
    private AudioService audioService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle(); compared with no_track to decide whether to overwrite
     * the title, and saved across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Resource id of the app name, used in share text when a track gives nothing to describe.
     */
    int appNameResId = -1;

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the shown one and
     * goes to the service, a failed load starts an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the same playlist as the one shown before the swap; only then are its
                // start position reset and the new list set again.
                boolean seekPosValid = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences, so the saved choice overrides whatever the loaded
                // list held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio598161_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track over to the new list before the adapter
                    // and icons are refreshed.
                    expandPlaylistUpdate(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager; an expanded list is not
                    // saved here because expandPlaylist() asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (seekPosValid) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list restarts the time blink, since the list swap
                    // does not bring a fresh Paused broadcast.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be loaded, so the resource arrays are expanded instead; that
                // ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean seekPosValid = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio598161_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandPlaylistUpdate(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (seekPosValid) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner shown by expandPlaylist() is hidden here even when no list came
                // back.
                hideRefreshAction();
            }
            else if ("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the shown title is untouched.
                String statusText = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The STATUS extra is a PlaylistStatus name; valueOf throws for an unknown
                    // one.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The running sync, cancelled by startCacheSync() before a new one and by onStop().
     */
    private CacheSyncTask cacheTask;

    /**
     * The bound cache service; kept after unbinding in onStop.
     */
    private AudioCacheService cacheService;

    /**
     * True between onServiceConnected and onStop; onStart starts and binds again only while it is
     * false.
     */
    private boolean cacheBound;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Semi-opaque white until applyTheme() reads the theme: alpha 0xdf is 223 of 255.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int swatchColor;
    /**
     * Context menu feature switches; each starts true and nothing in this class assigns them
     * again.
     */
    private boolean ringtoneEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; used once on
     * service connection or playlist refresh and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * serviceBinding is set when bindService() is called, serviceBound when the connection
     * arrives; onStart checks both so no second bind is requested while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Setting cacheBound lets onStop unbind and stops onStart from binding again.
            cacheService = (AudioCacheService)((AudioServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete(CACHE_CURRENT_FILENAME);
            // On a rebind the index is already loaded and no LOADED follows, so the sync starts
            // here too.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value here, so a running sync can go on reading it.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Binds the AudioService: refreshes the controls, hands over or adopts the playlist, then
     * honours any autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((AudioServiceBinder)service).serviceRef.get();
            // serviceBinding stays true until onStop resets both flags.
            serviceBound = true;

            // The seek bar needs the service to read duration and position, so it is synced as
            // soon as the reference is set.
            updateSeekBar();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // An idle service with no tracks gets this list, from position 0 and without
                // autoplay.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter pl = (PlaylistAdapter)recyclerView.getAdapter();

                    if (pl != null) {
                        pl.setPlaylist(audioPlaylist);
                    }
                }

                // An AutoPlayTrack from the launching intent wins over refreshPending; both are
                // used at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Modes may come from the service's list when no preferences exist, so the icons are
            // refreshed after binding.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service position once a second while it plays, reposting itself on the seek bar;
     * reposting stops once isPlaying() is false. updateSeekBar() starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent; null only when no preferences
     * object is returned. valueOf throws if the stored name is not a mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SUFFIX,
                                                                     Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }

        return repeatMode;
    }


    /**
     * Same as loadRepeatMode() for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SUFFIX,
                                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }

        return mode;
    }


    /**
     * Settings.System.canWrite() exists from Android M on; before that true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }


    /**
     * True when the service's list is the same playlist as the shown one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result;

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    // Without a menu item yet, remembers to show the progress once the menu is created.
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // A ProgressBar set as the action view replaces the refresh icon with a spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }


    /**
     * Clearing the action view brings back the icon, and the pending flag is dropped so a later
     * menu rebuild does not show a spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }

        progressWhenReady = false;
    }


    /**
     * True for a non-null URI other than the last failed one. Example: after a failed fetch of
     * "x", isNewHtml("x") is false and isNewHtml("y") is true; null always gives false.
     */
    private boolean isNewHtml(final String html) {
        if (html != null && ! html.equals(lastBadHtml)) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Uses the activity's own preferences from getPreferences(), apart from getPrefs(); listIndex
     * defaults to 0.
     */
    private void restoreListPosition() {
        final int listIndex;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void saveListPosition() {
        if (layoutManager != null) {
            // RecyclerView returns -1 when no row is fully visible, for example on an empty list;
            // that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Preferences come first; the fallback chain, local list then service then OFF, applies only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Same order as getRepeatMode(), ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * A fixed file name, so the stored shuffle and repeat modes are the same for every list that
     * uses it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evnevio.cakmadae.AudioActivity", Context.MODE_PRIVATE);
    }


    private void setTotalTimeText(final String text) {
        // Looked up lazily because the controls come from an inflated stub.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTrackTitle(final String title) {
        // statusText is updated even when no title view is found, so later checks and
        // onSaveInstanceState see the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * Resyncs every player control with the service. When the service holds this list, the bar is
     * enabled, sized to the duration and polled while playing; otherwise all controls reset to the
     * no-track state.
     */
    private void updateSeekBar() {
        // Looked up on each call because onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Before the service is prepared neither duration nor position is read, and the
                // bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown yet or it
                    // reads no_track, so an error or stream text already shown is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String totalTime;
                    String currentTime;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }

                    Audio598161.this.setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener on each call; only changes made by the user's touch seek, and
                // only while the service holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter pl = recyclerView.getAdapter();

                if (pl != null) {
                    pl.notifyDataSetChanged();
                }
            }
        }
    }


    private void updatePlayPauseButtons(boolean currentlyPlaying) {
        // At most one of play and pause is visible: pause only when the caller reports playing and
        // the service holds this list.
        boolean isPlaying = currentlyPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void stopTitleBlink() {
        // The blink may stop in its hidden phase, so the time view is made visible again.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * phone service for ringtones; the first failure shows a toast and returns. SetRingtoneService
     * does the work, given the item, the list's asset folder and the type.
     */
    private void setAsSound(int itemPosition, int type) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();

            return;
        }

        Playlist audioPlaylist = playlist;
        AudioItem reqItem = null;

        if (audioPlaylist != null) {
            // An invalid position leaves reqItem null, which ends in the could-not-get-item toast.
            if (audioPlaylist.isValidIndex(itemPosition)) {
                reqItem = audioPlaylist.getItem(itemPosition);
            }
        }
        else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();

            return;
        }

        if (reqItem != null) {
            if (reqItem.type.isLiveStream()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                               Toast.LENGTH_LONG).show();

                return;
            }

            if (! hasPhoneService() && type == SOUND_TYPE_RINGTONE) {
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();

                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_ITEM", reqItem);
            intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
            intent.putExtra("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        }
        else {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();

            return;
        }
    }


    /**
     * Used inside the toast messages of setAsSound(); any type other than the three sound types
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final int msgId;

        switch (type) {
            case SOUND_TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands this screen's list to the service first, so it takes over from any other
            // list; the current index picks the track, 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentIndex = 0;

                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                previousTrack();
            }
            else if (id == R.id.next) {
                nextTrack();
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
                // of the two.
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();

                if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode;

                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (curRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as -1 for a row with no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598161_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Reuses one Toast, so rapid mode changes replace its text instead of adding new toasts.
     */
    private void showToast(String message) {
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


    private Toast toast = null;


    /**
     * Receives SetRingtoneService's success and error broadcasts; neither one changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evnevio.cakmadae.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Publishes a list built with name, modes and id as the manager's current playlist, then asks
     * the manager to expand the track arrays into it and save the result; the spinner stays until
     * EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnevio.cakmadae.Audio598161.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio598161_PlaylistManager.class);

        Playlist.PlaylistBuilder loadExpandList = new Playlist.PlaylistBuilder(this);
        loadExpandList.name = "Audio598161/playlist_0";
        loadExpandList.loadMode = Playlist.LoadMode.AUTOMATIC;
        loadExpandList.shuffleMode = getShuffleMode();
        loadExpandList.repeatMode = getRepeatMode();
        loadExpandList.playlistId = getClass().getName();

        Audio598161_PlaylistManager.setCurrentPlaylist(loadExpandList.build());

        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio598161_track_files);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio598161_track_titles);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio598161_track_descriptions);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio598161_track_types);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }


    /**
     * Inflates the controls stub, wires the buttons, restores dialog and title state, reads the
     * autoplay request and then chooses how to get the list: wait for a manager job already
     * running, schedule a load of the saved file, or build it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio598161_activity_title);

        ViewStub v = (ViewStub)findViewById(R.id.music_controls);

        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            v.setInflatedId(View.NO_ID);

            View vg = v.inflate();

            if (vg == null) {
                v.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set before anything below that redraws rows, which reads the adapter through it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId starts at -1, so the app name's resource id is read into it once per
        // instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean firstTimeConfigChange = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A recreation with the info dialog open or a fetch in progress makes the playlist
            // load below use a max age of 0.
            firstTimeConfigChange = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                firstTimeConfigChange = true;
            }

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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            firstTimeConfigChange = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // A manager job already running, for instance across a rotation, is not started again; its
        // broadcast delivers the list. Expandability is computed on a fresh start and kept from
        // the saved state otherwise.
        if (Audio598161_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                               R.array.Audio598161_track_types,
                                                               R.array.Audio598161_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio598161_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio598161_track_types,
                            R.array.Audio598161_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = 0;

                // Example: a normal launch uses MAX_PLAYLIST_AGE, 86,400,000 ms, while a
                // recreation with the info dialog open passes 0.
                if (! showingTrackInfo && ! firstTimeConfigChange) {
                    maxAge = MAX_PLAYLIST_AGE;
                }

                schedulePlaylistLoad(maxAge);
            }
            else {
                // A list that needs no expansion is built from the resource arrays synchronously
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio598161/playlist_0";

                Playlist.PlaylistBuilder loadDisplayList = builder.fromResources(this,
                                          R.array.Audio598161_track_files,
                                          R.array.Audio598161_track_titles,
                                          R.array.Audio598161_track_descriptions,
                                          R.array.Audio598161_track_types);
                loadDisplayList.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadDisplayList.shuffleMode = getShuffleMode();
                loadDisplayList.repeatMode = getRepeatMode();
                loadDisplayList.playlistId = getClass().getName();

                playlist = loadDisplayList.build();

                refreshPlaylistView();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme() to take the colours from the toolbar theme.
        applyTheme(-1);
    }


    private static final String PLAYLIST_MODE_SUFFIX = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SUFFIX = "REPEAT_MODE";


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view, so the restored dialog reopens where it
        // was.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Managed dialogs: each id is created once and reused, and onPrepareDialog refills it every
     * time it shows; removeDialog() drops the instance so the next show creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                       .setView(trackInfoView)
                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_SHOW_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only matters while a fetch is running; the fields are cleared
                        // so a late result is not tied to this request.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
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
     * Moves the local index, then, when the adapter has an item there and the service is known,
     * hands it the list and sends PLAY with that index. If the service is not yet bound, the same
     * intent is used to bind and the seek bar waits for onServiceConnected.
     */
    private void playTrack(int position) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter p = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (p != null) {
            item = p.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", position);

            startService(intent);

            // The title view is looked up again on its next use.
            titleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }


    /**
     * Carries the service's current track over to a newly loaded list and hands that list to the
     * service; if the service holds a different playlist altogether, nothing changes.
     */
    private void expandPlaylistUpdate(Playlist loadedList) {
        int pos;
        AudioItem newItem;

        if (audioService != null && loadedList != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                // equals() tests for the very list on screen; isSamePlaylist() tests whether the
                // loaded list is the same playlist as the service's.
                if (! audioPlaylist.equals(playlist)) {
                    if (! audioPlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }

                    pos = audioPlaylist.getCurrentIndex();

                    // The service's index is reused when it still points at its current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URI. Example: the service is on index 3 but playing X, and X sits at 5 in
                    // the new list, so the new index is 5.
                    if (pos == -1 || ! AudioItem.areSame(audioPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        newItem = audioService.getCurrentItem();

                        if (newItem != null) {
                            pos = loadedList.indexOf(newItem);

                            if (pos == -1) {
                                pos = loadedList.indexOfUri(newItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }

                    // A position not found in the new list leaves its current index as the manager
                    // set it.
                    if (loadedList.isValidIndex(pos)) {
                        loadedList.setCurrentIndex(pos);
                    }
                }

                // The play state is copied even when the service already holds the shown list.
                loadedList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }


    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch colour; only the accent is then applied.
        if (color != -1) {
            swatchColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyTheme(accentColor);
    }


    /**
     * With an accentColor of -1, primaryColor comes from the toolbar theme, and stays as it was when
     * that theme does not resolve. secondaryColor equals primaryColor unless the theme supplies its own.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                int primaryColorValue = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));

                accentColor = primaryColorValue;
                primaryColor = primaryColorValue;
            }
        }
        else {
            primaryColor = accentColor;
        }

        // The shuffle and repeat indicators use secondaryColor; every other control uses
        // primaryColor.
        secondaryColor = primaryColor;

        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleId), primaryColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView)findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable lists, and a spinner asked for before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    private static final String CACHE_CURRENT_FILENAME = "Audio598161_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed to the manager as the saved list's
     * maximum age on a normal launch.
     */
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;
    /**
     * File the manager loads and saves the expanded list in; also passed to the autoplay reload
     * intent.
     */
    private static final String PLAYLIST_FILENAME_ = "Audio598161_playlist.json";


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Item ids are playlist positions set by onCreateTrackContextMenu(), and the group id picks the
     * action. An id of -1 goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        if (id != -1) {
            boolean trackEvent = false;

            switch (item.getGroupId()) {
                // Only the item is recorded here; the fetch starts in onPrepareDialog when the
                // progress dialog is shown.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem reqItem = playlist.getItem(id);

                        if (reqItem != null) {
                            pendingItem = reqItem;
                            showDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // The write-settings check comes first; storage permission comes next, and only
                // then is the sound set.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(MENU_GROUP_RINGTONE, id);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_RINGTONE, id);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(MENU_GROUP_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION, id);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(MENU_GROUP_ALARM, id);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_ALARM, id);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        int errorMessageId;

                        if (playlist != null) {
                            AudioItem reqItem = playlist.getItem(id);

                            if (reqItem != null) {
                                String description = describeTrack(reqItem);

                                // describeTrack() returns "" when neither title nor URI is set, so
                                // the app name fills the listening_to string.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                                            AppInfo.getName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Builds a PLAY intent for AudioService naming this track, list and manager
                // prefix, wraps it in a PendingIntent and hands it to the cache service with the
                // download request and autoplay set.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem reqItem = playlist.getItem(id);

                        if (reqItem != null && reqItem.isDownloadable() && ! reqItem.type.isLiveStream()) {
                            // Fresh request codes from RequestCodes.next() for both PendingIntents
                            // keep them from matching earlier ones built from equal intents.
                            int requestCode = RequestCodes.next();
                            Playlist playInfo = playlist;
                            String title = reqItem.title;

                            intent = new Intent("com.evnevio.cakmadae.audio.action.PLAY", null, this,
                                                AudioService.class);
                            intent.putExtra("com.evnevio.cakmadae.extra.TRACK_INDEX", id);
                            intent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);

                            if (playInfo != null) {
                                intent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_ID", playInfo.id);
                            }

                            intent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio598161_PlaylistManager.getActionPrefix());

                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.evnevio.cakmadae.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that asks the playlist
                            // manager to load the saved list file.
                            Intent listenerIntent = Audio598161_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME_);
                            intent.putExtra("com.evnevio.cakmadae.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), listenerIntent, 0));

                            PendingIntent callbackIntent = PendingIntent.getService(this,
                                    requestCode,
                                    intent,
                                    0);

                            if (callbackIntent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(reqItem.uri, false, true, callbackIntent);
                                }
                                else {
                                    intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", reqItem.uri);
                                    intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY_INTENT", callbackIntent);

                                    startService(intent);
                                }

                                trackEvent = true;
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem reqItem = playlist.getItem(id);

                        if (reqItem != null && reqItem.isDownloadable() && ! reqItem.type.isLiveStream()) {
                            // Without a bound cache service the download goes through an action
                            // intent with autoplay off.
                            if (cacheService == null) {
                                intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", reqItem.uri);
                                intent.putExtra("com.evnevio.cakmadae.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else {
                                cacheService.download(reqItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem reqItem = playlist.getItem(id);

                        if (reqItem != null) {
                            cacheService.cancelDownload(reqItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_CACHED:
                    playTrack(id);
                    trackEvent = true;
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track; other rows do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent newIntent = new Intent(audioService.getPauseAction(),
                                                          null,
                                                          this,
                                                          audioService.getClass());
                            startService(newIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent newIntent = new Intent(audioService.getStopAction(),
                                                          null,
                                                          this,
                                                          audioService.getClass());
                            startService(newIntent);
                        }
                    }
                    break;

                // Sets the item's cached size to 0. When the row is the service's current track
                // the service is also sent back to 0, and the rows redraw after any change.
                case MENU_GROUP_CLEAR_CACHED:
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                            }

                            cleared = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            cleared = true;
                        }

                        if (cleared) {
                            RecyclerView.Adapter p = recyclerView.getAdapter();

                            if (p != null) {
                                p.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem reqItem = playlist.getItem(id);

                        if (reqItem != null) {
                            // Without a bound cache service the delete goes through an action
                            // intent to AudioCacheService.
                            if (cacheService == null) {
                                intent = new Intent("com.evnevio.cakmadae.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                intent.putExtra("com.evnevio.cakmadae.extra.FROM_URI", reqItem.uri);

                                startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(reqItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            // Any group handled above consumes the selection, even when a check inside it did
            // nothing.
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode = null;

        // Shuffle items leave handled false, so the parent also sees them; repeat items count as
        // handled only when a list exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = null;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so restoreListPosition() returns to it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text prefers the service's current title and URI. Otherwise the local
            // current track is described, and with nothing to say the app's name fills the
            // listening_to string.
            case R.id.share:
                String msg = "";
                AudioItem currentItem;

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeTrack(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                                    AppInfo.getName(this, appNameResId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; onRestart passes it as the maximum age when
     * reloading a saved list.
     */
    private static final long PLAYLIST_REFRESH_INTERVAL = 1000L * 60L * 60L * 24L;


    /**
     * Creates the adapter on first use and later swaps its list, then restores the scroll position
     * and handles a pending autoplay against the service's state.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio598161));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track starts only while the service is stopped or is paused on another
            // list. The request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! sameAudioPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! sameAudioPlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Binds to the audio service unless bound or binding, starts and binds the cache service,
     * registers the four local receivers and syncs the controls; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService(), so a second onStart before the connection
        // arrives does not bind twice.
        if (! serviceBound && ! serviceBinding) {
            Intent startIntent = new Intent("com.evnevio.cakmadae.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);

            serviceBinding = true;
            startIntent.putExtra("com.evnevio.cakmadae.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The start keeps the cache service alive across unbinding; it never stops itself.
        if (! cacheBound) {
            Intent cacheIntent = new Intent("com.evnevio.cakmadae.AudioCache.action.START",
                                            null,
                                            this,
                                            AudioCacheService.class);

            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.evnevio.cakmadae.AudioCache.broadcast.LOADED");

            cacheFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.evnevio.cakmadae.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Local broadcasts reach only receivers in this process.
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevio.cakmadae.broadcast.STATE_CHANGED");

            filter.addAction("com.evnevio.cakmadae.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnevio.cakmadae.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnevio.cakmadae.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnevio.cakmadae.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.evnevio.cakmadae.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.evnevio.cakmadae.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evnevio.cakmadae.Audio598161.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Syncs the controls with whatever the service was doing while this screen was stopped.
        updateSeekBar();
    }


    /**
     * Cancels a sync that is still running and starts a new one.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            // cancel(true) may interrupt the worker; the loop also stops at its next isCancelled()
            // check.
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }


    /**
     * Asks the manager to load the saved JSON file no older than maxAge milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.evnevio.cakmadae.Audio598161.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio598161_PlaylistManager.class);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_);
        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position for the next restoreListPosition().
        saveListPosition();
        retaining = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Lists built from resources need no reload after a restart.
        if (! playlistExpandable) {
            return;
        }

        AdHelper.onActivityRestart();

        // An EXPANDED status expands again; a SAVED status reloads the file with a one-day maximum
        // age; any other status does nothing.
        PlaylistStatus status = Audio598161_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            schedulePlaylistLoad(PLAYLIST_REFRESH_INTERVAL);
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * The intent carries only the file name, so playlist is published as the manager's current
     * list first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnevio.cakmadae.Audio598161.PlaylistManager.action.SAVE",
                null,
                this,
                Audio598161_PlaylistManager.class);

        intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_);
        Audio598161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is started while a save or an expansion is still running.
            if (! Audio598161_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived yet, and resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service reference is kept, because a cancelled sync may still be reading it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again on next use.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping the service reference keep late callbacks from working
        // on a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    private View trackInfoView;


    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (! showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            String text;

            if (textView != null) {
                text = null;

                // An empty title shows track_has_no_title instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                }
                else {
                    text = getString(R.string.track_has_no_title);
                }

                textView.setText(text);
            }


            View container = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section, with its heading and divider, shows only when its text is non-empty;
            // artist, album, year, stream info and description all follow this rule.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (container != null) {
                    container.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            container = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (container != null) {
                    container.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            container = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (container != null) {
                    container.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            container = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (container != null) {
                    container.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            container = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scroller != null) {
                        // Posted so the scroll is applied after the new text has been laid out.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (container != null) {
                    container.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_SHOW_TRACK_INFO_PROGRESS) {
            // Starts the fetch for pendingItem: live streams use MetadataFetchTask unless the URI
            // failed last time, assets open a descriptor under the list's folder, and other items
            // read the URI.
            final AudioItem reqItem = pendingItem;

            if (reqItem == null) {
                // Posted, so the dialog is removed after this prepare call has returned.
                if (handler != null) {
                    handler.post(new ResetRunnable(this));
                }

                return;
            }

            if (reqItem.type.isLiveStream()) {
                if (isNewHtml(reqItem.uri)) {
                    pendingItem = reqItem;

                    MetadataTrackCallback callback =
                            new MetadataTrackCallback(this, reqItem);

                    MetadataFetchTask newTask = new MetadataFetchTask(callback);
                    pendingTask = newTask;

                    newTask.execute(reqItem.uri);
                }
                else {
                    showTrackInfo(reqItem, StreamInfo.empty());
                }
            }
            else {
                pendingItem = reqItem;
                TrackInfoListener listener = new TrackInfoListener(this, reqItem);

                if (reqItem.isAsset()) {
                    String folderTrack = reqItem.uri;

                    AssetMetadataTask newTask = new AssetMetadataTask(listener);
                    pendingTask = newTask;

                    try {
                        String assetFolder = playlist != null ? playlist.folder : null;

                        if (assetFolder != null && ! "".equals(assetFolder)) {
                            // Example: folder "tracks" and URI "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder uses the URI alone.
                            folderTrack = assetFolder + "/" + folderTrack;
                        }

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(folderTrack);
                        newTask.execute(assetFileDescriptor);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new IoErrorRunnable(this, reqItem));
                        }
                    }
                }
                else {
                    StreamMetadataTask newTask = new StreamMetadataTask(listener);
                    pendingTask = newTask;
                    newTask.execute(reqItem.uri);
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries matching the current modes each time the menu is shown.
        final MenuItem shuffleModeGroupItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu = null;
        MenuItem shuffleModeItem;

        if (shuffleModeGroupItem != null) {
            shuffleSubMenu = shuffleModeGroupItem.getSubMenu();

            if (shuffleSubMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeGroupItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu = null;
        MenuItem repeatModeItem;

        if (repeatModeGroupItem != null) {
            repeatSubMenu = repeatModeGroupItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResourceId = R.id.repeat_mode_off;

                // ONE_TRACK and ALL_TRACKS tick their own entries; any other mode ticks
                // repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeResourceId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                repeatModeItem = repeatSubMenu.findItem(repeatModeResourceId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected() reads
        // back as the playlist index.
        Playlist playList = playlist;
        AudioItem item = null;

        if (playList != null && playList.isValidIndex(position)) {
            item = playList.getItem(position);

            if (item != null) {
                String trackTitle = item.title;

                menu.setHeaderTitle(trackTitle);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Only a downloadable, non-live track is offered by its cache state: delete when
            // cached, cancel while queued or downloading, otherwise download (and play).
            if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                // With no bound cache service an empty cache item is checked, so the entries
                // follow whatever state CacheItem.empty() holds.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();

                if (cacheItem.cached) {
                    menu.add(MENU_GROUP_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
}
