/*
 * Drives both audio screens from end to end. Each test opens a screen and acts through its rows,
 * buttons, menus or seek bar. It then reads back what the screen shows and what the shared
 * AudioService reports. setUp makes every data source a 10-second track and calls Host.start, so
 * each test begins with new service instances. Each helper that acts ends with Host.settle, so
 * started intents are delivered and threads have had time before an assertion. Play time moves
 * only through wait, which advances the main looper's clock, so a wait of 3500 ms shows as 0:03.
 */
package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback driven from the two kinds of audio screen, tall enough to show every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackTest {

    /**
     * SCREENS and TITLES share indices: TITLES[s] holds the titles of the first two rows of
     * SCREENS[s].
     */
    private static final Class<?>[] SCREENS = {Audio213096.class, Audio213099.class};
    private static final String[][] TITLES = {{"Morning", "Noon"}, {"Intro", "Tone A"}};

    @Before
    public void setUp() {
        // The host's part: every data source decodes as a 10-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Host.start clears the cached services, so no player state carries over from an earlier
        // test.
        Host.start();
    }

    private static Activity open(Class<?> screen) {
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        Host.settle();
        return activity;
    }

    private static RecyclerView.ViewHolder row(Activity activity, int row) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; the h1000dp
        // qualifier keeps every row on screen, so callers can dereference the result.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row);
    }

    private static void tap(Activity activity, int row) {
        row(activity, row).itemView.performClick();
        Host.settle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.settle();
    }

    private static void wait(int millis) {
        // idleFor advances the looper clock and runs the posts that fall due within that span;
        // settle then gives the service's threads further real-time rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    /** The rows marked current, laid out again as the next frame would. */
    private static String marked(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A layout pass first applies pending adapter changes, so isActivated reflects the current
        // row and not the marking of the last frame.
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        String rows = "";
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Appends the index of each activated row: a single current row 1 gives "1", and no
            // current row gives "".
            rows += row(activity, i).itemView.isActivated() ? i : "";
        }
        return rows;
    }

    /** What the screen shows of playback: title, times, the button shown and the marked row. */
    private static String controls(Activity activity) {
        String shown = "";
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            shown += ((TextView) activity.findViewById(id)).getText() + " ";
        }
        // Gives, for example, "Noon 0:03 0:10 pause row 1"; a visible pause button means the
        // player reports playback, and the word names the button shown.
        return shown + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + " row " + marked(activity);
    }

    private static String shared(Activity activity) {
        // Takes and consumes the next started activity intent, so each share reads the intent it
        // just caused.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Drags the thumb to a point of the bar, as a finger would. */
    private static void drag(SeekBar bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // Keeps x within the padded track: for a bar 400 wide with 16 of padding on each side, 0.5
        // gives 16 + 0.5 * 368 = 200.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up at one point and one time form a single drag to x, at half the
            // bar's height.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        Host.settle();
    }

    /** The service's repeat mode and play order, then the titles of the checked submenu items. */
    private static String modes(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu runs first so the check marks reflect the service's modes now, not
        // those at the time the menu was built.
        activity.onPrepareOptionsMenu(menu);
        String modes = service().getRepeatMode() + " " + service().getPlaylistOrder();
        for (int id : new int[]{R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.shuffle_mode_on, R.id.shuffle_mode_off}) {
            modes += menu.findItem(id).isChecked() ? " " + menu.findItem(id).getTitle() : "";
        }
        return modes;
    }

    /** "one " for the repeat-one picture, then "lit" in the play button's theme colour or "dim". */
    private static String icon(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        BitmapDrawable one = (BitmapDrawable) activity.getDrawable(R.drawable.ic_repeat_one_black_24dp);
        // "lit" only when the icon's colour filter equals the play button's, so a dimmed icon
        // fails the equals.
        boolean lit = view.getColorFilter().equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // sameAs compares the pixels, because each load returns a separate drawable and bitmap.
        return (((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(one.getBitmap()) ? "one " : "") + (lit ? "lit" : "dim");
    }

    @Test
    public void tappingARowPlaysIt() {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity activity = open(SCREENS[s]);
            tap(activity, 1);
            wait(3500);
            assertEquals(TITLES[s][1] + " 0:03 0:10 pause row 1", controls(activity));
            SeekBar bar = activity.findViewById(R.id.seekbar);
            // Checks that the bar is enabled, spans the 10000 ms track, and sits at 3 whole
            // seconds after the 3500 ms wait.
            assertEquals("true 10000 3", bar.isEnabled() + " " + bar.getMax() + " " + bar.getProgress() / 1000);
        }
    }

    @Test
    public void controlButtonsDriveThePlayer() {
        Activity first = null;
        for (int s = 0; s < SCREENS.length; s++) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(SCREENS[s].asSubclass(Activity.class)).setup();
            Host.settle();
            Activity activity = screen.get();
            // Keeps the first screen so its buttons can be checked after the second screen has
            // taken over playback.
            first = first != null ? first : activity;
            String title = TITLES[s][0];
            click(activity, R.id.play);
            wait(2500);
            assertEquals(title + " 0:02 0:10 pause row 0", controls(activity));
            click(activity, R.id.pause);
            assertEquals(title + " 0:02 0:10 play row 0", controls(activity));
            View time = activity.findViewById(R.id.time_current);
            // While paused the current time blinks: hidden after 500 ms, shown again after 500 ms
            // more.
            wait(500);
            assertEquals(View.INVISIBLE, time.getVisibility());
            wait(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            // after leaving the screen and coming back, play resumes where the track was paused
            screen.pause().stop().restart().resume();
            Host.settle();
            click(activity, R.id.play);
            wait(1000);
            assertEquals(title + " 0:03 0:10 pause row 0", controls(activity));
            click(activity, R.id.next);
            // next and prev each start their track at 0:00 and move the marked row along with the
            // title.
            assertEquals(TITLES[s][1] + " 0:00 0:10 pause row 1", controls(activity));
            click(activity, R.id.prev);
            assertEquals(title + " 0:00 0:10 pause row 0", controls(activity));
        }
        // The first screen's list no longer plays: its buttons only move its current row.
        click(first, R.id.next);
        assertEquals("1", marked(first));
        click(first, R.id.prev);
        assertEquals("0", marked(first));
        // The service still plays Intro, the second screen's first title, so the first screen's
        // next and prev never reached the player.
        assertEquals("Intro Playing", service().getCurrentTitle() + " " + service().getPlaybackState());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Activity activity = open(Audio213096.class);
        // OFF: the next track plays, and the last one ends playback
        tap(activity, 0);
        // 10500 ms passes the end of the 10-second track, so completion acts on the repeat mode.
        wait(10500);
        assertEquals("Noon 0:00 0:10 pause row 1", controls(activity));
        tap(activity, 2);
        wait(10500);
        // When the last row ends with repeat OFF, the title clears and play shows, but row 2 stays
        // marked.
        assertEquals(" 0:00 0:10 play row 2", controls(activity));
        // ONE_TRACK: the track plays again
        click(activity, R.id.indicator_repeat);
        tap(activity, 1);
        wait(10500);
        assertEquals("Noon 0:00 0:10 pause row 1", controls(activity));
        // ALL_TRACKS: the last track wraps round to the first
        click(activity, R.id.indicator_repeat);
        tap(activity, 2);
        wait(10500);
        assertEquals("Morning 0:00 0:10 pause row 0", controls(activity));
    }

    @Test
    public void shuffledTracksEndInTheShuffledOrder() {
        Activity activity = open(Audio213099.class);
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        // Two repeat clicks give ALL_TRACKS, so the five track ends keep wrapping and do not stop
        // after the last track.
        click(activity, R.id.indicator_repeat);
        // next steps through the play order; the ends of the tracks must follow it
        String skipped = "";
        String ended = "";
        tap(activity, 0);
        for (int i = 0; i < 5; i++) {
            skipped += service().getCurrentTitle() + ",";
            click(activity, R.id.next);
        }
        // Tapping row 0 again starts the ended list from the same track the skipped list began
        // with.
        tap(activity, 0);
        for (int i = 0; i < 5; i++) {
            ended += service().getCurrentTitle() + ",";
            // 10100 ms passes one track's end in each round, letting completion pick the next
            // track.
            wait(10100);
        }
        assertEquals(skipped, ended);
    }

    /** Clicks the button; gives the toast, the modes and the button's icon. */
    private static String press(Activity activity, int button) {
        click(activity, button);
        return ShadowToast.getTextOfLatestToast() + " " + modes(activity) + " " + icon(activity, button);
    }

    @Test
    public void repeatAndShuffleButtonsCycleModesThatPersist() {
        // Each step joins the toast, modes() and icon(); the cycle OFF, ONE_TRACK, ALL_TRACKS
        // returns to OFF, so the second screen starts from the same modes.
        String[] cycle = {"Repeating the current song ONE_TRACK SEQUENTIAL Current song Off one lit",
                "Repeating all songs ALL_TRACKS SEQUENTIAL All songs Off lit", "Repeat is off OFF SEQUENTIAL Off Off dim"};
        Activity activity = null;
        for (Class<?> screen : SCREENS) {
            activity = open(screen);
            for (String step : cycle) {
                assertEquals(step, press(activity, R.id.indicator_repeat));
            }
            assertEquals("Shuffle is on OFF SHUFFLE Off On lit", press(activity, R.id.indicator_shuffle));
            assertEquals("Shuffle is off OFF SEQUENTIAL Off Off dim", press(activity, R.id.indicator_shuffle));
        }
        // the submenus set the same modes, and a restarted app comes back with them
        menu(activity, R.id.repeat_mode_all);
        menu(activity, R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS SHUFFLE All songs On", modes(activity));
        // Host.start drops the cached AudioService, so the new instance must read back the modes
        // the menus stored.
        Host.start();
        activity = open(Audio213096.class);
        assertEquals("ALL_TRACKS SHUFFLE All songs On", modes(activity));
        // Both icons are lit, and repeat ALL shows the plain picture, not the repeat-one picture.
        assertEquals("lit lit", icon(activity, R.id.indicator_repeat) + " " + icon(activity, R.id.indicator_shuffle));
    }

    @Test
    public void optionsMenuStopsSharesAndGoesToTheCurrentTrack() {
        // before the list has loaded the share names the app
        Activity activity = Robolectric.buildActivity(Audio213099.class).setup().get();
        // This runs before any settle, while the list is still unloaded, so the share text names
        // the app.
        menu(activity, R.id.share);
        assertEquals("Listening to Mivorio Audio", shared(activity));
        Host.settle();
        menu(activity, R.id.share);
        assertEquals("Listening to Intro", shared(activity));
        // Row 4's share text adds the item's address after its title.
        tap(activity, 4);
        menu(activity, R.id.share);
        assertEquals("Listening to Sample download http://media.example.com/audio/sample.mp3", shared(activity));
        menu(activity, R.id.stop);
        // Stop clears the title and shows play but leaves row 4 marked; goto_current_track then
        // finds no current track.
        assertEquals(" 0:00 0:10 play row 4", controls(activity));
        menu(activity, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // the context menu shares the long-pressed row
        row(activity, 3).itemView.performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Share", items.getAdapter().getItem(1).toString());
        // Position 1 is the Share item checked just above.
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals("Listening to Example radio http://radio.example.com:8000", shared(activity));
    }

    @Test
    public void seekBarSeeksOnlyWhileThisListPlays() {
        Activity playing = open(Audio213096.class);
        tap(playing, 0);
        SeekBar bar = playing.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        // The window of 3000 to 7000 allows for padding and rounding around half of 10000.
        assertTrue(bar.getProgress() > 3000 && bar.getProgress() < 7000);
        assertEquals(bar.getProgress(), service().getPosition());
        assertEquals("Morning " + TimeFormatter.format(bar.getProgress()) + " 0:10 pause row 0", controls(playing));

        SeekBar other = open(Audio213099.class).findViewById(R.id.seekbar);
        // The second screen's list is not the one playing, so its bar is disabled, and a drag on
        // it must leave the position unchanged.
        assertFalse(other.isEnabled());
        int position = service().getPosition();
        drag(other, 0.9f);
        assertEquals(position, service().getPosition());
    }

    @Test
    public void previousAtTheFirstTrackStartsItAgain() {
        Activity activity = open(Audio213096.class);
        tap(activity, 0);
        wait(3500);
        // At 3.5 seconds into the first track, prev restarts that track because it has no previous
        // track.
        click(activity, R.id.prev);
        assertEquals("Morning 0:00 0:10 pause row 0", controls(activity));
        assertTrue(service().getPosition() < 1000);
    }

    @Test
    public void mediaErrorShowsInTheTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        Activity activity = open(Audio213099.class);
        tap(activity, 1);
        // 1500 ms passes the error scheduled 1000 ms into playback, so the error has fired before
        // the check.
        wait(1500);
        assertEquals("Unable to play Tone A 0:00 0:10 play row 1", controls(activity));
        assertTrue(service().isStopped());
    }
}
