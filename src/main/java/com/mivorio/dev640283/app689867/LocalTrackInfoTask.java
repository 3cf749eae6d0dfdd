package com.mivorio.dev640283.app689867;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its uri (an http url or a file path).
 */
final class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    LocalTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form of setDataSource is the one that also takes http urls.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a uri it can't read; the track then has no tags.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including when setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread; trackInfo is null when the uri could not be read.
        listener.onTrackInfo(trackInfo);
    }
}
