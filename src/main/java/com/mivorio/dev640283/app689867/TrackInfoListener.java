package com.mivorio.dev640283.app689867;

/**
 * Receives the tags of a track on the main thread; null when the file has none or can't be read.
 */
interface TrackInfoListener {
    /**
     * Handle null before reading fields; an info with all three tags empty is sent as null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
