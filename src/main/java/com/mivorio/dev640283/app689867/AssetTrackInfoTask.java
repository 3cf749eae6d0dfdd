package com.mivorio.dev640283.app689867;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, opened by the caller with AssetManager.openFd.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; this task owns it from here and closes it in finally.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to this asset within the packed file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a file it can't read; the track then has no tags.
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, success or
            // failure.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // trackInfo is null when setDataSource failed, so listeners must accept null.
        listener.onTrackInfo(trackInfo);
    }
}
