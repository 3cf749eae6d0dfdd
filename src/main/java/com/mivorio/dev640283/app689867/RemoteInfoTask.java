package com.mivorio.dev640283.app689867;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast 7.html page, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Executed with the stream uri.
 */
final class RemoteInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The page was fetched but its body is not a 7.html line. */
    static final int ERROR_NOT_SHOUTCAST = -1;
    /** The page could not be fetched (no connection, timeout): may work on a later try. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP status other than 200 OK. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Called on the main thread. A failed lookup calls onError and then onInfoReceived with
     * ShoutcastInfo.empty().
     */
    interface ResultListener {
        void onInfoReceived(ShoutcastInfo info);

        /**
         * @param streamUri the stream uri whose 7.html page failed
         * @param code one of the ERROR_ codes
         */
        void onError(String streamUri, int code);
    }

    private final ResultListener listener;
    private String uri;
    private int errorCode;

    RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first uri is used; it is kept so that onPostExecute can pass it to onError.
        uri = uris[0];
        String page;
        try {
            // A uri ending in a slash gets 7.html, and any other gets /7.html, so both forms reach
            // the same page.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    uri + (uri.endsWith("/") ? "7.html" : "/7.html")).openConnection();
            try {
                // Shoutcast servers send the stream itself, not the page, to a client that is not a
                // browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // A connect or read timeout is an IOException, so it is reported as
                // ERROR_CONNECTION.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                // readLine drops line breaks, and lines are joined with nothing between them.
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
                reader.close();
                page = text.toString();
            } finally {
                // Runs on the early non-200 return as well.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_NOT_SHOUTCAST;
        }
        return info;
    }

    /**
     * Returns null when the body does not hold six numbers and a title; the title keeps any commas
     * of its own, as split's limit of 7 leaves them in the last field.
     */
    private static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        // The search starts at <body>; a page needs both tags.
        int end = lower.indexOf("</body>", start);
        if (start == -1 || end == -1) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // trim allows spaces around the numbers; the title in fields[6] is not trimmed.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result means doInBackground has already set errorCode.
        if (info == null) {
            listener.onError(uri, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onInfoReceived(info);
    }
}
