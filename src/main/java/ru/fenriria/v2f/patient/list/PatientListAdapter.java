/*
 * Fills patient list rows from a database cursor, one list row per cursor row, and gives each row
 * the SQL adapter and the picker that carries out its actions.
 */
package ru.fenriria.v2f.patient.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;

public class PatientListAdapter extends CursorAdapter {

    private PatientSQLAdapter mSqlAdapter;

    private Activity mActivity;

    private PatientPicker mPicker;

    public PatientListAdapter(Activity activity, Cursor c, boolean autoRequery, PatientSQLAdapter adapter, PatientPicker picker) {
        super(activity, c, autoRequery);
        mSqlAdapter = adapter;
        mActivity = activity;
        mPicker = picker;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The cast holds because the context CursorAdapter passes in here is the activity given to
        // the constructor.
        Activity activity = (Activity) context;
        return activity.getLayoutInflater().inflate(R.layout.fragment_patient_list_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new holder is made on every bind, recycled views included, and the patient is read
        // from the row the cursor currently sits on.
        PatientListItemHolder holder = new PatientListItemHolder(view, mActivity, mSqlAdapter, mPicker);
        Patient patient = new Patient(cursor);
        holder.setPatient(patient);
    }
}
