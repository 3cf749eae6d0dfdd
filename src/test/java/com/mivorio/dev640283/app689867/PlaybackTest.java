package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback as a user drives it from the two kinds of audio screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackTest {

    private static final Class<?>[] SCREENS = {Audio213096.class, Audio213099.class};

    @Before
    public void setUp() {
        // The host's part: every data source decodes as a 10-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Host.start();
    }

    private static Activity open(Class<?> screen) {
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        Host.settle();
        return activity;
    }

    private static void tap(Activity activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    /** The rows marked as the current track. */
    private static String marked(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // lays the rows out again, as the next frame would
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            if (recycler.findViewHolderForAdapterPosition(i).itemView.isActivated()) {
                rows.append(i);
            }
        }
        return rows.toString();
    }

    /** What the screen shows about playback: title, times, the button shown and the marked row. */
    private static String controls(Activity activity) {
        return text(activity, R.id.track_title) + " " + text(activity, R.id.time_current) + "/" + text(activity, R.id.time_total)
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play")
                + " row " + marked(activity);
    }

    private static String shared(Activity activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Drags the seek bar's thumb to a point of its width, as a finger would. */
    private static void drag(SeekBar bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    @Test
    public void tappingARowPlaysIt() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            tap(activity, 1);
            wait(3500);
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            String title = screen == Audio213096.class ? "Noon" : "Tone A";
            assertEquals(title + " 0:03/0:10 pause row 1", controls(activity));
            assertTrue(seekBar.isEnabled());
            assertEquals(10000, seekBar.getMax());
            assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3500);
        }
    }

    @Test
    public void controlButtonsDriveThePlayer() {
        List<Activity> screens = new ArrayList<>();
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            screens.add(activity);
            String[] titles = screen == Audio213096.class ? new String[]{"Morning", "Noon"} : new String[]{"Intro", "Tone A"};
            click(activity, R.id.play);
            wait(2500);
            assertEquals(titles[0] + " 0:02/0:10 pause row 0", controls(activity));
            click(activity, R.id.pause);
            assertEquals(titles[0] + " 0:02/0:10 play row 0", controls(activity));
            View time = activity.findViewById(R.id.time_current);
            wait(500);
            assertEquals(View.INVISIBLE, time.getVisibility());
            wait(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            // play resumes where the track was paused
            click(activity, R.id.play);
            wait(1000);
            assertEquals(titles[0] + " 0:03/0:10 pause row 0", controls(activity));
            assertEquals(View.VISIBLE, time.getVisibility());
            click(activity, R.id.next);
            assertEquals(titles[1] + " 0:00/0:10 pause row 1", controls(activity));
            click(activity, R.id.prev);
            assertEquals(titles[0] + " 0:00/0:10 pause row 0", controls(activity));
        }
        // The first screen's list no longer plays: its buttons only move its current row.
        Activity first = screens.get(0);
        click(first, R.id.next);
        assertEquals("1", marked(first));
        click(first, R.id.prev);
        click(first, R.id.prev);
        assertEquals("0", marked(first));
        assertEquals("Intro", service().getCurrentTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void trackEndGoesOnToTheNext() {
        Activity activity = open(Audio213096.class);
        tap(activity, 0);
        wait(10500);
        assertEquals("Noon 0:00/0:10 pause row 1", controls(activity));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Activity activity = open(Audio213096.class);
        // OFF: the last track ends playback
        tap(activity, 2);
        wait(10500);
        assertEquals(" 0:00/0:10 play row 2", controls(activity));
        assertTrue(service().isStopped());
        // ONE_TRACK: the track plays again
        click(activity, R.id.indicator_repeat);
        tap(activity, 1);
        wait(10500);
        assertEquals("Noon 0:00/0:10 pause row 1", controls(activity));
        // ALL_TRACKS: the last track wraps round to the first
        click(activity, R.id.indicator_repeat);
        tap(activity, 2);
        wait(10500);
        assertEquals("Morning 0:00/0:10 pause row 0", controls(activity));
    }

    @Test
    public void shuffledTracksEndInTheShuffledOrder() {
        Activity activity = open(Audio213099.class);
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat);
        // the order next steps through is the play order
        tap(activity, 0);
        List<String> skipped = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            skipped.add(service().getCurrentTitle());
            click(activity, R.id.next);
        }
        assertEquals(5, new HashSet<>(skipped).size());
        tap(activity, 0);
        List<String> ended = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ended.add(service().getCurrentTitle());
            wait(10100);
        }
        assertEquals(skipped, ended);
    }

    @Test
    public void repeatAndShuffleModesCycleAndPersist() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
            ImageView play = activity.findViewById(R.id.play);
            BitmapDrawable one = (BitmapDrawable) activity.getDrawable(R.drawable.ic_repeat_one_black_24dp);
            String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
            Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
            int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
            for (int i = 0; i < 3; i++) {
                click(activity, R.id.indicator_repeat);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(modes[i], service().getRepeatMode());
                assertEquals(i == 0, ((BitmapDrawable) repeat.getDrawable()).getBitmap().sameAs(one.getBitmap()));
                // on is drawn in the theme colour of the other buttons, off in the accent colour
                assertEquals(i < 2, repeat.getColorFilter().equals(play.getColorFilter()));
                assertTrue(checked(activity, items[i]));
            }
            click(activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());
            assertEquals(play.getColorFilter(), shuffle.getColorFilter());
            assertTrue(checked(activity, R.id.shuffle_mode_on));
            click(activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));
            assertTrue(checked(activity, R.id.shuffle_mode_off));

            // the submenus set the same modes, and a restarted app comes back with them
            menu(activity, R.id.repeat_mode_all);
            menu(activity, R.id.shuffle_mode_on);
            Host.start();
            activity = open(screen);
            repeat = activity.findViewById(R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
            assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());
            assertTrue(checked(activity, R.id.repeat_mode_all));
            assertTrue(checked(activity, R.id.shuffle_mode_on));
            assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
            menu(activity, R.id.repeat_mode_off);
            menu(activity, R.id.shuffle_mode_off);
        }
    }

    private static boolean checked(Activity activity, int item) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isChecked();
    }

    @Test
    public void optionsMenuStopsSharesAndGoesToTheCurrentTrack() {
        // before the list has loaded the share names the app
        Activity activity = Robolectric.buildActivity(Audio213099.class).setup().get();
        menu(activity, R.id.share);
        assertEquals("Listening to Mivorio Audio", shared(activity));
        Host.settle();
        menu(activity, R.id.share);
        assertEquals("Listening to Intro", shared(activity));
        tap(activity, 4);
        menu(activity, R.id.share);
        assertEquals("Listening to Sample download http://media.example.com/audio/sample.mp3", shared(activity));
        menu(activity, R.id.stop);
        assertEquals(" 0:00/0:10 play row 4", controls(activity));
        assertTrue(service().isStopped());
        menu(activity, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // the context menu shares the long-pressed row
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Share", items.getAdapter().getItem(1).toString());
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals("Listening to Example radio http://radio.example.com:8000", shared(activity));
    }

    @Test
    public void seekBarSeeksOnlyWhileThisListPlays() {
        Activity playing = open(Audio213096.class);
        tap(playing, 0);
        SeekBar bar = playing.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertTrue(bar.getProgress() > 3000 && bar.getProgress() < 7000);
        assertEquals(bar.getProgress(), service().getPosition());
        assertEquals(TimeFormatter.format(bar.getProgress()), text(playing, R.id.time_current));

        Activity other = open(Audio213099.class);
        SeekBar otherBar = other.findViewById(R.id.seekbar);
        assertFalse(otherBar.isEnabled());
        int position = service().getPosition();
        drag(otherBar, 0.9f);
        assertEquals(position, service().getPosition());
    }

    @Test
    public void previousAtTheFirstTrackStartsItAgain() {
        Activity activity = open(Audio213096.class);
        tap(activity, 0);
        wait(3500);
        click(activity, R.id.prev);
        assertEquals("Morning 0:00/0:10 pause row 0", controls(activity));
        assertEquals(0, service().getPosition());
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
        wait(1500);
        assertEquals("Unable to play Tone A 0:00/0:10 play row 1", controls(activity));
        assertTrue(service().isStopped());
    }
}
