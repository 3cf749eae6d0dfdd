package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Activity home;
    private ListView list;

    @Before
    public void startHome() {
        // The MediaPlayer shadow reports every source as 60000 ms long with no preparation delay,
        // so the screens can prepare media during setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host.start();
        home = Robolectric.buildActivity(Dashboard000.class).setup().get();
        // The ListView is taken as the first child of the content view.
        list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void homeListsItsRowsAndOpensEachScreenWithUp() {
        assertEquals(5, list.getCount());
        assertEquals("Live and Lists", list.getItemAtPosition(2));
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        // Only rows 0 to 3 open screens; row 4 is covered by the store test.
        for (int i = 0; i < 4; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
            // The screen is built from the started intent, so it receives whatever the home screen
            // put in it.
            Activity screen = Robolectric.buildActivity(screenClass(classes[i]), started).setup().get();
            Host.settle();
            assertNotNull(screen.findViewById(R.id.play));
            assertEquals(list.getItemAtPosition(i), screen.getTitle().toString());
            // The screens' receivers hear this app alone.
            for (ShadowApplication.Wrapper receiver : shadowOf(home.getApplication()).getRegisteredReceivers()) {
                // Masking keeps only the RECEIVER_NOT_EXPORTED bit, so other flags may be set too;
                // receivers from earlier iterations are checked again each time.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
            // Up arrives as android.R.id.home; the screen must report it handled and be finishing.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void storeRowOpensThePlayStorePage() {
        list.performItemClick(list.getChildAt(4), 4, 4);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev640283.app689867"), view.getData());
    }

    /**
     * Turns a class name from the resource array into an Activity class; a name that does not
     * resolve becomes an IllegalStateException, which fails the test.
     */
    private static Class<? extends Activity> screenClass(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
