/*
 * Feeds the fixed, static ITEMS array to the drawer list. A row is inflated only when the list has
 * no view to recycle, and each row is bound through a DrawerItemHolder that also gets the
 * activity.
 */
package ru.fenriria.v2f.drawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ru.fenriria.v2f.PatientArchiveListActivity;
import ru.fenriria.v2f.PrimaryActivity;
import ru.fenriria.v2f.R;
import ru.fenriria.v2f.main.HelpFragment;
import ru.fenriria.v2f.main.MainFragment;
import ru.fenriria.v2f.patient.list.PatientListFragment;

/**
 * The navigation drawer's rows. MainFragment's buttons open ITEMS by index, so the order stays:
 * main screen, patients, archive, help.
 */
public class DrawerListAdapter extends BaseAdapter {

    /**
     * Each entry pairs a string, an icon and a class that PrimaryActivity either shows as a
     * fragment or starts as an activity; the archive entry is the one activity.
     */
    public static final DrawerItem[] ITEMS = {
            new DrawerItem(R.string.drawer_item_main, android.R.drawable.ic_menu_view, MainFragment.class),
            new DrawerItem(R.string.drawer_item_patients, R.drawable.ic_patients, PatientListFragment.class),
            new DrawerItem(R.string.drawer_item_archive, android.R.drawable.ic_menu_save, PatientArchiveListActivity.class),
            new DrawerItem(R.string.drawer_item_help, android.R.drawable.ic_menu_help, HelpFragment.class)
    };

    private PrimaryActivity mPrimaryActivity;

    public DrawerListAdapter(PrimaryActivity primaryActivity) {
        mPrimaryActivity = primaryActivity;
    }

    @Override
    public int getCount() {
        return ITEMS.length;
    }

    @Override
    public DrawerItem getItem(int position) {
        return ITEMS[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, which holds because the array never changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Passing the parent with attachToRoot false gives the row the list's layout
            // parameters without adding it to the list yet.
            row = mPrimaryActivity.getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
        }
        // A holder is built on every call, recycled view or not, so the row is always rebound to
        // the item at this position.
        new DrawerItemHolder(row, mPrimaryActivity).setItem(ITEMS[position]);
        return row;
    }
}
