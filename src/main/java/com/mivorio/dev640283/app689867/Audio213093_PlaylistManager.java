/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. Two pieces of state are shared with other
 * components: a static current playlist and a status persisted in SharedPreferences. A successful
 * load or expand sets the current playlist, and expand and save read it back. Any component can
 * query the status through readStatus and the is* helpers. A load must therefore come before an
 * expand or save. Cancelling goes through onStartCommand, which flags and stops the active loader
 * or expander, and onHandleIntent checks those flags once the work returns.
 */
package com.mivorio.dev640283.app689867;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213093_PlaylistManager extends IntentService {
	private static final String prefsName = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev640283.app689867.Audio213093.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app689867.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640283.app689867.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640283.app689867.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640283.app689867.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640283.app689867.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640283.app689867.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app689867.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static so the playlist outlives each service instance; callers reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and not cleared within this service instance.
	 */
	private volatile boolean cancelRequested;
	
	public Audio213093_PlaylistManager() {
		super("Audio213093_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The method returns a playlist only when the file opens and is fresh. A stale, cancelled or
	 * failed file returns null, with the reason left in the status. For example, with a one-day
	 * maxAge, a file modified 25 hours ago becomes STALE and is never read. A maxAge of 0 or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it while it
		// runs.
		Audio213093_PlaylistManager.this.playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(Audio213093_PlaylistManager.this, filename);
				// A cancelled open leaves the status untouched; onHandleIntent then reports
				// CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long fileAge = now - playlistLoader.lastModified;
					// A negative age, meaning a modification time in the future, also counts as
					// stale.
					if (maxAge > 0 && (fileAge < 0L || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value in this prefs file.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(prefsName, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio213093_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Audio213093_PlaylistManager.this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader) {
				return;
			}
			try {
				playlistLoader.save(Audio213093_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio213093_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error tail below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a component that calls readStatus right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so every caller runs setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio213093_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers read the persisted status, so they work from any component without binding to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as saving, since an expand can end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader used for saving is left running. A pending or running load is marked CANCELLED
		// directly.
		if (status != PlaylistStatus.SAVING && null != playlistLoader && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one by one on the worker thread, in the order they were started.
		Playlist playlist = null;
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancel wins even when a playlist was
					// read.
					if (cancelRequested || (null != playlistLoader && playlistLoader.isCancelled()) ||
							(null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio213093_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// fetch it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio213093_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename fails at once, without any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist incomingPlaylist = getCurrentPlaylist();
				if (null != incomingPlaylist) {
					String incomingId = incomingPlaylist.id;
					// Missing resource IDs default to 0. getStringArray then throws
					// NotFoundException, which ends in ERROR_EXPANDING.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomingId);
						playlist = null;
						return;
					} else if (null != incomingPlaylist) {
						final Resources res = getResources();
						if (null != res) {
							// The expander keeps the incoming playlist's id and title; the other
							// metadata is copied below.
							playlistExpander = new Playlist.PlaylistExpander(this, incomingPlaylist.id, incomingPlaylist.title);
							if (null != playlistExpander) {
								try {
									String[] files = res.getStringArray(filesArrayId);
									String[] titles = res.getStringArray(titlesArrayId);
									String[] descriptions = res.getStringArray(descriptionsArrayId);
									String[] trackTypes = res.getStringArray(trackTypesArrayId);
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.description = incomingPlaylist.description;
									expander.imageUrl = incomingPlaylist.imageUrl;
									expander.creator = incomingPlaylist.creator;
									expander.link = incomingPlaylist.link;
									// The expanded playlist replaces the current one only after
									// the checks below succeed.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
								} catch (Resources.NotFoundException e) {
									// The playlist stays null, so a missing array
									// ends in ERROR_EXPANDING.
									e.printStackTrace();
								}
							}
						}
					}
					// Expander cancellation is checked before the result.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomingId);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio213093_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Audio213093_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incomingId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set even when savePlaylist then rejects a null playlist or filename
				// and moves to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist incomingPlaylist = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(incomingPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * onStartCommand runs on the main thread for every start, before the intent is queued. A
	 * cancel therefore takes effect at once rather than waiting behind the queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation of any
				// pending or running work.
				stopSelf();
			}
		}
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
	}
}
