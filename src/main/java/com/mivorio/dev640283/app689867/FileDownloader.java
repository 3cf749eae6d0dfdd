/*
 * Downloads one URL per queued intent to a file or directory path and reports each stage through
 * broadcasts tagged with the source URL. onHandleIntent reads the extras on the IntentService
 * worker thread and calls downloadFile. downloadFile holds a Wi-Fi lock, opens the connection
 * through HttpDownloader, rejects unwanted content types and streams the body to disk through a
 * ProgressListener. A CANCEL intent is acted on at once in onStartCommand on the main thread. It
 * sets volatile flags on the service and on the current listener, which the download thread reads;
 * onDestroy sets the same flags.
 */
package com.mivorio.dev640283.app689867;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Replaced by a new listener for each download, so cancellation only reaches the transfer in
     * progress.
     */
    ProgressListener progressListener;
    /**
     * URL of the download being handled, written on the worker thread and read in onStartCommand
     * to match cancel requests.
     */
    private volatile String currentUri;
    /**
     * Checked after downloadFile returns, so that a stopped download reports CANCELLED rather than
     * DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Per-download callback that turns HttpDownloader progress into PROGRESS broadcasts until
     * cancellation is requested.
     */
    private final class ProgressListener implements HttpDownloader.ProgressCallback {

        private ProgressListener(String uri) {
            this.uri = uri;
        }

        private String uri;
        /**
         * Running sum of the byte counts passed to onBytesWritten, sent as TOTAL_BYTES next to the
         * bytesRead value.
         */
        private long totalBytes;
        /**
         * Set from the service's thread and read on the download thread.
         */
        volatile boolean cancelled;

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, no more progress is broadcast, and the returned true tells the
            // caller that a stop was requested.
            if (!cancelled) {
                broadcastProgress(uri, bytesRead, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long byteCount) {
            totalBytes += byteCount;
        }
    }

    /**
     * Returns the target file, or the existing file without any network access when overwrite is
     * false. It returns null after an ERROR broadcast on any IOException. Null arguments skip all
     * work.
     */
    private File downloadFile(String inputUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File file = null;
        if (inputUrl != null && toPath != null) {
            file = new File(toPath);
            // A directory target gets a name guessed from the URL; for example, directory d and a
            // URL ending in song.mp3 give d/song.mp3.
            if (file.isDirectory()) {
                //noinspection ConstantConditions
                String fileName = URLUtil.guessFileName(inputUrl, null, null);
                if (fileName != null) {
                    file = new File(file, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
            // Non-reference-counted, so a single release frees the lock. If acquire throws
            // UnsupportedOperationException, the failure is only logged and the download goes
            // ahead without the lock.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }
                // Sent before connecting and carries the resolved absolute path, not the raw
                // TO_PATH extra.
                broadcastDownloading(inputUrl, file.getAbsolutePath());
                progressListener = new ProgressListener(inputUrl);
                if (inputUrl == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // Passes the accept header and two timeouts in milliseconds, 30 s and 60 s.
                HttpURLConnection conn = HttpDownloader.openConnection(inputUrl, acceptHeader, null, 30 * 1000, 60 * 1000);
                if (conn != null) {
                    if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptable(conn, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so a rejected type takes the
                        // same ERROR broadcast and null return as network failures.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.download(conn, file, progressListener);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(inputUrl, ex.getMessage());
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                return null;
            } finally {
                // Runs on every exit, including success and runtime exceptions; the isHeld check
                // skips a lock that was never acquired.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    /**
     * Like the other broadcast helpers, sends an implicit intent with the DEFAULT category and
     * FROM_URI, so receivers can tell which download it concerns.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progress, long total) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.TOTAL_BYTES", total);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app689867.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev640283.app689867.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
    
    /**
     * Lets a transfer still running on the worker thread see the stop at its next progress
     * callback.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev640283.app689867.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev640283.app689867.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640283.app689867.extra.OVERWRITE", true);
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        } else {
            File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation is checked before the result, so a download stopped midway reports
            // CANCELLED even when a file was returned.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (file != null) {
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640283.app689867.extra.AUTOPLAY", false);
                broadcastDownloaded(currentUri, file.getAbsolutePath(), autoPlay);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev640283.app689867.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.FROM_URI");
                if (uri == null || uri.length() > 0 && uri.equals(currentUri)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        // Cancel intents still pass to the superclass, so they are queued; onHandleIntent skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
