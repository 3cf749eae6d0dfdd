package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: shows no ads.
 */
public class AdHelper {

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
