/*
 * Drives the app through Robolectric's activity lifecycle instead of a device and reports what
 * each screen shows. The home screen is always shown. When the screen property is set, the home
 * list row whose class name matches is clicked and the activity started from it is built. When the
 * row property is also set, that activity's recycler row is tapped. The show method lays out a
 * screen, prints its visible texts and draws it to a PNG, using print to walk the view tree.
 */
package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a phone would: the application, then the launcher's home
 * screen. -Dscreen=Audio213099 opens that row's screen, -Drow=N then taps the list's row N. Prints
 * what each screen shows and writes target/&lt;screen&gt;.png. Run:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dscreen=Audio213099 -Drow=0
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host's part: every data source plays for 60 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host.start();
        Activity home = Robolectric.buildActivity(Dashboard000.class).setup().get();
        show(home);
        // An empty default means that without -Dscreen the run stops after the home screen.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        // The class array is read as parallel to the list rows, so index i names the screen that
        // row i opens.
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < classes.length; i++) {
            // Matching on "." plus the simple name keeps "Audio213099" from matching a class such
            // as "XAudio213099". Every matching row is clicked.
            if (classes[i].endsWith("." + screen)) {
                // getChildAt(i) is the row at position i only while the list is unscrolled and
                // that row is laid out.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Null when no row matched, so the run ends after printing "started: null".
        Intent started = shadowOf(home).getNextStartedActivity();
        System.out.println("started: " + started);
        if (started == null || started.getComponent() == null) {
            return;
        }
        // The recorded intent is passed on, so the new activity receives the extras the home row
        // put on it.
        Activity activity = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        Host.settle();
        String row = System.getProperty("row", "");
        if (!row.isEmpty()) {
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            // The row must already be laid out, since findViewHolderForAdapterPosition returns
            // null for a row that is not.
            recycler.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
            Host.settle();
        }
        show(activity);
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800 measure and layout gives the decor view a size before drawing. An
        // unmeasured view has zero size and would draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and each run overwrites the PNG of the
        // same activity.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped. An activated text is marked as the current one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText()
                    + (view.isActivated() ? "  <- current" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of an activated group get an extra "> " so the current row's contents
                // stand out in the output.
                print(((ViewGroup) view).getChildAt(i), view.isActivated() ? indent + "> " : indent);
            }
        }
    }
}
