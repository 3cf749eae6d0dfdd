package com.mivorio.dev640283.app689867;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Which store this build links to, and how a link is opened. This build is for Google Play.
 */
public class StoreLinks {

    /**
     * Both are false, which selects the Google Play links.
     */
    private static final boolean AMAZON_STORE = false;
    private static final boolean OTHER_STORE = false;

    public static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    public static boolean isOtherStore() {
        return OTHER_STORE;
    }

    /**
     * The app id of a "details?id=..." link, or "" when the link names none.
     */
    public static String getAmazonId(String link) {
        // The prefix makes "details?id=a.b" parse with a query, so it gives "a.b".
        Uri uri = Uri.parse("market://" + link);
        String id = uri.getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The web page of the app that the link names, or null when it names none.
     */
    public static String resolveStoreId(Context context, String link) {
        String id = getAmazonId(link);
        // The context is not read.
        return id.length() > 0 ? "https://play.google.com/store/apps/details?id=" + id : null;
    }

    /**
     * Opens uri, or fallbackUri when no app handles uri.
     */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // If nothing handles fallbackUri, ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
        }
    }
}
