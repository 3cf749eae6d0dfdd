/*
 * Runs an Android service that keeps a per-URI audio cache map and hands the slow work to three
 * helper services: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Requests arrive as start intents or as direct calls through the
 * binder. Each helper's outcome comes back as a broadcast caught by one of three inner receivers
 * registered in onCreate, which update the map and re-broadcast the result under this service's
 * own action names. Every state change the map reports is broadcast and passed to an optional
 * listener. The savingFilename, loadingFilename and pendingFilename fields tie the steps together:
 * replies for other files are ignored, and requestLoad saves the current map before loading
 * another one.
 */
package com.mivorio.dev640283.app689867;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev640283.app689867.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements CacheStore itself, so a bound client can use the service as the store: each
 * store method forwards to the current map, and once onDestroy has set the map to null it returns
 * an empty item, an empty string, NONE or false instead.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Start action that does nothing in onStartCommand beyond starting the service, as does
     * ACTION_SET_ITEM.
     */
    public static final String ACTION_START = "com.mivorio.dev640283.app689867.AudioCache.action.START";
    /**
     * Actions of the broadcasts this service sends; each carries CATEGORY_DEFAULT, so a receiving
     * filter must list that category to match.
     */
    public static final String BROADCAST_ERROR     = "com.mivorio.dev640283.app689867.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED   = "com.mivorio.dev640283.app689867.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev640283.app689867.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev640283.app689867.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev640283.app689867.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_LOADED = "com.mivorio.dev640283.app689867.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev640283.app689867.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev640283.app689867.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev640283.app689867.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Start actions read by onStartCommand; LOAD_CACHE and SAVE_CACHE fall back to a default file
     * name when EXTRA_FILENAME is missing or empty.
     */
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev640283.app689867.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev640283.app689867.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev640283.app689867.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev640283.app689867.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev640283.app689867.AudioCache.action.DELETE";

    /**
     * Extra keys shared by requests to the helper services, their replies and the broadcasts sent
     * here; EXTRA_STATUS holds a CacheState name.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev640283.app689867.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev640283.app689867.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev640283.app689867.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev640283.app689867.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640283.app689867.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.mivorio.dev640283.app689867.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev640283.app689867.extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev640283.app689867.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev640283.app689867.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev640283.app689867.extra.STATUS";

    private final Handler handler = new Handler();
    /**
     * Optional outside listener, told of each state change after it has been broadcast.
     */
    private CacheStore.CacheListener listener;
    /**
     * The map all store methods forward to; replaced by the parceled map on each successful load,
     * and null once the service is destroyed.
     */
    private CacheStore cache;
    /**
     * File to load once the save in progress finishes; empty when none is waiting.
     */
    private String pendingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    /**
     * File of the save now in progress, or empty; a repeat request for it is skipped and saver
     * replies for any other file are ignored.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    /**
     * File of the load now in progress, or empty; the same rule as for saving applies to load
     * requests and loader replies.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the current map was loaded from; empty until a load succeeds, in which case onDestroy
     * saves nothing and requestLoad loads directly.
     */
    private String loadedFilename;

    /**
     * Strings start empty rather than null so the equals checks below never meet null; the map's
     * directory is not set here because getCacheDir needs the service context, which is only
     * attached by the time onCreate runs.
     */
    public AudioCacheService() {
        loadedFilename = "";
        pendingFilename = "";
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service, so clients reach the
        // CacheStore methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null or shared EMPTY map is replaced first, since the cast below writes the directory
        // field into the map itself.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        ((AudioCacheMap) cache).cacheDirectory = new File(getCacheDir(), "audio").getAbsolutePath();
        /*
            Listen for internal state changes - this will allow other components
            to know when internal state has been changed by asynchronous
            operations so they can make proper updates.
         */
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStateChanged(String file, CacheItem.CacheState state) {
                broadcastStatus(file, state);
                if (listener != null) {
                    listener.onStateChanged(file, state);
                }
            }
        });
        // Each receiver is built and registered only if this instance has none yet, and onDestroy
        // unregisters and clears it, so registrations stay paired.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev640283.app689867.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPackageReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPackageReceiver(saverReceiver, saverFilter);
                // Save state starts cleared so the first save of any file is not mistaken for a
                // repeat.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPackageReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    private void registerPackageReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From TIRAMISU on the receiver is registered as not exported, so broadcasts sent by other
        // apps do not reach it; older releases have no such flag, so the plain overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply can touch the map while it is being
        // saved and dropped below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Writes the map back to the file it came from; savingFilename was just cleared, so the
        // repeat check cannot block this save, and if nothing was loaded the empty name makes
        // saveCache return at once. The saver's reply is not handled here because its receiver is
        // already gone.
        saveCache(loadedFilename);
        if (cache != null) {
            // Detaching the listener and nulling the map makes every store method fall back to its
            // empty result.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the work; ACTION_START, ACTION_SET_ITEM and any unknown action only
        // start the service.
        final String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                saveCache((filename != null && filename.length() > 0) ? filename : "com.mivorio.dev640283.app689867_cache.dat");
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                loadCache((filename != null && filename.length() > 0) ? filename : "com.mivorio.dev640283.app689867_cache.dat");
            }
            else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    // Overwrite and autoplay default to false when their extras are absent.
                    download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                }
                else if (action.equals(ACTION_DELETE)) {
                    deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        // Not sticky: if the process is killed the service is not recreated until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Only one save per file name is in flight: a second request for the file now being saved is
     * dropped, while a request for another file replaces savingFilename, so replies for the
     * earlier file are then ignored.
     */
    private void saveCache(final String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (!filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels to the saver as a parcelable extra and is flattened when the
            // intent is sent; the cast relies on cache only ever being assigned an AudioCacheMap
            // in this class.
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFilename = filename;
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(final String filename) {
        return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // Only one outside listener is kept; a new call replaces it and null removes it.
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String filename, final int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    @Override
    public final void setProgressWithState(final String filename, final int progress, final CacheState state) {
        if (cache != null) {
            cache.setProgressWithState(filename, progress, state);
        }
    }

    @Override
    public final void setState(final String filename, final CacheState state) {
        if (cache != null) {
            cache.setState(filename, state);
        }
    }

    @Override
    public final void setPath(final String filename, final String path) {
        if (cache != null) {
            cache.setPath(filename, path);
        }
    }

    @Override
    public final void setDownloaded(final String filename, final boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(filename, isDownloaded);
        }
    }

    /**
     * Returns true when the file is already on disk or a download has been queued, and false when
     * the URI is missing or empty, the service is destroyed or caching is turned off; true does
     * not mean the download will succeed.
     */
    public final boolean download(final String from, final boolean allowOverwrite, final boolean autoPlay) {
        if (cache == null || from == null || from.length() <= 0) {
            return false;
        }
        // Without overwrite a cached entry is reused only if its file still exists; for example an
        // entry whose file was removed from the audio directory falls through and is downloaded
        // again to a newly created path.
        if (!allowOverwrite && cache.isCached(from)) {
            final String path = cache.getPath(from);
            if (new File(path).exists()) {
                // READY is set and ALREADY_IN_CACHE is broadcast with the stored path and autoplay
                // flag; this branch runs before the cache preference is checked.
                cache.setState(from, CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, path);
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        // The entry goes to QUEUED before the download starts; DOWNLOADING is only set when the
        // downloader reports it has begun.
        cache.setState(from, CacheState.QUEUED);
        final File cacheDir = new File(cache.getCacheDirectory());
        // Makes sure the audio directory exists before the downloader writes into it; mkdirs
        // leaves an existing directory alone.
        cacheDir.mkdirs();
        // The new path is stored in the entry before the request goes out, so the path sent to the
        // downloader is the one getPath returns later.
        final String path = cache.createPath(from);
        cache.setPath(from, path);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(from));
        // The downloader is asked for audio and given text/html as a type to refuse; overwrite in
        // the request is always false, since the caller's flag only decided above whether the
        // cached copy is reused.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        intent.putExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev640283.app689867.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        return true;
    }

    /**
     * Generic error with an empty file and no message, used when a helper reports failure without
     * details.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Sends the state as its enum name so receivers can turn it back with CacheState.valueOf;
     * called for every change the map reports.
     */
    final void broadcastStatus(final String file, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(final String from) {
        return cache != null && cache.hasItem(from);
    }

    @Override
    public final boolean isCached(final String from) {
        return cache != null && cache.isCached(from);
    }

    @Override
    public final CacheState getState(final String from) {
        return (cache != null) ? cache.getState(from) : CacheState.NONE;
    }

    @Override
    public final String getPath(final String from) {
        return (cache != null) ? cache.getPath(from) : "";
    }

    @Override
    public final String getStoredName(final String from) {
        return (cache != null) ? cache.getStoredName(from) : "";
    }

    @Override
    public final String createPath(final String from) {
        return (cache != null) ? cache.createPath(from) : "";
    }

    /**
     * Asks the loader service to read the named file; the map is not replaced until the LOADED
     * reply arrives. A repeat request for the file being loaded is dropped, and a new file name
     * makes replies for the old one be ignored.
     */
    final void loadCache(final String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (!filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            // Loading the waiting file directly satisfies the pending request, so it is cleared to
            // stop the next save reply from loading it again.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Switches the service to another cache file, saving the current one first when one is loaded.
     * Example: with loadedFilename "a.dat", requestLoad("b.dat") sets pendingFilename to "b.dat"
     * and saves a.dat; the saver's SAVED, CANCELLED or ERROR reply then calls loadCache("b.dat").
     * With nothing loaded yet, b.dat loads at once; asking for a.dat again only clears the pending
     * file. An empty name does nothing and a null name throws.
     */
    public final void requestLoad(final String filename) {
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
            }
            else if (!filename.equals(loadedFilename)) {
                // save the current cache first; the pending file is loaded once the save finishes
                pendingFilename = filename;
                // If a save of this file is already running, saveCache skips it, and that running
                // save's reply still starts the pending load.
                saveCache(loadedFilename);
            }
            else {
                pendingFilename = "";
            }
        }
    }

    /**
     * Has effect only for an entry in DOWNLOADING; the state is not changed here and moves to
     * CANCELLED only when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String from) {
        if (cache == null || from == null || from.length() <= 0) {
            return;
        }
        final CacheState status = cache.getState(from);
        // a queued item is left alone; only an active download
        // gets a cancel request sent to the downloader
        if (status == CacheState.QUEUED) {
            return;
        }
        if (status == CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.mivorio.dev640283.app689867.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            startService(intent);
        }
    }

    /**
     * Returns false when nothing can be deleted: no map, no URI, caching turned off, or the entry
     * is not cached. True means the request was accepted, not that the file is gone; when a file
     * existed the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String from) {
        if (cache == null || from == null || from.length() <= 0 || !CachePreferences.isCacheEnabled() || !cache.isCached(from)) {
            return false;
        }
        final String path = cache.getPath(from);
        // A cached entry with no stored path counts as done and keeps its state.
        if (path == null || path.length() <= 0) {
            return true;
        }
        final File file = new File(path);
        if (file.exists()) {
            // The delete runs in the background and its result comes back in the callback; the
            // callback uses the cache field as it is then, which may by then be a newly loaded map,
            // or null once the service is destroyed, when only the broadcast goes out.
            new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                @Override
                public void onDeleteComplete(boolean success) {
                    if (success) {
                        if (cache != null) {
                            cache.setDownloaded(from, false);
                            cache.setState(from, CacheItem.CacheState.READY);
                        }
                        broadcastDeleted(from, path);
                    }
                    else {
                        broadcastDeleteError(from, path);
                    }
                }
            }).execute(new String[] { path });
        }
        else {
            // With the file already gone there is nothing to delete, so the entry is marked not
            // downloaded and READY at once, and no DELETED broadcast is sent.
            cache.setDownloaded(from, false);
            cache.setState(from, CacheItem.CacheState.READY);
        }
        return true;
    }

    void broadcastDeleted(final String from, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    void broadcastDeleteError(final String from, final String path) {
        // The message comes from a string resource with the path filled in, and the URI goes in
        // EXTRA_FILE so listeners can tell which entry failed.
        final String error = getString(R.string.unable_to_delete_file, path);
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, from);
        sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers; carries only the cache file name.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Applies the downloader's reports to the map and re-broadcasts them under this service's
     * actions; reports for URIs with no entry in the current map, such as after a different cache
     * was loaded, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app689867.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    final Intent downloadingTo = new Intent();
                    downloadingTo.setAction(BROADCAST_DOWNLOADING);
                    downloadingTo.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingTo.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingTo.putExtra(EXTRA_TO_PATH, toPath);
                    sendBroadcast(downloadingTo);
                }
            }
            // This chain starts with a new if rather than else if, but an action can equal only
            // one name, so at most one branch runs.
            if ("com.mivorio.dev640283.app689867.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The downloaded flag is set before the state moves to DOWNLOADED, so anything
                // reacting to that state finds the flag already set.
                cache.setDownloaded(fromUri, true);
                cache.setState(fromUri, CacheState.DOWNLOADED);
                // The autoplay flag read from the reply is passed on, defaulting to false when
                // absent.
                final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                final Intent downloadedTo = new Intent();
                downloadedTo.setAction(BROADCAST_DOWNLOADED);
                downloadedTo.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedTo.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedTo.putExtra(EXTRA_TO_PATH, toPath);
                downloadedTo.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(downloadedTo);
            }
            else if ("com.mivorio.dev640283.app689867.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) {
                    return;
                }
                // Only the entry's state is changed; its path and downloaded flag are left as they
                // were.
                cache.setState(fromUri, CacheState.CANCELLED);
            }
            else if ("com.mivorio.dev640283.app689867.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) {
                    return;
                }
                cache.setState(fromUri, CacheState.ERROR);
                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A message from the downloader is forwarded together with the URI; without one
                // the generic error goes out with an empty file.
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent errorTo = new Intent();
                    errorTo.setAction(BROADCAST_ERROR);
                    errorTo.addCategory(Intent.CATEGORY_DEFAULT);
                    errorTo.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    errorTo.putExtra(EXTRA_FILE, fromUri);
                    sendBroadcast(errorTo);
                }
                else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Finishes a save: replies are matched to savingFilename so an older save's reply is ignored.
     * Saved, cancelled and failed saves all clear the save state and then start the pending load,
     * so a failed save does not block switching to another file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                final Intent savedTo = new Intent();
                savedTo.setAction(BROADCAST_SAVED);
                savedTo.addCategory(Intent.CATEGORY_DEFAULT);
                savedTo.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedTo);
                // Clearing savingFilename before loading lets a later save of the same file run
                // again.
                saving = false;
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                saving = false;
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                saving = false;
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes a load: only the reply for loadingFilename counts. Cancelled or failed loads leave
     * the current map and loadedFilename as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                loadedFilename = filename;
                // The parceled map replaces the current one wholesale, and its directory is set
                // again to the same audio folder as in onCreate.
                cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                ((AudioCacheMap) cache).cacheDirectory = new File(getCacheDir(), "audio").getAbsolutePath();
                // A reply for a file that was also waiting clears it, so a later save reply does
                // not load it a second time.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
                // now that we have loaded up a new cache,
                // listen for internal state changes -
                // this will allow other components to know
                // when internal state has been changed by
                // asynchronous operations so they can
                // make proper updates
                cache.setListener(new CacheStore.CacheListener() {
                    @Override
                    public final void onStateChanged(final String file, final CacheItem.CacheState status) {
                        broadcastStatus(file, status);
                        if (listener != null) {
                            listener.onStateChanged(file, status);
                        }
                    }
                });
                final Intent loadedTo = new Intent();
                loadedTo.setAction(BROADCAST_LOADED);
                loadedTo.addCategory(Intent.CATEGORY_DEFAULT);
                loadedTo.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(loadedTo);
                loading = false;
                loadingFilename = "";
            }
            else if ("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loading = false;
                loadingFilename = "";
            }
            else if ("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastError();
                loading = false;
                loadingFilename = "";
            }
        }
    }
}
