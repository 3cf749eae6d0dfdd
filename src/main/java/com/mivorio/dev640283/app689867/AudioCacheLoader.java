package com.mivorio.dev640283.app689867;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache file named in EXTRA_FILENAME from the app's files and answers with LOADED,
 * carrying the map in EXTRA_AUDIO_CACHE, or with ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        // The filename is echoed back in the result, so receivers can tell which cache file
        // answered.
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The action starts as LOADED and is switched to ERROR only when reading fails.
        final Intent result = new Intent("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.LOADED");
        try {
            final AudioCacheMap cache = new AudioCacheMap();
            // A file that was never saved loads as an empty cache, so the service can save to it.
            if (getFileStreamPath(filename).exists()) {
                final ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
                try {
                    // Entries are copied into a fresh map, which starts with an empty
                    // cacheDirectory.
                    cache.items.putAll((Map<String, CacheItem>) in.readObject());
                } finally {
                    in.close();
                }
            }
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | ClassNotFoundException ex) {
            ex.printStackTrace();
            result.setAction("com.mivorio.dev640283.app689867.AudioCacheLoader.broadcast.ERROR");
        }
        // The category and filename are added for both outcomes.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
