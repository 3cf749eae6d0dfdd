package com.mivorio.dev640283.app689867;

/**
 * The cache's configuration. The app has no settings screen for it, so these are plain values.
 */
public final class CachePreferences {

    /**
     * Changing a value here changes cache behaviour for every screen at once.
     */
    private static final boolean cacheEnabled = true;
    // On: an entry stays downloaded while its file exists. Off: the screens' cache sync clears
    // every downloaded flag.
    private static final boolean autoDelete = true;
    // On: the screens' cache sync starts the downloads still QUEUED, for example after a restart.
    private static final boolean autoDownload = true;

    /**
     * These are constants, so every caller's disabled branch never runs in this build.
     */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDelete() {
        return autoDelete;
    }

    public static boolean isAutoDownload() {
        return autoDownload;
    }
}
