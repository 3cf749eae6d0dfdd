package com.mivorio.dev640283.app689867;

/**
 * The download cache's entries, keyed by the track's URI: what was downloaded, to which path, and
 * the state shown for it.
 */
public interface CacheStore {

    interface CacheListener {
        /**
         * file is the entry's key, the track's URI, as passed to the setters.
         */
        void onStateChanged(String file, CacheItem.CacheState state);
    }

    CacheItem getItem(String filename);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String filename, int progress);

    /**
     * Sets the progress and the state in one call.
     */
    void setProgressWithState(String filename, int progress, CacheItem.CacheState state);

    void setState(String filename, CacheItem.CacheState state);

    void setPath(String filename, String path);

    void setDownloaded(String filename, boolean isDownloaded);

    /**
     * hasItem, isCached, getState and getPath take the same URI key as the setters.
     */
    boolean hasItem(String from);

    /** True when the entry is marked downloaded; whether its file still exists is not checked. */
    boolean isCached(String from);

    CacheItem.CacheState getState(String from);

    String getPath(String from);

    /** The file name a download of the URI is stored under. */
    String getStoredName(String from);

    /** The path in the cache directory that a download of the URI is written to. */
    String createPath(String from);
}
