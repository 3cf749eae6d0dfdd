/*
 * Abstract activity base on MivorioActivity whose subclasses must implement onItemClick for list
 * taps.
 */
package com.mivorio.dev640283.app689867;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
