/*
 * Builds the help screen in code: the help string in a padded TextView, wrapped in a ScrollView so
 * that long text scrolls.
 */
package ru.fenriria.v2f.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.fenriria.v2f.R;

/**
 * The help screen: how to use the app, from the strings.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // 16 dp converted to pixels; at density 2 this is 32 px, rounded to the nearest pixel.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.help_text);
        ScrollView view = new ScrollView(getActivity());
        view.addView(text);
        return view;
    }
}
