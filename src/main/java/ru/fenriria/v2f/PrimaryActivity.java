/*
 * The app's root screen. onCreate fills the drawer from DrawerListAdapter, wires an
 * ActionBarDrawerToggle to the action bar's home button, and on a fresh start shows the first
 * drawer item. setCurrentDrawerItem does every switch: a Fragment item replaces whatever is in the
 * content frame and sets the title, and an Activity item is launched on top. The title is the only
 * state saved by hand, because the fragment manager restores the shown fragment by itself.
 */
package ru.fenriria.v2f;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.widget.ListView;

import ru.fenriria.v2f.drawer.DrawerItem;
import ru.fenriria.v2f.drawer.DrawerListAdapter;

/**
 * The launcher screen: a navigation drawer over a content frame that shows the chosen item.
 */
public class PrimaryActivity extends ActionBarActivity {

    /**
     * Bundle key under which onSaveInstanceState keeps the title, since a recreated activity gets
     * its fragment back but not the title that went with it.
     */
    private static final String STATE_TITLE = "title";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primary);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerList.setAdapter(new DrawerListAdapter(this));

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Only a fresh start picks ITEMS[0]; after recreation the restored fragment stays and only
        // its title is put back.
        if (savedInstanceState == null) {
            setCurrentDrawerItem(DrawerListAdapter.ITEMS[0]);
        } else {
            setTitle(savedInstanceState.getCharSequence(STATE_TITLE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(STATE_TITLE, getTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate's restore, so the toggle's indicator matches whether the drawer came
        // back open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; any other item falls
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows a Fragment item in the content frame with the item's arguments and title; starts an
     * Activity item as its own screen.
     */
    public void setCurrentDrawerItem(DrawerItem drawerItem) {
        Class itemClass = drawerItem.getFragmentClass();
        // An Activity item leaves both the content frame and the title as they are.
        if (Activity.class.isAssignableFrom(itemClass)) {
            startActivity(new Intent(this, itemClass));
        } else {
            Fragment fragment;
            try {
                // Needs a public no-argument constructor on the item's class; any reflection
                // failure is rethrown as IllegalStateException.
                fragment = (Fragment) itemClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create " + itemClass, e);
            }
            fragment.setArguments(drawerItem.getArguments());
            // replace, not add, keeps a single fragment in the frame.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            setTitle(drawerItem.getText());
        }
        // Runs for both kinds of item, so the drawer closes whether the choice started a screen or
        // switched the frame.
        mDrawerLayout.closeDrawer(mDrawerList);
    }
}
