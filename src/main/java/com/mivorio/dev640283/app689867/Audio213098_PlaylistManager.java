/*
 * Handles load, expand, save and cancel requests sent as intents and reports each outcome as a
 * broadcast; IntentService runs the requests one at a time on its worker thread. Loading reads a
 * file through Playlist.PlaylistLoader and accepts it only if it is recent enough. Expanding
 * builds a new playlist from four string-array resources plus metadata copied from the current
 * playlist, and can then save it. The playlist in use lives in a static field that other code
 * reaches through getPlaylist and setPlaylist. Each status change is also written to private
 * shared preferences, which is where getStatus and the is...() helpers read it.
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

public class Audio213098_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives any one service instance; it is replaced only after a
	 * successful load or expand, or through setPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status written to preferences; volatile because onDestroy reads
	 * it on the main thread while jobs write it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and expander of the current job, kept in fields so that onStartCommand and onDestroy,
	 * on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset, so once set, every later load or expand handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio213098_PlaylistManager()
	{
		super("Audio213098_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the loader is neither cancelled nor failed and the file passes the age
	 * check, setting NOT_FOUND, ERROR_LOADING or STALE on the way. A cancelled loader sets no
	 * status here; the caller detects it. The time is read before open, so the age is measured
	 * from the start of the request.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (! loader.isCancelled())
				{
					if (! loader.isFailed())
					{
						// A modification time in the future counts as stale.
						long age = now - loader.lastModified;
						// A max age of zero or less disables the age check; with the 24-hour
						// default, a file written 25 hours ago is STALE.
						if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis))
						{
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e)
			{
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
	 * Reads preferences rather than the field, so code outside the service sees the last stored
	 * status even when no instance is running. It returns UNKNOWN if nothing was stored, and
	 * valueOf throws if the stored name is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise a
	 * loader wrapping the playlist writes the file and PLAYLIST_SAVED carries the filename. The
	 * new loader replaces the field, and onDestroy does not cancel it while the status is SAVING.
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
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers of ERROR must
	 * allow either to be missing; the STATUS extra is always present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, and nothing resets it when a job stops midway, so a
	 * stale LOADING, SAVING or EXPANDING still reads as busy.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A loader is flagged cancelled only when the status is not SAVING, so a save in progress is
	 * left alone. A pending or running expander is cancelled in either case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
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
			if ("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first so that isLoadingOrExpanding reports busy while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the age limit defaults to one day.
				long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.broadcast.PLAYLIST_LOADED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist see the new one.
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(expandedIntent);
						}
					}
					else
					{
						// The STATUS extra carries whatever loadPlaylist left, such as STALE or
						// NOT_FOUND.
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(errorIntent);
					}
				}
			}
			else if ("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Works on a snapshot of the static playlist; if there is none, expansion fails at
				// once with ERROR_EXPANDING and no id.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null)
				{
					final String playlistId = toExpand.id;
					// Resource ids default to 0; getStringArray throws for an id that does not
					// exist, which ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
					// A null filename still passes this check and is then rejected by savePlaylist
					// with ERROR_SAVING; an empty one turns saving off.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new expander gets the id and title, then the remaining metadata
							// is copied over before addTracks receives the four arrays.
							expander = new Playlist.PlaylistExpander(this, toExpand.id, toExpand.title);
							if (expander != null)
							{
								try
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = toExpand.description;
									expander.imageUrl = toExpand.imageUrl;
									expander.creator = toExpand.creator;
									expander.link = toExpand.link;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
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
					// An expander cancelled midway by onStartCommand or onDestroy is reported as
					// CANCELLED_EXPANDING rather than as an expand error.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					}
					else if (playlist != null)
					{
						// EXPANDED is broadcast before any save, so a failed save shows up as an
						// ERROR broadcast with ERROR_SAVING that arrives after PLAYLIST_EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is stored here and again inside savePlaylist; a null static playlist ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can flag the running job
	 * right away instead of waiting behind it. The intent is still passed to super, which queues
	 * it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app689867.Audio213098.PlaylistManager.action.CANCEL".equals(action))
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
