package com.mivorio.dev640283.app689867;

/**
 * A Shoutcast server's 7.html line: listener counts, status, bitrate and the song playing.
 */
final class ShoutcastInfo {
    /**
     * The "no stream info" value; the screens compare against it by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * STREAMSTATUS: 1 while the source is connected, 0 otherwise.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    /**
     * UNIQUELISTENERS.
     */
    final int totalListeners;
    final int bitrate;
    private final String title;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int totalListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * This is always the same instance, so identity checks work. A parsed line of zeros with no
     * title is a different object.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title, "" when the server sends none.
     */
    String getTitle() {
        return title;
    }
}
