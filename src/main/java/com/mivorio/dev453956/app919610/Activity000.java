/*
 * Shows one string array's entries as a tappable list and, on a tap, starts the activity whose
 * simple class name sits at the same position in a second array. The remaining overrides give the
 * base activity its layout, toolbar setting, analytics labels and an empty parent chain.
 */
package com.mivorio.dev453956.app919610;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists the top-level screens of activity_000_classes by their titles and opens
 * the one tapped.
 */
public class Activity000 extends MivorioActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles and class names are matched only by position, so both arrays must list the
        // same screens in the same order. A tap on row 3 opens classNames[3], and a titles array
        // longer than classNames throws ArrayIndexOutOfBoundsException on the extra rows.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries are simple class names in this package.
                startActivity(new Intent().setClassName(Activity000.this, getPackageName() + "." + classNames[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Root";
    }

    /**
     * As the root screen it has no parent, which also fits the empty parent list below.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
