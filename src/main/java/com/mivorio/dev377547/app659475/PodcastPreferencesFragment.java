package com.mivorio.dev377547.app659475;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
    extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String DEFAULT_PLAY_MODE_PREF = "DEFAULT_PLAY_MODE";

    private ListPreference playModePref;

    @Override
    public final void a() {
        if (a_4 != null) {
            PreferenceScreen screen = a_4.a(d_3, b());
            PreferenceManager manager = a_4;
            if (screen != manager.c) {
                if (manager.c != null) {
                    manager.c.l();
                }
                manager.c = screen;
                if (screen != null) {
                    b = true;
                    if (c && !e.hasMessages(1)) {
                        e.obtainMessage(1).sendToTarget();
                    }
                }
            }
            // The preference with this key must be a ListPreference, or the cast throws. onResume
            // dereferences the result.
            playModePref = (ListPreference) b().c(DEFAULT_PLAY_MODE_PREF);
        } else {
            // The preference manager is only available after super.onCreate.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePref.a((CharSequence) playModePref.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference preference = a(key);
        // Keys that match no preference, or match a preference that is not a list, are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}
