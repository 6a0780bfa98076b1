/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button. It also
 * offers a static reader for the default play mode stored in the default shared preferences.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * Falls back to STREAM when no value is stored. A stored string must be the name of a
     * PlayerType constant, or valueOf throws IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(final Context context) {
        PlayerType result = PlayerType.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            final String name = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            result = PlayerType.valueOf(name);
        }
        return result;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment fills the podcast_pref_content container of the layout set just above, so
        // the content view must be set first.
        fragmentManager.beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Set as the action bar before getSupportActionBar is read below, so the title and up
            // button apply to this toolbar.
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen; the item still goes on to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes this activity to AdLoader.onActivityStop each time it stops.
        AdLoader.onActivityStop(this);
    }

    protected Toolbar toolbar;
}
