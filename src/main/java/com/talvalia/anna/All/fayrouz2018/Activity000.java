/*
 * Builds a plain list screen from two parallel resource arrays: the titles shown in the rows, and
 * the entries that say what each row opens. A tap looks up the entry at the same position and runs
 * it behind an interstitial. That entry either fires the market intent or starts the activity
 * whose class name is the package name plus the entry.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by title and opens the chosen one. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Read by position in onItemClick, so it must keep the same length and order as the titles
     * array.
     */
    private String[] entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered and the session started only while Analytics.isEnabled() is
        // false.
        if (!Analytics.isEnabled()) {
            com.flurry.android.a.a(new AppLaunchListener());
            Analytics.startSession();
        }

        entries = getResources().getStringArray(R.array.activity_000_entries);
        TypedArray titleIds = getResources().obtainTypedArray(R.array.activity_000_titles);
        String[] titles = new String[titleIds.length()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = titleIds.getString(i);
        }
        // Frees the typed array once every title is copied out; it must not be read after this.
        titleIds.recycle();

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String entry = entries[position];
        // The entry opens behind an interstitial, at the timing the ad service is set to.
        AdManager.interstitial(this).show(this, () -> {
            if (entry.equals("Market204352")) {
                new Market204352().runIntent(this);
            } else {
                // An entry such as Activity001 becomes the class name package-name.Activity001,
                // resolved within this app.
                startActivity(new Intent().setClassName(this, getPackageName() + "." + entry));
            }
        });
    }
}
