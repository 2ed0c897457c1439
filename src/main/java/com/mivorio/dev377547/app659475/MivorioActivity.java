package com.mivorio.dev377547.app659475;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of the app's screens: puts the screen's layout in place through the setContentView()
 * hook, makes its toolbar the action bar, and offers navigation. A top-level screen sits in a
 * navigation drawer that lists every screen of getParentClassNamesArray(); a detail screen shows
 * Up to its parent instead.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private View navigationPanel;
    private ActionBarDrawerToggle drawerToggle;
    private boolean delayedAdLoaded;

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the toolbar's home button leads somewhere: the drawer, or Up for a detail screen. */
    protected abstract boolean isParentReachable();

    /** The app's screens, by class name relative to the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's colours once known; -1 means no colour. */
    protected void onToolbarSwatchReady(int vibrantColor, int titleColor) {
    }

    /** Called once the screen is up, when ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        boolean reachable = isParentReachable();
        if (drawerLayout != null && actionBar != null && reachable) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(reachable);
        }
    }

    /** A top-level screen's layout goes into the content of the navigation drawer. */
    @Override
    public void setContentView(int layoutResID) {
        if (isDetailActivity()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.navigation_drawer);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.navigation_content));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationPanel = findViewById(R.id.navigation_panel);

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        int current = -1;
        for (int i = 0; i < classNames.length; i++) {
            int titleId = getResources().getIdentifier(classNames[i] + "_activity_title", "string",
                    getPackageName());
            titles[i] = titleId != 0 ? getString(titleId) : classNames[i];
            if (getClass().getName().equals(getPackageName() + "." + classNames[i])) {
                current = i;
            }
        }
        ListView list = (ListView) findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        if (current != -1) {
            list.setItemChecked(current, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(navigationPanel);
                String className = getPackageName() + "." + classNames[position];
                if (!className.equals(MivorioActivity.this.getClass().getName())) {
                    Intent intent = new Intent();
                    intent.setClassName(MivorioActivity.this, className);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // After the subclass onCreate, so the views it inflates are there to be painted.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            onDelayedAdLoad();
        }
    }

    void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /** For subclasses that inflate their own menu; the flag is whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            if (isDetailActivity() && isParentReachable()) {
                Intent intent = new Intent();
                intent.setClassName(this, findParentClassName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The full class name of the screen Up leads to: the listed screen whose name begins this
     * screen's own (Podcast39065 for Podcast39065_Episode), else the first other listed screen;
     * null when there is none.
     */
    String findParentClassName() {
        String[] classNames = getParentClassNamesArray();
        if (classNames == null) {
            return null;
        }
        String own = getClass().getName();
        String first = null;
        for (String name : classNames) {
            String className = getPackageName() + "." + name;
            if (own.startsWith(className + "_")) {
                return className;
            }
            if (first == null && !own.equals(className)) {
                first = className;
            }
        }
        return first;
    }

    /** Tells a screen whether a parent screen can be reached from its toolbar. */
    public static class ParentHelper {
        public ParentHelper() {
        }

        /** The style is the toolbar navigation the screens use; "material" is the only one. */
        public boolean isReachable(MivorioActivity activity, String style) {
            return activity.findParentClassName() != null;
        }
    }
}
