/*
 * Builds the home screen and wires its four buttons to navigation. Each button either asks
 * PrimaryActivity to show a drawer item or, through switchScreen, starts an activity when the
 * item's class is an Activity. The host activity is cached in onCreateView and used by every click
 * handler afterwards.
 */
package ru.fenriria.v2f.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.fenriria.v2f.PrimaryActivity;
import ru.fenriria.v2f.R;
import ru.fenriria.v2f.drawer.DrawerItem;
import ru.fenriria.v2f.drawer.DrawerListAdapter;
import ru.fenriria.v2f.patient.list.PatientListFragment;
import ru.fenriria.v2f.view.Button;

public class MainFragment extends Fragment {

    private PrimaryActivity mPrimaryActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires that this fragment is hosted by PrimaryActivity; any other host throws
        // ClassCastException here.
        mPrimaryActivity = (PrimaryActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initButtons(view);
        return view;
    }

    private void initButtons(View view) {
        Button mButtonAddPatient = (Button) view.findViewById(R.id.button_add_patient);
        mButtonAddPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This builds a one-off patients item with ADD_DIALOG_ON_OPEN set to true instead of reusing
                // the adapter's entry, so the patient list receives that flag.
                Bundle arguments = new Bundle();
                arguments.putBoolean(PatientListFragment.ADD_DIALOG_ON_OPEN, true);
                DrawerItem item = new DrawerItem(R.string.drawer_item_patients, R.drawable.ic_patients, PatientListFragment.class, arguments);
                mPrimaryActivity.setCurrentDrawerItem(item);
            }
        });
        Button mButtonPatients = (Button) view.findViewById(R.id.button_patients);
        mButtonPatients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the adapter's shared entry at index 1 with no extra arguments; the
                // indices 1, 2 and 3 used by these buttons must match the order of
                // DrawerListAdapter.ITEMS.
                switchScreen(DrawerListAdapter.ITEMS[1]);
            }
        });
        Button mButtonAboutArchive = (Button) view.findViewById(R.id.button_archive);
        mButtonAboutArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchScreen(DrawerListAdapter.ITEMS[2]);
            }
        });
        Button mButtonHelp = (Button) view.findViewById(R.id.button_help);
        mButtonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchScreen(DrawerListAdapter.ITEMS[3]);
            }
        });
    }

    /**
     * Picks the route from the item's class: a Fragment subclass is shown in place via
     * PrimaryActivity, an Activity subclass is started with an explicit Intent, and any other
     * class does nothing.
     */
    private void switchScreen(DrawerItem drawerItem) {
        if (Fragment.class.isAssignableFrom(drawerItem.getFragmentClass())) {
            mPrimaryActivity.setCurrentDrawerItem(drawerItem);
        } else if (Activity.class.isAssignableFrom(drawerItem.getFragmentClass())) {
            Intent intent = new Intent(getActivity(), drawerItem.getFragmentClass());
            startActivity(intent);
        }
    }
}
