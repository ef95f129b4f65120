/*
 * Builds the preference screen from two XML resources and keeps the summary of any list preference
 * showing its chosen entry, listening for shared preference changes only while the fragment is
 * resumed.
 */
package com.mivorio.dev476632.app478960;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    private ListPreference playModePref;

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);
        // onResume dereferences this and its entry, so a list preference keyed DEFAULT_PLAY_MODE
        // with a value must exist in one of the two files.
        playModePref = (ListPreference)findPreference(DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set once on resume because the listener registered below only covers later changes.
        playModePref.setSummary(playModePref.getEntry().toString());
        final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key that maps to a ListPreference, not only the play mode, gets its summary
        // set to the new entry.
        final Preference p = findPreference(key);
        if(p instanceof ListPreference) {
            final ListPreference lp = (ListPreference)p;
            lp.setSummary(lp.getEntry());
        }
    }
}
