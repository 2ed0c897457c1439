/*
 * Opens the settings activity from the list's options menu and directly, then checks the default
 * play mode preference. Each test uses the default SharedPreferences, the preference list inside
 * the podcast_pref_content fragment, and PodcastPreferences.getPlayMode, which must agree on the
 * stored value and its summary.
 */
package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and its default play mode. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default SharedPreferences hold DEFAULT_PLAY_MODE, the key behind the play mode list.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The preference fragment lives in podcast_pref_content, and the play mode is looked up by the
     * fragment's own key constant.
     */
    private static ListPreference playMode(PodcastPreferences screen) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_PREF);
    }

    /**
     * Summaries are compared with entries by index: 0 for STREAM and 1 for DOWNLOAD, as the two
     * tests show.
     */
    private String entry(int index) {
        return app.getResources().getStringArray(R.array.play_mode_entries)[index];
    }

    @Test
    public void listMenuOpensSettingsWithTitleAndChosenModeAndUpCloses() {
        // DOWNLOAD is stored before any screen is built, so the settings screen must show it on
        // open.
        prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Host.install();
        Podcast39065 list = Robolectric.buildActivity(Podcast39065.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // Built with the captured intent, so the screen opens the way the list menu opens it.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals(app.getString(R.string.options_menu_preferences),
                screen.getSupportActionBar().getTitle().toString());
        assertEquals(entry(1), playMode(screen).getSummary().toString());
        NavigationTest.tapHome(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void choosingDownloadThenPlayStoresItAndTheSummaryFollows() {
        // Nothing is stored yet, so the screen must store STREAM on its own and show entry 0.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Nothing stored yet: the screen stores and shows the default.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
        assertEquals("STREAM", prefs.getString("DEFAULT_PLAY_MODE", null));
        assertEquals(entry(0), playMode(screen).getSummary().toString());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // Child 0 of the fragment's list is the play mode row, and clicking it opens the choice
        // dialog.
        fragment.getListView().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks position 1. The stored value, the summary and getPlayMode must all switch to
        // DOWNLOAD.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DOWNLOAD", prefs.getString("DEFAULT_PLAY_MODE", null));
        assertEquals(entry(1), playMode(screen).getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));
    }
}
