package com.mivorio.dev640283.app689867;

import android.content.Context;

/**
 * What a share says when nothing is playing: the app's own label.
 */
public class AppInfo {

    /**
     * Returns the label's string resource id, which getListeningLabel turns back into text.
     */
    public static int getListeningType(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getListeningLabel(Context context, int type) {
        return context.getString(type);
    }
}
