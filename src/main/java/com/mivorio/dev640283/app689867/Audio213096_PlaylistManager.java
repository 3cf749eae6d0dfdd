/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a broadcast and commits a status to shared preferences, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSaving helpers. A
 * loaded or expanded playlist is kept in a static field that callers read with getPlaylist, and a
 * SAVE request writes whatever that field holds. CANCEL intents arrive through onStartCommand on
 * the main thread and set flags that the worker checks after loading or expanding; the fields are
 * volatile for that handoff between threads.
 */
package com.mivorio.dev640283.app689867;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213096_PlaylistManager extends IntentService
{
	/**
	 * Set only by a CANCEL intent in onStartCommand, and nothing here clears it for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so onStartCommand and onDestroy act on whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by every service instance and by callers through getPlaylist and setPlaylist; the
	 * handlers here replace it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	public Audio213096_PlaylistManager()
	{
		super("Audio213096_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return Audio213096_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * @param filename
	 * @param maxAge max allowable age of playlist file in milliseconds; 0 = always load
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store == null) return result;
		try
		{
			long now = System.currentTimeMillis();
			this.store.open(this, filename);
			if (this.store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled open returns null and leaves the status at LOADING; onHandleIntent then
			// sees the cancelled loader and reports CANCELLED_LOADING.
			if (this.store.isCancelled() || this.store.isFailed()) return result;
			long age = now - this.store.lastModified; 
			// Example: with maxAge set to one day and a file last modified two days ago, age
			// exceeds maxAge, so the status becomes STALE and null is returned. A negative age,
			// from a modification time later than now, is also treated as stale.
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = this.store.readPlaylist(this);
			// Set even when readPlaylist returns null, so the status alone does not prove a playlist
			// was read.
			setStatus(PlaylistStatus.FRESH);
		}
		catch (final FileNotFoundException e)
		{
			// The caller then broadcasts PLAYLIST_NOT_LOADED with NOT_FOUND in its STATUS extra.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Reads back the status last committed by setStatus in any service instance, and returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS"))
		{
			return result;
		}
		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static void setPlaylist(Playlist newPlaylist)
	{
		Audio213096_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// creating a loader.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader also replaces the one that onDestroy inspects; onDestroy leaves it
		// unmarked while the status is SAVING.
		this.store = new Playlist.PlaylistLoader(playlist);
		if (this.store == null) { return; }
		try
		{
			this.store.save(this, filename);
			// PLAYLIST_SAVED is broadcast only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			final Intent saveNotify = new Intent();
			saveNotify.setAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveNotify.addCategory(Intent.CATEGORY_DEFAULT);
			saveNotify.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(saveNotify);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		final Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		prefsEditor.putString("STATUS", status.name());
		prefsEditor.commit();
	}
	
	/**
	 * Puts the current status field into the broadcast, so callers set the failure status first.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent error = new Intent();
		error.setAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			error.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			error.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both report true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A pending or running loader is marked cancelled unless the status is SAVING, in which
		// case it is left unmarked.
		if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning()))
		{
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Each intent is handled here on the worker thread, after any earlier intent has finished.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
				// Without this extra, a file older than one day counts as stale; a value of 0 or
				// less turns the age check off.
				long maxAge = intent.getLongExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL arrives is dropped instead of being published.
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadNotify = new Intent();
							loadNotify.setAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadNotify.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so receivers
							// that call getPlaylist get the new one.
							Audio213096_PlaylistManager.setPlaylist(playlist);
							loadNotify.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(loadNotify);
						}
					}
					else
					{
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING, and receivers read it from the STATUS extra.
						final Intent loadNotify = new Intent();
						loadNotify.setAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadNotify.addCategory(Intent.CATEGORY_DEFAULT);
						loadNotify.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS", this.status.name());
						loadNotify.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(loadNotify);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the currently published playlist and takes its id, title,
				// description, image, creator and link.
				final Playlist playlist = Audio213096_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// A missing resource-id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, and the request ends in ERROR_EXPANDING.
					final int filesId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the extra set to true. The filename is checked
					// here only against the empty string; savePlaylist turns a null filename into
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist result = null;
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);
							if (this.expander != null)
							{
								try
								{
									final String[] files = resources.getStringArray(filesId);
									final String[] titles = resources.getStringArray(titlesId);
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] trackTypes = resources.getStringArray(trackTypesId);
									// These settings are copied from the current playlist so the
									// expanded one keeps its description, image, creator and link.
									this.expander.description = playlist.description;
									this.expander.imageUrl = playlist.imageUrl;
									this.expander.creator = playlist.creator;
									this.expander.link = playlist.link;
									result = this.expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
								}
								catch (Resources.NotFoundException e)
								{
									// The playlist stays null, so a missing array
									// ends in ERROR_EXPANDING.
									e.printStackTrace();
								}
							}
						}
					}
					// The expander's cancel flag takes priority over a result, so a CANCEL during
					// addTracks discards the expanded playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						if (result != null)
						{
							final Intent expandNotify = new Intent();
							expandNotify.setAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandNotify.addCategory(Intent.CATEGORY_DEFAULT);
							Audio213096_PlaylistManager.setPlaylist(result);
							expandNotify.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.sendBroadcast(expandNotify);
						}
						// The save runs synchronously on this worker, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) this.savePlaylist(result, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the currently published playlist; if none has been set, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio213096_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
