/*
 * Robolectric tests of the Track info dialog and of RemoteInfoTask, the task that fetches and
 * parses a stream's 7.html status line. Screens are opened on resource or saved playlists, a row
 * is long-pressed, Track info is picked, and the visible dialog rows are joined with '|'. A local
 * HttpServer serves the status page, whose body and HTTP status each test can change between
 * requests, and the request counter proves when a lookup skips the server.
 */
package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Track info from the context menu: tags of an asset, the item's own text, a Shoutcast stream's
 * 7.html page, and cancelling the wait.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Seven comma-separated fields: 12 current, 1 online, 30 peak, 100 max, 57 unique listeners,
     * 128 kbps, then the title; the title keeps its own comma, so splitting stops after six
     * commas.
     */
    private static final String PAGE = "<HTML><BODY>12,1,30,100,57,128,Song, with comma</BODY></HTML>";

    private HttpServer server;
    /**
     * Counts requests, so a test can show that a later lookup never reached the server.
     */
    private final AtomicInteger asks = new AtomicInteger();
    /**
     * Volatile, since the handler runs on the server's threads while the test thread swaps page
     * and status.
     */
    private volatile String page;
    private volatile int status = 200;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a 7.html server answering page; returns its address. */
    private String serve(String body) throws Exception {
        // The server is kept in a field so that @After stops it even when a test fails.
        page = body;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asks.incrementAndGet();
            byte[] bytes = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        Host.start();
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.settle();
        return activity;
    }

    /** Opens Audio213099 on a saved playlist of these tracks ({title, description, uri, source}). */
    private static Audio213099 open099(String[]... tracks) throws Exception {
        // Values are pasted into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        StringBuilder json = new StringBuilder("{\"id\":\"Audio213099/playlist_test\",\"tracks\":[");
        for (String[] t : tracks) {
            // A comma goes before every track but the first, detected by the builder still ending
            // in '['.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(String.format(
                    "{\"title\":\"%s\",\"description\":\"%s\",\"uri\":\"%s\",\"source\":\"%s\"}", (Object[]) t));
        }
        // Writes the file name Audio213099 loads its saved playlist from at start, before the
        // screen is opened.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio213099_playlist.json", 0)) {
            out.write(json.append("]}").toString().getBytes("UTF-8"));
        }
        return open(Audio213099.class);
    }

    /** Long-presses the row and picks Track info from its context menu. */
    private static void pickTrackInfo(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The holder exists only for a row that is laid out; otherwise it is null and this line
        // throws.
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Track info must be the first entry of the row's context menu.
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
    }

    /** Picks Track info, waits, and returns the dialog's visible rows; then presses OK. */
    private static String trackInfo(Activity activity, int position) {
        pickTrackInfo(activity, position);
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // The id order fixes the order of the output; hidden rows are skipped, and each shown row
        // ends with '|'.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('|');
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Robolectric's showDialog calls onPrepareDialog only for a new dialog; a phone calls it on
        // every show.
        activity.removeDialog(2);
        return text.toString();
    }

    @Test
    public void assetTrackShowsItsTags() {
        // Every asset descriptor maps to the key "asset", so metadata added under that key applies
        // to any asset read. The first lookup, before any is added, shows only title and
        // description.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        Audio213096 activity = open(Audio213096.class);
        assertEquals("Morning|A short low tone|", trackInfo(activity, 0));
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals("Morning|Ann|Days|2001|A short low tone|", trackInfo(activity, 0));
    }

    @Test
    public void missingAssetShowsTheItemsOwnText() throws Exception {
        Audio213099 activity = open099(new String[]{"Gone", "Missing file", "gone.wav", "ASSET"});
        // A file with no matching asset falls back to the item's own title and description.
        assertEquals("Gone|Missing file|", trackInfo(activity, 0));
    }

    @Test
    public void streamShowsShoutcastInfoAndABadServerIsNotAskedAgain() throws Exception {
        String uri = serve(PAGE);
        Audio213099 activity = open099(new String[]{"Radio", "Live", uri, "STREAM"});
        // The shoutcast and title rows join their parts with the platform line separator.
        String n = System.getProperty("line.separator");
        assertEquals("Radio" + n + n + "Song, with comma|Stream is online" + n + "Listeners: 12 (57 unique)" + n
                + "Peak listeners: 30" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps|Live|", trackInfo(activity, 0));
        // After a garbage page, lookups show only the item's text; the third lookup leaves asks at
        // 2, so the failed server is not asked again.
        page = "garbage";
        assertEquals("Radio|Live|", trackInfo(activity, 0));
        assertEquals("Radio|Live|", trackInfo(activity, 0));
        assertEquals(2, asks.get());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheLookup() {
        Audio213096 activity = open(Audio213096.class);
        // The lookup waits here until the wait dialog was cancelled.
        List<Runnable> queued = new ArrayList<>();
        // Queued runnables keep the task's background work from running until after the wait
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        pickTrackInfo(activity, 0);
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.cancel();
        Host.settle();
        queued.forEach(Runnable::run);
        Host.settle();
        // Once the delayed work runs, the task field is null and no info dialog was shown: the
        // latest dialog is still the hidden wait dialog.
        assertNull(activity.trackInfoTask);
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertFalse(wait.isShowing());
    }

    /** Fetches uri's 7.html the way the screens' task does, on this thread. */
    private static ShoutcastInfo fetch(String uri) {
        // Calls doInBackground directly on the test thread, bypassing the executor.
        return new RemoteInfoTask(null).doInBackground(uri);
    }

    @Test
    public void sevenHtmlParsing() throws Exception {
        // Spaces around numbers are trimmed; fields map in order to current, online, peak, max,
        // total, bitrate and title.
        String uri = serve("<html><body> 3, 0 ,4,5,6,64,A, B, C</body></html>");
        ShoutcastInfo info = fetch(uri);
        assertEquals("3 0 4 5 6 64 A, B, C", info.currentListeners + " " + info.online + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.totalListeners + " " + info.bitrate + " " + info.getTitle());
        // An empty seventh field still parses, giving an empty title rather than null.
        page = "<body>1,1,1,1,1,1,</body>";
        assertEquals("", fetch(uri).getTitle());
        // Each of these gives null: no body tags, only six fields, a non-number, or no closing
        // body tag.
        for (String bad : new String[]{"1,1,1,1,1,1,Song", "<body>1,1,1,1,1,Song</body>",
                "<body>1,x,1,1,1,1,Song</body>", "<body>1,1,1,1,1,1,Song"}) {
            page = bad;
            assertNull(bad, fetch(uri));
        }
    }

    @Test
    public void failedLookupReportsTheUriAndThenEmptyInfo() throws Exception {
        String uri = serve(PAGE);
        // Every request now answers 404, while the body is still PAGE.
        status = 404;
        List<String> calls = new ArrayList<>();
        RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
            @Override
            public void onInfoReceived(ShoutcastInfo info) {
                // empty() is compared by identity, so failures must hand over that exact shared
                // instance.
                calls.add(info == ShoutcastInfo.empty() ? "empty" : info.getTitle());
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html + " " + code);
            }
        };
        RemoteInfoTask task = new RemoteInfoTask(listener);
        // The 404 reports onError with the URI and ERROR_HTTP_STATUS, followed by the empty info.
        task.onPostExecute(task.doInBackground(uri));
        server.stop(0);
        // Clearing the field keeps @After from stopping the server twice; the next lookup then
        // fails with ERROR_CONNECTION and again ends with the empty info.
        server = null;
        task = new RemoteInfoTask(listener);
        task.onPostExecute(task.doInBackground(uri));
        assertEquals("[" + uri + " " + RemoteInfoTask.ERROR_HTTP_STATUS + ", empty, "
                + uri + " " + RemoteInfoTask.ERROR_CONNECTION + ", empty]", calls.toString());
    }
}
