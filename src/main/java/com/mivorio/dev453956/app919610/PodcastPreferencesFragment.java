package com.mivorio.dev453956.app919610;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens to the default SharedPreferences only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Looked up by DEFAULT_PLAY_MODE after the screen is inflated; the cast throws
     * ClassCastException if that entry is not a ListPreference.
     */
    private ListPreference playModePreference;

    /** Inflates the preference screen and hands it to the preference manager. */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen screen = a_4.a(d_3, b());

        final PreferenceManager preferenceManager = a_4;
        final boolean previousScreen = screen != preferenceManager.c_3;
        if (previousScreen) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = screen;
        }
        if (previousScreen && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // find preferences for which we will provide special treatment
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume so callbacks arrive only while the fragment
            // is resumed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every resume because changes made while paused never reach the listener.
        playModePreference.a((CharSequence) playModePreference.f().toString()); // init summary display

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        final Preference preference = a(key);

        // Only ListPreference entries are refreshed; other types, or a key with no preference
        // here, fail the instanceof check and are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
