package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Stand-in for the support library's menu-item helper under its shrunk name: b(item) shows a
 * progress spinner as the item's action view, a(item) removes it.
 */
public class g {

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        // A framework layout is inflated first only to get the menu's context for the spinner.
        item.setActionView(android.R.layout.simple_list_item_1);
        item.setActionView(new ProgressBar(item.getActionView().getContext()));
    }
}
