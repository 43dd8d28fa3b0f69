/*
 * Feeds photo rows from a database cursor into a list, creating a PatientPhotoListItemHolder on
 * every bind and remembering it against its row view. Keeping those holders lets update push a
 * changed PatientPhoto into the rows that show the same id, without a re-query. setActionListener
 * should come before rows are bound, since each holder copies the listener at bind time.
 */
package ru.fenriria.v2f.patient.photo.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.HashMap;
import java.util.Map;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.PatientPhoto;

/**
 * Just adapter for list.
 */
public class PatientPhotoListAdapter extends CursorAdapter {
    /**
     * Keyed by row view, so binding a recycled view replaces its old holder and the map keeps one
     * holder per inflated view.
     */
    private Map<View, PatientPhotoListItemHolder> mHolders;
    private PatientPhotoListItemHolder.ActionListener mActionListener;

    public PatientPhotoListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        mHolders = new HashMap<>();
    }

    /**
     * Sets listener to handle view and delete actions.
     * @param actionListener Listener passed to every item holder
     */
    public void setActionListener(PatientPhotoListItemHolder.ActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The context must be an Activity, since its layout inflater is used.
        return ((Activity) context).getLayoutInflater().inflate(R.layout.fragment_patient_photo_list_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // PatientPhoto reads the current cursor row, which CursorAdapter has already positioned
        // before calling bindView.
        PatientPhotoListItemHolder holder = new PatientPhotoListItemHolder(view);
        mHolders.put(view, holder);
        holder.setActionListener(mActionListener);

        PatientPhoto patientPhoto = new PatientPhoto(cursor);
        holder.setPatientPhoto(patientPhoto);
    }

    /**
     * Updates some items in list.
     * @param photo Single photo to update.
     */
    public void update(PatientPhoto photo) {
        // Scans every remembered holder; holders without a photo are skipped, and each one whose
        // photo id equals the given photo's id gets the new object.
        for (PatientPhotoListItemHolder viewHolder : mHolders.values()) {
            if (viewHolder.getPatientPhoto() != null
                    && viewHolder.getPatientPhoto().getId().equals(photo.getId()))
                viewHolder.setPatientPhoto(photo);
        }
    }
}
