package com.mivorio.dev640283.app689867;

import java.io.Serializable;

/**
 * One entry of the download cache, keyed by the track's URI in AudioCacheMap. Serializable, as the
 * map is written to its file and carried in intents as a whole.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so a map written to its file can still be read back after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** Playback position kept for the track; zeroed by the screens' reset. */
    public int progress;

    /**
     * A new entry on each call, in state NONE, not downloaded, with progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
