/*
 * Drives the real screens under Robolectric and checks the launch screen, the drawer's entries,
 * drawer navigation and Up. tapHome clicks the toolbar's home button, then settle advances the
 * main looper and the drawer's scroll so its slide finishes before any isDrawerOpen check. Started
 * activities are only recorded, so each test takes the next started intent from the shadow and
 * builds that activity itself. The tests that build the podcast list call Host.install first,
 * which registers the binders of the services the screens bind and gives the broadcast manager a
 * fresh instance.
 */
package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The base screen, the navigation drawer and Up. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the toolbar's home button (the drawer or Up). */
    static void tapHome(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The home button is taken to be the toolbar's first ImageButton child; the loop stops
            // at the first one it finds.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                // The click only starts the drawer's slide; settle runs it to its end so the
                // caller sees the final open or closed state.
                settle(activity);
                return;
            }
        }
        // Reached only when no child is an ImageButton, for example a toolbar with no navigation
        // icon.
        fail("the toolbar has no home button");
    }

    /** Robolectric draws no frames, so this runs the drawer's slide steps that drawing would run. */
    private static void settle(AppCompatActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Sixty steps of 16 ms advance the main looper by 960 ms, roughly sixty frames.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Detail screens have no drawer_layout, so drawer is null and only the looper is
            // advanced.
            if (drawer != null) {
                drawer.computeScroll();
            }
        }
    }

    private static CharSequence title(AppCompatActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void appStartsOnPodcastListWithItsTitle() {
        Host.install();
        // Checking the class of the package's launch intent shows which screen the app opens on.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Podcast39065.class.getName(), launch.getComponent().getClassName());
        Podcast39065 list = Robolectric.buildActivity(Podcast39065.class, launch).setup().get();
        assertEquals(app.getString(R.string.Podcast39065_activity_title), title(list).toString());
    }

    @Test
    public void drawerListsTheSevenScreensAndOpensWebsite407901() {
        Website407897 site = Robolectric.buildActivity(Website407897.class).setup().get();
        DrawerLayout drawer = site.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        tapHome(site);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView entries = site.findViewById(R.id.navigation_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            shown.add(entries.getItemAtPosition(i).toString());
        }
        List<String> titles = new ArrayList<>();
        for (int id : new int[] {R.string.Podcast39065_activity_title, R.string.Website407897_activity_title,
                R.string.Website407899_activity_title, R.string.Website407900_activity_title,
                R.string.Website407901_activity_title, R.string.Website407902_activity_title,
                R.string.Website768740_activity_title}) {
            titles.add(app.getString(id));
        }
        // The size check catches duplicate rows, which the set comparison would hide; with seven
        // distinct titles, both checks together mean each title appears exactly once.
        assertEquals(7, shown.size());
        assertEquals(new HashSet<>(titles), new HashSet<>(shown));

        // The position is looked up by title because the test does not fix the order of the
        // entries.
        int position = shown.indexOf(app.getString(R.string.Website407901_activity_title));
        // getChildAt counts visible rows, which matches the adapter position while the list is
        // scrolled to its top.
        entries.performItemClick(entries.getChildAt(position), position, position);
        settle(site);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Choosing another screen closes the drawer and starts that screen; the intent is only
        // recorded, so the chosen screen is built from it here.
        Intent next = shadowOf(site).getNextStartedActivity();
        assertEquals(Website407901.class.getName(), next.getComponent().getClassName());
        Website407901 chosen = Robolectric.buildActivity(Website407901.class, next).setup().get();
        assertEquals(app.getString(R.string.Website407901_activity_title), title(chosen).toString());
    }

    @Test
    public void upFromEpisodeReturnsToPodcastList() {
        Host.install();
        Podcast39065 list = Robolectric.buildActivity(Podcast39065.class).setup().get();
        // openEpisode only records the start of the episode screen; the episode screen is then
        // built from that intent.
        list.openEpisode(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast39065_Episode episode = Robolectric.buildActivity(Podcast39065_Episode.class, open).setup().get();
        // A detail screen has no drawer: its home button is Up.
        assertNull(episode.findViewById(R.id.drawer_layout));

        tapHome(episode);
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast39065.class.getName(), up.getComponent().getClassName());
        // Up must go back to the existing list with CLEAR_TOP set and finish the episode screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void choosingTheOwnScreenOrBackOnlyClosesTheDrawer() {
        Website407902 site = Robolectric.buildActivity(Website407902.class).setup().get();
        DrawerLayout drawer = site.findViewById(R.id.drawer_layout);
        ListView entries = site.findViewById(R.id.navigation_list);
        // The row of the current screen is taken from the class-name array, so the test assumes
        // the drawer rows follow that array's order.
        int own = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("Website407902");
        assertTrue(entries.isItemChecked(own));

        tapHome(site);
        entries.performItemClick(entries.getChildAt(own), own, own);
        settle(site);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Choosing the screen that is already shown starts nothing.
        assertNull(shadowOf(site).getNextStartedActivity());

        tapHome(site);
        // With the drawer open, Back closes the drawer and leaves the screen running.
        site.onBackPressed();
        settle(site);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(site.isFinishing());
    }
}
