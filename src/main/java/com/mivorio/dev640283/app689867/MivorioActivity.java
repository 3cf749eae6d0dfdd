package com.mivorio.dev640283.app689867;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, shows the
 * title in the action bar with Up when the parent is reachable, and hands the bar's colours to
 * onToolbarSwatchReady once the screen's views exist.
 */
public abstract class MivorioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate and before the action bar is set up, so a subclass's view is
        // in place first.
        setContentView();
        ActionBar actionBar = getActionBar();
        // A screen without an action bar, or with the toolbar turned off, skips Up.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after onCreate and any state restore, so the screen's views exist by
        // now.
        if (isToolbarEnabled()) {
            // The bar's text colour is left to the toolbar theme (-1).
            onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // A new empty array: no class names, so ParentChecker reports the parent as unreachable
        // unless a subclass lists some.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // When no title is set, String.valueOf gives the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes when the parent is reachable; otherwise the item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent is the home screen that opened this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Retains nothing by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * The screens hear only this app's own services: from Android 13 a runtime receiver is
     * registered as not exported, so other apps' broadcasts never reach it.
     */
    protected void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * A screen's parent is reachable when the home screen lists the screen's class.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String key) {
            // An activity that is not a MivorioActivity is never reachable.
            return activity instanceof MivorioActivity
                    && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
