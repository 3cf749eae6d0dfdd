package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackProbeTest {
    @Test
    public void probe() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Host.start();
        Activity a = Robolectric.buildActivity(Audio213096.class).setup().get();
        Host.settle();
        shadowOf(a).clickMenuItem(R.id.share);
        System.out.println("PROBE " + shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.settle();
        shadowOf(a).clickMenuItem(R.id.share);
        System.out.println("PROBE " + shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.stop);
        Host.settle();
        System.out.println("PROBE " + Host.service(AudioService.class).getPlaybackState());
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        System.out.println("PROBE " + ShadowToast.getTextOfLatestToast());
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        System.out.println("PROBE " + shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
