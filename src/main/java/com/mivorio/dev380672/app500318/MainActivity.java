/*
 * Builds a plain ListView of screen titles at start-up and dispatches taps by reflection. The
 * class-name array and the title array share indexes, so a tapped position names both the row and
 * the class to run. Activities are started with an explicit Intent. Any other class is
 * instantiated and its runIntent(Context) method is called with this activity.
 */
package com.mivorio.dev380672.app500318;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the entries of activity_000_classes by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource entries are simple class names relative to the app's package name, as
        // onItemClick builds them.
        classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // Titles are looked up by index, so title i belongs to classes[i], which the click
            // handler relies on.
            titles[i] = TitleHelper.getActivityTitle(this, i);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // getPackageName() is the application id, so the entries resolve only while that id
            // matches the Java package of these classes.
            Class<?> entry = Class.forName(getPackageName() + "." + classes[position]);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A class that is not an Activity needs a public no-argument constructor and a
                // public runIntent(Context) method; otherwise reflection fails.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so a bad entry stops the app at the tap
            // rather than being ignored.
            throw new IllegalStateException(e);
        }
    }
}
