/*
 * Launches the app's launcher activity under Robolectric, as the home screen would, and prints the
 * action bar title, the text of each row in the recycler list and the text of the navigation
 * drawer. The launch intent comes from the package manager. Its component class is loaded by name
 * and taken through setup, and Host.settle(500) runs before any view is read. The printed rows are
 * then checked against the podcast's track titles, one row per title.
 */
package com.mivorio.dev377547.app659475;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start command (README): launches the app as the phone's launcher does and prints what the
 * first screen shows; as a test, checks that it lists the podcast's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent rather than being named in the test, so whichever
        // activity the manifest marks as the launcher is the one that runs.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        Host.settle(500);

        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + " ==");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures and lays out the list at 1080 by 4000 pixels so it creates child rows. Only
        // rows that fit in that height become children and get counted.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
            System.out.println("  " + rows.get(i));
        }
        View drawer = find(activity.getWindow().getDecorView(), ScrimInsetsFrameLayout.class);
        System.out.println("Navigation: " + (drawer == null ? "none" : String.join(", ", texts(drawer))));

        String[] titles = activity.getResources().getStringArray(R.array.Podcast39065_track_titles);
        // Row i must contain title i, and the counts must match. A list cut short by the 4000
        // height fails here.
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(rows.get(i), rows.get(i).contains(titles[i]));
        }
    }

    /**
     * Gathers text depth-first in child order, skipping TextViews that are not VISIBLE or whose
     * text is empty. Children of hidden groups are still searched, because only the TextView's own
     * visibility is checked.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Returns the first view of the given type in a pre-order, depth-first walk that includes the
     * root, or null when none matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
