package com.mivorio.dev640283.app689867;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries in memory. The screens' sync tasks change them from a background thread, hence
 * the concurrent map. Parcelable, as AudioCacheLoader and AudioCacheSaver pass it in intents.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A shared instance: a write through its setters changes it for every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads and writes use the same key strings, whether a parameter is named from or filename.
     */
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * At most one listener; setListener replaces the previous one.
     */
    private CacheListener listener;
    /** The folder downloads go to; the service sets it from its Context, on a loaded map too. */
    String cacheDirectory = "";

    /**
     * The entry for the URI, made when missing: the service marks a URI QUEUED before it holds an
     * entry for it.
     */
    private CacheItem itemFor(String from) {
        CacheItem item = items.get(from);
        // putIfAbsent keeps a single entry when two threads miss at once. The loser adopts the
        // winner's entry, so no update is lost.
        if (item == null) {
            item = new CacheItem();
            CacheItem present = items.putIfAbsent(from, item);
            if (present != null) {
                item = present;
            }
        }
        return item;
    }

    private void notifyState(String from, CacheItem.CacheState state) {
        if (listener != null) {
            listener.onStateChanged(from, state);
        }
    }

    @Override
    public CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        // A missing key reads as CacheItem.empty(), never null, so the getters below need no null
        // check.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String filename, int progress) {
        // Progress alone sends no notification; only state changes reach the listener.
        itemFor(filename).progress = progress;
    }

    @Override
    public void setProgressWithState(String filename, int progress, CacheItem.CacheState state) {
        CacheItem item = itemFor(filename);
        item.progress = progress;
        item.state = state;
        notifyState(filename, state);
    }

    @Override
    public void setState(String filename, CacheItem.CacheState state) {
        itemFor(filename).state = state;
        notifyState(filename, state);
    }

    @Override
    public void setPath(String filename, String path) {
        itemFor(filename).path = path;
    }

    @Override
    public void setDownloaded(String filename, boolean isDownloaded) {
        itemFor(filename).downloaded = isDownloaded;
    }

    @Override
    public boolean hasItem(String from) {
        return items.containsKey(from);
    }

    @Override
    public boolean isCached(String from) {
        return getItem(from).downloaded;
    }

    @Override
    public CacheItem.CacheState getState(String from) {
        return getItem(from).state;
    }

    @Override
    public String getPath(String from) {
        return getItem(from).path;
    }

    /**
     * The URL's file name behind its hash, so two URLs that end in the same name get two files.
     */
    @Override
    public String getStoredName(String from) {
        // toHexString reads the hash as unsigned, so a negative hash gives eight digits. For
        // example, a hash of -1 with a URL ending in song.mp3 gives ffffffff_song.mp3.
        return Integer.toHexString(from.hashCode()) + "_" + URLUtil.guessFileName(from, null, null);
    }

    @Override
    public String createPath(String from) {
        return new File(getCacheDirectory(), getStoredName(from)).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the entries travel. The listener and cacheDirectory are not parcelled, so the
        // receiving side must set the directory again.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cache = new AudioCacheMap();
            cache.items.putAll((Map<String, CacheItem>) in.readSerializable());
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
