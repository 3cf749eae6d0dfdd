/*
 * Writes only the map's entries, using Java object serialization, which is the form
 * AudioCacheLoader reads back. The outcome is broadcast with the file name attached, so a receiver
 * can tell which file it concerns.
 */
package com.mivorio.dev640283.app689867;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map in EXTRA_AUDIO_CACHE to the file named in EXTRA_FILENAME in the app's files and
 * answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        final Intent result = new Intent("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.SAVED");
        try {
            // openFileOutput in MODE_PRIVATE replaces any earlier content of the file instead of
            // appending to it.
            final ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                // cacheDirectory and the listener are not written; the service sets the folder
                // again on a map it loads.
                out.writeObject(cache.items);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Only the action changes on failure, so a failed write still answers with the same
            // category and file name.
            result.setAction("com.mivorio.dev640283.app689867.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
