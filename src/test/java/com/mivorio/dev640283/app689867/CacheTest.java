/*
 * Tests FileDownloader and AudioCacheService against a local HTTP server and through the
 * broadcasts they send. The server counts every request in hits and always sends the same
 * 20000-byte body. Paths starting with /missing get a 404, and paths starting with /slow stall
 * after the first 8192 bytes until the release latch opens. One receiver, registered in setUp for
 * every action of both components, appends each intent to seen. The seen method then filters that
 * list by sender and by uri or file name, so each test can assert the exact sequence of broadcasts
 * for one request.
 */
package com.mivorio.dev640283.app689867;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Action prefix of FileDownloader broadcasts, used as FD + "broadcast." + name.
     */
    private static final String FD = "com.mivorio.dev640283.app689867.FileDownloader.";
    private static final String AC = "com.mivorio.dev640283.app689867.AudioCache.";
    /**
     * Prefix of every extra key, such as FROM_URI, TO_PATH and ERROR_MESSAGE.
     */
    private static final String X = "com.mivorio.dev640283.app689867.extra.";
    /**
     * Larger than the 8192-byte split in the handler, so a file holding only the first write is
     * shorter than BODY.
     */
    private static final byte[] BODY = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counts requests across the server's pool threads, which is why it is atomic. Tests use it to
     * show that a request never reached the network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds /slow responses after their first 8192 bytes. It opens once, and tearDown opens it as
     * well so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver in arrival order and read only through the seen method.
     */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The bytes are set to a non-zero value, so a zero-filled file of the right length would
        // not pass assertArrayEquals.
        Arrays.fill(BODY, (byte) 7);
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets a /slow handler block without stalling requests for other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Only .html paths get text/html, which the test listing it as unacceptable relies on.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so a client cut off after the first write sees
            // a short body.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 8192);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await();
                }
                out.write(BODY, 8192, BODY.length - 8192);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The response then ends short of the declared
                // length.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // base ends in "/", so test paths are appended directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + "broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(AC + "broadcast." + action);
        }
        // A filter matches an intent only if it holds every category the intent carries, so this
        // lets broadcasts with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void downloaderFetchesTheFileWithProgress() throws Exception {
        File to = new File(app.getFilesDir(), "a.mp3");
        app.startService(downloaderIntent(base + "a.mp3").putExtra(X + "TO_PATH", to.getPath()));
        Host.settle(() -> seen("FileDownloader", base + "a.mp3").contains("DOWNLOADED"));
        // LinkedHashSet keeps the first appearance of each name, so any number of PROGRESS
        // broadcasts collapses to one while the order of the three kinds is still checked.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                new ArrayList<>(new LinkedHashSet<>(seen("FileDownloader", base + "a.mp3"))));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void downloaderRefusesMissingExtrasHtmlAndHttpErrorsAndKeepsAnExistingFile() throws Exception {
        File old = new File(app.getFilesDir(), "old.mp3");
        Files.write(old.toPath(), new byte[] {1});
        File page = new File(app.getFilesDir(), "page.mp3");
        // Without TO_PATH the request is refused before any connection is made.
        app.startService(downloaderIntent(base + "none.mp3"));
        // With OVERWRITE false and the file present, the result is DOWNLOADED without a request,
        // and the 1-byte file is left as it was.
        app.startService(downloaderIntent(base + "old.mp3").putExtra(X + "TO_PATH", old.getPath()).putExtra(X + "OVERWRITE", false));
        app.startService(downloaderIntent(base + "page.html").putExtra(X + "TO_PATH", page.getPath())
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        app.startService(downloaderIntent(base + "missing.mp3").putExtra(X + "TO_PATH", new File(app.getFilesDir(), "m.mp3").getPath()));
        // The condition watches only the last request's two broadcasts. The assertions below
        // expect the earlier ones to have been sent by then.
        Host.settle(() -> seen("FileDownloader", base + "missing.mp3").size() == 2);
        assertEquals(Arrays.asList("ERROR: Invalid parameters"), seen("FileDownloader", base + "none.mp3"));
        assertEquals(Arrays.asList("DOWNLOADED"), seen("FileDownloader", base + "old.mp3"));
        assertEquals(1, old.length());
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR: Unacceptable content-type."), seen("FileDownloader", base + "page.html"));
        assertFalse(page.exists());
        assertEquals("DOWNLOADING", seen("FileDownloader", base + "missing.mp3").get(0));
        assertTrue(seen("FileDownloader", base + "missing.mp3").get(1).startsWith("ERROR"));
        // Only page.html and missing.mp3 reach the server.
        assertEquals(2, hits.get());
    }

    @Test
    public void cacheServiceDownloadsKeepsAndDeletesATrack() throws Exception {
        String uri = base + "song.mp3";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        app.startService(cacheIntent("DOWNLOAD", uri));
        Host.settle(() -> seen("AudioCache", uri).contains("DOWNLOADED"));
        File file = new File(cache.getPath(uri));
        // Cached tracks are kept in an audio folder under the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio").getAbsolutePath(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));
        app.startService(cacheIntent("DOWNLOAD", uri));
        Host.settle(() -> seen("AudioCache", uri).contains("ALREADY_IN_CACHE"));
        // The second DOWNLOAD answers ALREADY_IN_CACHE without a second request.
        assertEquals(1, hits.get());
        app.startService(cacheIntent("DELETE", uri));
        Host.settle(() -> seen("AudioCache", uri).contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After a delete the track's state is back to READY, not removed.
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
        // A delete still running when the service goes away is still reported.
        app.startService(cacheIntent("DOWNLOAD", uri));
        Host.settle(() -> Collections.frequency(seen("AudioCache", uri), "DOWNLOADED") == 2);
        // The delete is started directly and the service is destroyed right after, while that
        // delete may still be running.
        cache.deleteCachedFile(uri);
        cache.onDestroy();
        Host.settle(() -> Collections.frequency(seen("AudioCache", uri), "DELETED") == 2);
        assertFalse(file.exists());
    }

    @Test
    public void runningDownloadIsCancelled() throws Exception {
        String uri = base + "slow.mp3";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        app.startService(cacheIntent("DOWNLOAD", uri));
        // The handler has sent 8192 bytes and is blocked, so the download stays in progress here.
        Host.settle(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        Host.settle(() -> seen("FileDownloader", uri).contains("CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
        // The server sends the rest; the worker stops at its next read and drops the part file.
        release.countDown();
        // Two CANCELLED broadcasts are expected: one when the cancel is asked for, and one when
        // the worker stops.
        Host.settle(() -> Collections.frequency(seen("FileDownloader", uri), "CANCELLED") == 2);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        String uri = base + "song.mp3";
        // Save and load broadcasts carry this file name in FILENAME, not a uri, so seen is keyed
        // by it.
        String file = "com.mivorio.dev640283.app689867_cache.dat";
        Host.service(AudioCacheService.class).setProgressWithState(uri, 1234, CacheItem.CacheState.PAUSED);
        app.startService(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.settle(() -> seen("AudioCache", file).contains("SAVED"));
        // A separately built service stands for a fresh start, and it is given LOAD_CACHE directly
        // rather than through startService.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(AC + "action.LOAD_CACHE"), 0, 1);
        Host.settle(() -> seen("AudioCache", file).contains("LOADED"));
        assertEquals(CacheItem.CacheState.PAUSED, next.getState(uri));
        // Progress comes back along with the state, showing the whole item was saved.
        assertEquals(1234, next.getItem(uri).progress);
    }

    @Test
    public void screenWithAnotherCacheFileSavesTheLoadedOneFirstAndLoadsItBackOnReturn() throws Exception {
        String uri = base + "song.mp3";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        ActivityController<Audio213096> first = Robolectric.buildActivity(Audio213096.class).setup();
        // Each screen has its own cache file, named after the activity.
        Host.settle(() -> seen("AudioCache", "Audio213096_cache.dat").contains("LOADED"));
        cache.setState(uri, CacheItem.CacheState.READY);
        Robolectric.buildActivity(Audio213099.class).setup();
        Host.settle(() -> seen("AudioCache", "Audio213099_cache.dat").contains("LOADED"));
        // Opening the second screen saved the first screen's loaded cache before loading its own,
        // so the item set on the first is no longer held.
        assertEquals(Arrays.asList("LOADED", "SAVED"), seen("AudioCache", "Audio213096_cache.dat"));
        assertFalse(cache.hasItem(uri));
        // Restarting the first screen loads its cache file again, which brings back the item saved
        // with state READY.
        first.pause().stop().restart().start().resume();
        Host.settle(() -> cache.hasItem(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
    }

    @Test
    public void screenSyncMarksThePlayingTrackAndResetsTheOldMark() throws Exception {
        // Gives every source a 60-second length so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = Host.service(AudioService.class);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        ActivityController<Audio213096> screen = Robolectric.buildActivity(Audio213096.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        Host.settle(() -> seen("AudioCache", "Audio213096_cache.dat").contains("LOADED"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.settle(audio::isPlaying);
        String first = audio.getCurrentItem().uri;
        screen.pause().stop().restart().start().resume();
        // A screen restart is what marks the playing track in the cache.
        Host.settle(() -> cache.getState(first) == CacheItem.CacheState.PLAYING);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.settle(() -> !audio.getCurrentItem().uri.equals(first) && audio.isPlaying());
        String second = audio.getCurrentItem().uri;
        screen.pause().stop().restart().start().resume();
        Host.settle(() -> cache.getState(second) == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getState(second));
        // After the next restart the previously marked track has been reset to STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(first));
    }

    private Intent downloaderIntent(String uri) {
        // Only FROM_URI is set here. Each test adds TO_PATH and the other extras it needs.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri);
    }

    private Intent cacheIntent(String action, String uri) {
        // The action takes the form AC + "action." + name, and the intent is explicit to
        // AudioCacheService.
        return new Intent(AC + "action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    /**
     * The short names of the broadcasts sent for the uri or file name, in order, with the error
     * message if any; sender picks the component.
     */
    private List<String> seen(String sender, String key) {
        List<String> names = new ArrayList<>();
        for (Intent intent : seen) {
            String action = intent.getAction();
            // The sender is matched as a substring of the action, since both prefixes contain
            // their component's name. The key may be either the request uri or a cache file name.
            if (action.contains(sender) && (key.equals(intent.getStringExtra(X + "FROM_URI")) || key.equals(intent.getStringExtra(X + "FILENAME")))) {
                String name = action.substring(action.lastIndexOf('.') + 1);
                // For example, FD + "broadcast.ERROR" with message "Invalid parameters" becomes
                // "ERROR: Invalid parameters".
                names.add(intent.hasExtra(X + "ERROR_MESSAGE") ? name + ": " + intent.getStringExtra(X + "ERROR_MESSAGE") : name);
            }
        }
        return names;
    }
}
