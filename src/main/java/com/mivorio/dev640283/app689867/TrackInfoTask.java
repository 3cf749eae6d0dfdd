package com.mivorio.dev640283.app689867;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups, so a screen can keep and cancel whichever one is running.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the artist, album and year tags of the retriever's source. Returns null when none of
     * the three is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // With all three missing this returns null, not empty strings; if any one tag is set, the
        // others become "".
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist != null ? artist : "", album != null ? album : "",
                year != null ? year : "");
    }

    /**
     * Failures are logged, not thrown, so this can be called from a finally block without its own
     * try.
     */
    static void release(MediaMetadataRetriever retriever) {
        // release() declares IOException from API 29 on.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
