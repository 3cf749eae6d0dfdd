/*
 * Abstract DashboardActivity base whose subclasses must implement onItemClick for adapter item
 * taps.
 */
package com.mivorio.dev640283.app689867;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
