/*
 * Robolectric tests that drive the four audio screens and their playlist manager services,
 * recording every broadcast the managers send so that each test can compare the exact sequence of
 * actions and statuses. Screens are opened with Robolectric, and managers are started with
 * startService using actions built from the screen name; Host.settle is called after each step
 * before any result is read. The tests cover the rows a screen shows, expanding and saving on
 * first start and then reloading, the refresh spinner, error and cancel statuses, how file age
 * decides freshness, and expanding an M3U list served by a local HTTP server. The shared sent list
 * is cleared between phases so that each assertion sees only that phase's broadcasts.
 */
package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The package prefix, trailing dot included; every action, extra key and manager class name is
     * built by appending to it, and the receiver strips it off again so that recorded strings
     * begin with the screen name.
     */
    private static final String APP = "com.mivorio.dev640283.app689867.";
    /**
     * Extra keys hold no screen name, so the same keys, such as EXTRA + "FILENAME", are passed to
     * all four managers, while action strings differ per screen.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * The per-screen loops run over these four; status() and setTemplate() map each one to its own
     * manager, with any other name falling to Audio213099.
     */
    private static final String[] SCREENS = {"Audio213093", "Audio213096", "Audio213098", "Audio213099"};

    private Application app;
    /** The manager broadcasts received, as "SCREEN ACTION" or "SCREEN ACTION STATUS". */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void start() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // The filter matches 4 screens × 5 broadcast kinds, which is 20 actions.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(APP + screen + ".PlaylistManager.broadcast." + action);
            }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, action APP +
                // "Audio213099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with status
                // NOT_FOUND is recorded as "Audio213099 PLAYLIST_NOT_LOADED NOT_FOUND"; an intent
                // without a status extra adds no trailing word.
                sent.add(intent.getAction().replace(APP, "").replace(".PlaylistManager.broadcast.", " ")
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void residentScreenListsItsResourceTracks() {
        Activity screen = open(Audio213096.class).get();
        // The resource-backed screen shows three rows, and the empty sent list shows that opening
        // it makes its manager broadcast nothing.
        assertEquals("[Morning: A short low tone, Noon: A short middle tone, Evening: A short high tone]", rows(screen));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void firstStartExpandsAndSavesThenASecondStartLoadsTheSavedList() {
        ActivityController<Audio213099> first = open(Audio213099.class);
        String expanded = "[Intro: The list's opening tone, Tone A: , Tone B: , Example radio: A live Shoutcast stream, "
                + "Sample download: A remote file that can be cached]";
        assertEquals(expanded, rows(first.get()));
        // With no saved file, the first start reports NOT_FOUND, then expands, then saves, in that
        // order.
        assertEquals(Arrays.asList("Audio213099 PLAYLIST_NOT_LOADED NOT_FOUND", "Audio213099 PLAYLIST_EXPANDED",
                "Audio213099 PLAYLIST_SAVED"), sent);
        assertTrue(app.getFileStreamPath("Audio213099_playlist.json").exists());

        // The first screen is torn down and settled before sent is cleared, so nothing sent during
        // teardown leaks into the second phase's list.
        first.pause().stop().destroy();
        Host.settle();
        sent.clear();
        Activity second = open(Audio213099.class).get();
        assertEquals(expanded, rows(second));
        // The second start loads the saved file and saves again, but does not expand.
        assertEquals(Arrays.asList("Audio213099 PLAYLIST_LOADED", "Audio213099 PLAYLIST_SAVED"), sent);
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() {
        Activity screen = open(Audio213099.class).get();
        sent.clear();
        // The item is looked up before the click so that the same MenuItem's action view can be
        // checked both while expanding and afterwards.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // While the expand runs, the refresh item shows a ProgressBar as its action view; after
        // settling it is null again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Audio213099 PLAYLIST_EXPANDED", "Audio213099 PLAYLIST_SAVED"), sent);
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void missingM3uEndsInErrorExpandingAndStopsTheSpinner() {
        Activity screen = open(Audio213099.class).get();
        sent.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Audio213096's files put noon.wav, which Audio213099 has no asset for, at the playlist entry.
        Intent expand = shadowOf(app).getNextStartedService();
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio213096_track_files);
        Host.service(Audio213099_PlaylistManager.class).onStartCommand(expand, 0, 1);
        Host.settle();
        // A failed expand sends only ERROR with ERROR_EXPANDING, with no SAVED; the spinner is
        // removed and the list keeps its five earlier rows.
        assertEquals(Arrays.asList("Audio213099 ERROR ERROR_EXPANDING"), sent);
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void m3uOverHttpBecomesTracksTitledByTheirExtinfLines() throws Exception {
        // Port 0 binds any free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The M3U has CRLF line ends, a header, an EXTINF line whose title is padded with spaces,
        // a blank line, a comment, and a second URL with no EXTINF of its own.
        byte[] m3u = ("#EXTM3U\r\n#EXTINF:12, Remote one \r\n" + base + "one.mp3\r\n\r\n# a comment\r\n" + base + "two.mp3\r\n")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        try {
            // addTracks takes four parallel arrays: files, titles, descriptions and track types.
            Playlist playlist = new Playlist.PlaylistExpander(app, "Audio213099/playlist_x", "Mix")
                    .addTracks(new String[]{"intro.wav", base + "list.m3u"}, new String[]{"Intro", "List"},
                            new String[]{"Opening", "Remote"}, new String[]{"asset", "playlist"})
                    .toPlaylist();
            // The asset entry gives one track and the playlist entry expands into two, so 1 + 2 =
            // 3; the blank and comment lines become no tracks.
            assertEquals(3, playlist.size());
            assertEquals("Intro", playlist.getItem(0).title);
            // The first remote track takes the EXTINF text after the comma, trimmed, while the
            // second, with no EXTINF, has a null title.
            assertEquals("Remote one", playlist.getItem(1).title);
            assertEquals(base + "one.mp3", playlist.getItemUri(1));
            assertEquals(AudioItem.Source.URL, playlist.getItem(1).source);
            assertNull(playlist.getItem(2).title);
            assertEquals(base + "two.mp3", playlist.getItemUri(2));

            // The server has no handler for this path, so the fetch fails and toPlaylist returns
            // null instead of a playlist.
            assertNull(new Playlist.PlaylistExpander(app, "Audio213099/playlist_x", "Mix")
                    .addTracks(new String[]{base + "gone.m3u"}, new String[]{"Gone"}, new String[]{""}, new String[]{"playlist"})
                    .toPlaylist());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsAListFreshForADayOnly() {
        for (String screen : SCREENS) {
            setTemplate(screen);
            send(screen, "EXPAND", expandExtras(new Intent(), screen));
            File file = app.getFileStreamPath(screen + ".json");
            long now = System.currentTimeMillis();
            Intent load = new Intent().putExtra(EXTRA + "FILENAME", screen + ".json");
            // The file ages trace the default limit: 23 hours old loads, 25 hours old is STALE,
            // and a time one hour in the future is STALE as well.
            file.setLastModified(now - 23 * 3600 * 1000L);
            send(screen, "LOAD", load);
            file.setLastModified(now - 25 * 3600 * 1000L);
            send(screen, "LOAD", load);
            file.setLastModified(now + 3600 * 1000L);
            send(screen, "LOAD", load);
            assertEquals(PlaylistStatus.STALE, status(screen));
            // a maximum age of 0 takes the file whatever its age
            send(screen, "LOAD", load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertEquals(PlaylistStatus.FRESH, status(screen));
            // The six broadcasts are EXPANDED and SAVED from the expand, followed by the four
            // loads in order.
            assertEquals(Arrays.asList(screen + " PLAYLIST_EXPANDED", screen + " PLAYLIST_SAVED",
                    screen + " PLAYLIST_LOADED", screen + " PLAYLIST_NOT_LOADED STALE",
                    screen + " PLAYLIST_NOT_LOADED STALE", screen + " PLAYLIST_LOADED"), sent);
            sent.clear();
        }
    }

    @Test
    public void missingOrBrokenInputFailsAndCancelStopsLoadAndExpand() throws Exception {
        // broken.json is written once and is shared by every screen's load.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        for (String screen : SCREENS) {
            setTemplate(screen);
            // An absent file is reported as PLAYLIST_NOT_LOADED NOT_FOUND, and unparsable JSON as
            // PLAYLIST_NOT_LOADED ERROR_LOADING, rather than as ERROR broadcasts.
            send(screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
            assertEquals(PlaylistStatus.NOT_FOUND, status(screen));
            send(screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "broken.json"));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));
            // An expand with no resource extras fails with ERROR_EXPANDING.
            send(screen, "EXPAND", new Intent());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(screen));
            // A load with no FILENAME extra gives ERROR ERROR_LOADING, which differs from the
            // NOT_FOUND path.
            send(screen, "LOAD", new Intent());
            // CANCEL sends no broadcast of its own. The load and the fully specified expand that
            // follow it end as CANCELLED_LOADING and CANCELLED_EXPANDING, and SCREEN.json is never
            // written.
            send(screen, "CANCEL", new Intent());
            send(screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
            send(screen, "EXPAND", expandExtras(new Intent(), screen));
            assertEquals(Arrays.asList(screen + " PLAYLIST_NOT_LOADED NOT_FOUND", screen + " PLAYLIST_NOT_LOADED ERROR_LOADING",
                    screen + " ERROR ERROR_EXPANDING", screen + " ERROR ERROR_LOADING",
                    screen + " ERROR CANCELLED_LOADING", screen + " ERROR CANCELLED_EXPANDING"), sent);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(screen));
            assertFalse(app.getFileStreamPath(screen + ".json").exists());
            sent.clear();
        }
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup() runs the activity to its resumed, visible state; settling before returning lets
        // the screen's startup work finish.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Host.settle();
        return controller;
    }

    private static String rows(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // A fixed 480×1600 measure and layout make the RecyclerView create its row views. Only
        // rows that are laid out are read, so rows past that height would be missing from the
        // result.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row reads "text1: text2"; an empty description gives, for example, "Tone A: ".
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows.toString();
    }

    /** Starts the screen's manager with the action, as the screens do, and lets it finish. */
    private void send(String screen, String action, Intent intent) {
        // The action is APP + screen + ".PlaylistManager.action." + action, and the target class
        // is the screen name with "_PlaylistManager" appended.
        intent.setAction(APP + screen + ".PlaylistManager.action." + action);
        intent.setClassName(app, APP + screen + "_PlaylistManager");
        app.startService(intent);
        Host.settle();
    }

    /** Audio213099's arrays, saved after expanding to SCREEN.json. */
    private static Intent expandExtras(Intent intent, String screen) {
        // Every screen is given Audio213099's arrays, its own file name and the save flag, so a
        // successful expand is followed by PLAYLIST_SAVED.
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio213099_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio213099_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio213099_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio213099_track_types)
                .putExtra(EXTRA + "FILENAME", screen + ".json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Hands the manager the empty template that the screens expand. */
    private void setTemplate(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The storage key differs per screen; the setter name differs per manager, so the switch
        // below picks it.
        builder.storageKey = "Audio213099/playlist_" + screen;
        Playlist template = builder.build();
        switch (screen) {
            case "Audio213093": Audio213093_PlaylistManager.setCurrentPlaylist(template); break;
            case "Audio213096": Audio213096_PlaylistManager.setPlaylist(template); break;
            case "Audio213098": Audio213098_PlaylistManager.setPlaylist(template); break;
            default: Audio213099_PlaylistManager.setCurrentPlaylist(template); break;
        }
    }

    /**
     * Reads each manager's recorded status; two managers name the method readStatus and two name
     * it getStatus.
     */
    private PlaylistStatus status(String screen) {
        switch (screen) {
            case "Audio213093": return Audio213093_PlaylistManager.readStatus(app);
            case "Audio213096": return Audio213096_PlaylistManager.readStatus(app);
            case "Audio213098": return Audio213098_PlaylistManager.getStatus(app);
            default: return Audio213099_PlaylistManager.getStatus(app);
        }
    }
}
