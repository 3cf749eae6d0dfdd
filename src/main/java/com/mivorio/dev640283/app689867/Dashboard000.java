/*
 * Shows the title array as a plain list and, on a tap, loads by name the class at the same
 * position of the class array: activities are launched, and other classes are built with their
 * no-argument constructor and given this screen through runIntent(Context).
 */
package com.mivorio.dev640283.app689867;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen: lists R.array.activity_000_titles and opens the class at the same index of
 * R.array.activity_000_classes. An Activity is started; any other class is created and its
 * runIntent(Context) called.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both arrays must match in length and order; a shorter class array throws
        // ArrayIndexOutOfBoundsException here.
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> target = Class.forName(className);
            if (android.app.Activity.class.isAssignableFrom(target)) {
                startActivity(new Intent(this, target));
            }
            else {
                target.getMethod("runIntent", android.content.Context.class).invoke(target.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class, constructor or runIntent method crashes the screen, with the class
            // name as the message.
            throw new IllegalStateException(className, e);
        }
    }
}
