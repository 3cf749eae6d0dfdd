package com.mivorio.dev640283.app689867;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP download of one URL into one file.
 */
public final class HttpDownloader {

    public interface ProgressCallback {
        /** Called after each read with the bytes read so far; true stops the download. */
        boolean onProgress(long bytesRead);

        void onBytesWritten(long byteCount);
    }

    /** Accept and User-Agent headers are set only when given. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     * This connects.
     */
    public static boolean isUnacceptable(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
        String contentType = conn.getContentType();
        // A response without a content type counts as acceptable.
        if (contentType == null) {
            return false;
        }
        // "audio/mpeg; charset=x" gives "audio/mpeg", then compared ignoring case.
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (unacceptable.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into the file. A stopped or failed download deletes the part
     * written, so it is never taken for a finished file.
     */
    public static void download(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        // Opened before the try: when this throws, the file has not been opened, so it is neither
        // truncated nor deleted.
        InputStream in = conn.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            int count;
            // Example: a 20000-byte body read in chunks of at most 8192 bytes may give onProgress
            // 8192, 16384 and 20000; reads can also be shorter.
            while ((count = in.read(buffer)) != -1) {
                bytesRead += count;
                // Checked before the write, so a stop leaves complete false and the finally block
                // deletes the partial file.
                if (callback.onProgress(bytesRead)) {
                    return;
                }
                out.write(buffer, 0, count);
                callback.onBytesWritten(count);
            }
            complete = true;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            conn.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
