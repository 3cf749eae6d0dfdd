/*
 * Runs playlist work on an IntentService worker thread: LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, while CANCEL is caught earlier in onStartCommand on the main
 * thread, where it sets the flag and the loader and expander states that the worker checks. Each
 * step records a PlaylistStatus both in a volatile field and under "STATUS" in a private
 * SharedPreferences file, which the static getStatus and is* helpers read from any context. A
 * successful load or expansion replaces the static currentPlaylist. EXPAND and SAVE take that
 * playlist as their input, so they need a prior LOAD or setCurrentPlaylist. Results go out as
 * broadcasts carrying filename, status or playlist id extras.
 */
package com.mivorio.dev640283.app689867;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213099_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * read it and cancel it on the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by EXPAND and kept afterwards, so a later LOAD also checks whether this expander
	 * was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set by this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, and onDestroy leaves the loader alone while it is SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on a CANCEL intent; LOAD and EXPAND check it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them.
	 */
	private static Playlist currentPlaylist = null;

    public Audio213099_PlaylistManager()
    {
        super("Audio213099_PlaylistManager");
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * With maxAge 86,400,000 (one day) and a file modified 90,000,000 ms ago, the age exceeds
	 * maxAge, so the result is null and the status is STALE. A maxAge of zero or less turns the
	 * age check off. A negative age, meaning a file time in the future, also counts as stale.
	 * Every outcome other than FRESH returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Reading happens only while the loader is neither cancelled nor failed after
				// open; otherwise the result stays null, and a failed file is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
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
	 * Reads the value that setStatus persisted, so callers see the latest step even after the
	 * service has stopped. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			String statusName = (sharedPreferences.contains("STATUS")
					? sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					: PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips saving and goes straight to
	 * ERROR_SAVING with an error broadcast. On success it sends PLAYLIST_SAVED and returns before
	 * reaching that path. An IOException falls through to it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save also replaces the loader field, so a CANCEL during saving sets this
			// loader's state, while onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a receiver of the broadcast that follows sees the new value
	 * when it calls getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always included, so receivers tell errors from cancellations by
	 * STATUS. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving here.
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
		// The loader is cancelled only when the status is not SAVING, so a save that is under way
		// is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is set before the file is read, so observers see it for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra, a saved playlist stays fresh for one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					// A load counts as cancelled if the flag was set, the loader was cancelled,
					// or a stale expander from an earlier EXPAND was cancelled; any of these wins
					// over a playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so a receiver
							// calling getCurrentPlaylist gets it. The status stays at FRESH from
							// loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The source is read once into a local, so a concurrent setCurrentPlaylist cannot
				// change it midway.
				Playlist original = currentPlaylist;
				if (original != null)
				{
					Playlist playlist = null;
					String originalId = original.id;

					// A missing extra gives id 0, and getStringArray(0) throws NotFoundException,
					// which ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so the flag is read. savePlaylist
					// then reports ERROR_SAVING for it.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(this, original.id, original.title);
							if (expander != null)
							{
								try
								{
									String[] mediaFiles = res.getStringArray(filesResId);
									String[] trackTitles = res.getStringArray(titlesResId);
									String[] trackDescriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The local keeps the chain on this expander even if the field
									// is reassigned. Copying the original's metadata carries it
									// over into the expanded playlist.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.description = original.description;
									currentExpander.imageUrl = original.imageUrl;
									currentExpander.creator = original.creator;
									currentExpander.link = original.link;
									playlist = currentExpander.addTracks(mediaFiles, trackTitles, trackDescriptions, trackTypes).toPlaylist();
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

					// A cancellation seen after building wins over a playlist that was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original as the current one. The
							// broadcast sends the new playlist's id.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever playlist is current; a null one ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
		// once instead of waiting behind running work. The intent still goes to super, reaches
		// onHandleIntent later and does nothing there.
		if (intent != null && "com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
