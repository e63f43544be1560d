/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, with each job
 * chosen by an action string built from a common prefix. Each step records a PlaylistStatus both
 * in a volatile field and in a private SharedPreferences store, so static helpers such as
 * readStatus and isLoadingOrExpanding can check progress from elsewhere. Results go out as local
 * broadcasts. A successful load or expansion also replaces the static currentPlaylist and notifies
 * AudioService. CANCEL is caught in onStartCommand, which sets a flag and cancels the active
 * PlaylistFile or PlaylistExpander; the worker checks these after each step.
 */
package com.evnevio.cakmadae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598169_PlaylistManager extends IntentService
{
	public Audio598169_PlaylistManager()
	{
		super("Audio598169_PlaylistManager");
		// Starting at UNKNOWN gives status.name() in the broadcasts a value even before the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix()
	{
		return "com.evnevio.cakmadae.Audio598169.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist accept a file of any age. The 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio598169_PlaylistManager.class);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * The new PlaylistFile is kept in the field so that onStartCommand and onDestroy can cancel it
	 * while it loads. This returns null when the file is stale, missing, unreadable, failed or
	 * cancelled. In the failed and cancelled cases no status is set here, so the caller's LOADING
	 * remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before load, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.savedTimeMillis;
					// With maxAgeMillis 86400000 and a file saved 90000000 ms ago, age exceeds the
					// limit and the status becomes STALE. A negative age, meaning a saved time in
					// the future, is rejected whenever a limit is set.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND and no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replacing the playlistFile field here means a later cancel or onDestroy sees the save
	 * object, not an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences statusStore = cw.getSharedPreferences("com.evnevio.cakmadae.Audio598169.PlaylistManager", Context.MODE_PRIVATE);
		if (statusStore != null)
		{
			if (statusStore.contains("STATUS"))
			{
				// putStatus stores the enum constant's name, and valueOf turns it back into the
				// constant. A missing key leaves UNKNOWN.
				s = PlaylistStatus.valueOf(statusStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	/**
	 * This field is static, so it is shared across service instances and static callers.
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it, and the EXPAND and SAVE
	 * actions read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME");
				// The default is 1000*60*60*24 = 86,400,000 ms, or one day.
				long maxAge = intent.getLongExtra("com.evnevio.cakmadae.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Three cancel sources are checked: the flag, the file's own state, and any
					// expander left on this instance. A cancelled load reports CANCELLED_LOADING
					// instead of loaded or not loaded.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is copied once, so a replacement made elsewhere during
				// expansion does not switch playlists partway through.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String id = playlist.id;
					int filesId = intent.getIntExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.evnevio.cakmadae.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.evnevio.cakmadae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.evnevio.cakmadae.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME");

					// A save runs only when requested and the filename is not empty. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.evnevio.cakmadae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The expander is kept in the field so that CANCEL can stop it
								// during addTracks or build.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);

									// The metadata is copied onto the expander before build, so
									// the expanded playlist keeps the original's description,
									// author, category and image.
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.imageUrl = playlist.imageUrl;

									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Expander cancellation is checked first, so a cancel during the build wins
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The save comes after the broadcast, and by then currentPlaylist already
						// holds the expanded playlist.
						if (saveAfterExpansion)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// SAVING is set again inside savePlaylist. Whatever currentPlaylist holds is
				// saved, and null gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As a side effect, the loaded playlist becomes the current one, and only when it is
			// non-null.
			currentPlaylist = playlist;
			intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Including the status lets receivers tell STALE, NOT_FOUND or ERROR_LOADING apart.
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		// This uses the same store name as readStatus, which is how the static helpers see the
		// service's progress.
		SharedPreferences statusStore = getSharedPreferences("com.evnevio.cakmadae.Audio598169.PlaylistManager", Context.MODE_PRIVATE);
		if (statusStore != null)
		{
			SharedPreferences.Editor statusEditor = statusStore.edit();
			if (statusEditor != null)
			{
				statusEditor.putString(key, value.name());
				statusEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when non-null, so receivers must handle
		// either being absent.
		intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.evnevio.cakmadae.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent runs on the worker, so CANCEL takes
		// effect at once instead of waiting behind the running job. The CANCEL intent still goes
		// to super and is later ignored in onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses broadcastManager, so it must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// When status is SAVING, the loader is not marked cancelled, so a save in progress keeps
		// its PlaylistFile state.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isReading()))
		{
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while the
	 * worker thread reads them.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These helpers read the stored status, not the field, so a caller needs only a
	 * ContextWrapper, not a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.EXPANDING;
	}
}
