/*
 * Shows the settings from R.xml.podcast_preferences and keeps list preference summaries equal to
 * the chosen entry. onResume sets the play-mode summary and starts listening to the default
 * SharedPreferences. onSharedPreferenceChanged updates the summary of the list preference that
 * changed, and onPause stops listening.
 */
package com.mivorio.dev377547.app659475;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
    extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String DEFAULT_PLAY_MODE_PREF = "DEFAULT_PLAY_MODE";

    private ListPreference playModePref;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePref = (ListPreference) findPreference(DEFAULT_PLAY_MODE_PREF);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume so that the listener is active only while
            // the fragment is resumed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs the play-mode preference in the XML and a stored value that matches one of its
        // entries, since getEntry() otherwise returns null.
        playModePref.setSummary(playModePref.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changes to keys that have no preference on this screen, or to preferences other than
        // lists, are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
