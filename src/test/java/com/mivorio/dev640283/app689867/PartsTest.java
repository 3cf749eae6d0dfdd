/*
 * Exercises three parts of the app on their own under Robolectric: the ringtone service, the
 * aspect-ratio image view and the interstitial helper. The ringtone tests register MediaProvider
 * under the media authority and build and start SetRingtoneService by hand through
 * startRingtoneService. They let Host.settle() give its work time, then read the last broadcast
 * and the provider's rows. The view test places each view in a 200x200 ancestor with the id
 * recycler and checks the measured size for each spec pair. The interstitial test moves
 * TestInterstitial through its states while it counts how often the action runs.
 */
package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void ringtoneServiceCopiesAssetAddsRowAndSetsDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // create(mediaInfo()) registers the provider under the authority the service inserts into,
        // so the row the service adds lands in media.rows.
        MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create(mediaInfo()).get();
        startRingtoneService(new AudioItem("Morning", "", "morning.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals("com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
        // The service makes a single insert, which MediaProvider.insert numbers 1; that is why the
        // default alarm below ends in id 1.
        ContentValues row = media.rows.get(0);
        File copied = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Alarms", copied.getParentFile().getName());
        // Equal lengths show that the whole asset was copied into the Alarms folder, not just an
        // empty file created.
        assertEquals(app.getAssets().openFd("Audio213096/morning.wav").getLength(), copied.length());
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The default alarm must point at the row the service inserted, the one MediaProvider gave
        // id 1.
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
    }

    @Test
    public void ringtoneServiceAnswersErrorForUnreadableItem() {
        // No missing.wav is expected under Audio213096, so the copy fails and the service must
        // answer with ERROR and not RINGTONE_SET.
        startRingtoneService(new AudioItem("Gone", "", "missing.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);

        Intent answer = lastBroadcast();
        assertEquals("com.mivorio.dev640283.app689867.SetRingtoneService.ERROR", answer.getAction());
        // The error message is checked to name the file that could not be read.
        assertTrue(answer.getStringExtra("com.mivorio.dev640283.app689867.SetRingtoneService.ERROR_MESSAGE").contains("missing.wav"));
    }

    @Test
    public void aspectRatioViewMeasuresFromDrawableAndAncestor() {
        // A 200x100 drawable: width 300 gives height 150, height 50 gives width 100, and 100x100
        // fits it as 100x50; an ancestor of 200 wide at ratio 0.5 caps the width used to 100.
        assertMeasured(300, 150, view("width", null), MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 400);
        // With fitMode height, the exact height 50 gives a width of 100 from the 2:1 drawable,
        // even though the width spec is EXACTLY 400.
        assertMeasured(100, 50, view("height", null), MeasureSpec.EXACTLY, 400, MeasureSpec.EXACTLY, 50);
        // Both sides bound the view: leading with the width, 100 gives 100x50, which fits; leading
        // with the height, 100 would need 200x100, which does not.
        assertMeasured(100, 50, view("width|height", null), MeasureSpec.AT_MOST, 100, MeasureSpec.AT_MOST, 100);
        // The width stays 300 from the exact spec, but the height comes from the capped width: 200
        // * 0.5 = 100, halved by the 2:1 drawable to 50.
        assertMeasured(300, 50, view("width", "0.5"), MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 400);
        // An unbounded height, as in a scrolling list, leaves the width to decide.
        assertMeasured(100, 50, view("width|height", null), MeasureSpec.AT_MOST, 100, MeasureSpec.UNSPECIFIED, 0);
        // With no ancestor of that id up to the window, the spec alone bounds the view.
        AspectRatioImageView shown = view("width", "0.5");
        ((ViewGroup) shown.getParent()).removeView(shown);
        // As the activity's content the view has no ancestor with the id recycler below the
        // window, so the 0.5 ratio has nothing to cap.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        assertMeasured(300, 150, shown, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 400);
    }

    @Test
    public void interstitialActionRunsOnceAndAtOnceWhenNothingShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        int[] runs = new int[1];
        // UNAVAILABLE must run the action at once and exactly once, since no ad will appear to
        // hold it.
        new TestInterstitial(InterstitialState.UNAVAILABLE, false).show(activity, () -> runs[0]++);
        assertEquals(1, runs[0]);
        // LOADING must also run the action at once, although shows is true, so the helper does not
        // wait for a load to finish.
        new TestInterstitial(InterstitialState.LOADING, true).show(activity, () -> runs[0]++);
        assertEquals(2, runs[0]);

        // A shown ad holds the action until it is dismissed.
        TestInterstitial ad = new TestInterstitial(InterstitialState.LOADED, true);
        ad.show(activity, () -> runs[0]++);
        assertEquals(2, runs[0]);
        // The state is moved to SHOWN by hand before the callbacks; the action must run once
        // across onDismissed and onFinished together, not once for each.
        ad.state = InterstitialState.SHOWN;
        ad.onDismissed();
        ad.onFinished();
        assertEquals(3, runs[0]);
    }

    /**
     * Starts the service with the screens' intent. Host.settle() passes over started intents
     * without an action, as these are, so the service is built and started here.
     */
    private static void startRingtoneService(AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_FOLDER", "Audio213096");
        intent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_TYPE", type);
        // buildService with the intent passes it to onStartCommand with flags 0 and start id 1.
        // Host.settle() then idles the main looper and sleeps between rounds, so work the service
        // hands to the looper or to other threads can end before lastBroadcast reads the answer.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        Host.settle();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast so that an earlier one cannot satisfy the check; with no
        // broadcast at all, get(-1) throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    private static ProviderInfo mediaInfo() {
        ProviderInfo info = new ProviderInfo();
        // RingtoneManager asks for the type under the user's authority.
        info.authority = "media;0@media";
        return info;
    }

    private static AspectRatioImageView view(String fitMode, String widthRatio) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // parentId names the ancestor built below, and widthRatio falls back to 1.0 when the test
        // passes none.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio == null ? "1.0" : widthRatio)
                .build());
        // An intrinsic size of 200x100 gives the 2:1 aspect from which every expected size in the
        // test is derived.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
        ancestor.addView(view);
        return view;
    }

    private static void assertMeasured(int width, int height, AspectRatioImageView view, int wMode, int w, int hMode, int h) {
        view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
        // Comparing "WxH" strings shows both measured sides in one failure message.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    /** The media store, as far as the service uses it: rows kept in order, typed by their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each inserted ContentValues is kept as given, and a row's id is its 1-based position in
         * this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns id 1 and the second id 2, which matches getType's lookup at
            // id - 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // An id of 1 reads rows.get(0); an id that was never inserted throws
            // IndexOutOfBoundsException, not null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports no rows deleted; the tests read the provider's state only through rows.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** An ad whose state the test sets, and which shows when asked if it says so. */
    private static class TestInterstitial extends InterstitialHelperBase {
        /**
         * Not final, so a test can move the ad to SHOWN after show() has been called.
         */
        int state;
        final boolean shows;

        TestInterstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isReady() {
            // One flag answers isReady, showInternal and canShow alike, so it decides both whether
            // the ad may show and whether showing succeeds.
            return shows;
        }

        @Override
        protected boolean showInternal(Activity activity) {
            return shows;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return shows;
        }
    }
}
