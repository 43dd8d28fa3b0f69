/*
 * Binds patient rows from a cursor into archive list items and tracks which ones are selected. The
 * selection map is shared with the caller and keyed by Patient. bindView builds a fresh Patient
 * from each row, so lookups rely on Patient's equals and hashCode, and it adds patients not seen
 * before as false. mActiveItems maps each bound view to its holder, so updateSelection can push
 * map changes into the visible check boxes without a requery.
 */
package ru.fenriria.v2f.patient.archive;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;

public class PatientArchiveListAdapter extends CursorAdapter {
	private Activity                      mActivity;
	private PatientArchiveListItemHolder.OnSelectListener mListener;
	/**
	 * Keyed by the view itself, so when a recycled view is bound again its old holder is replaced
	 * and there is at most one entry per view.
	 */
	private Map<View, PatientArchiveListItemHolder> mActiveItems = new HashMap<View, PatientArchiveListItemHolder>();
	private Map<Patient, Boolean>         mSelections;
	
	
	public PatientArchiveListAdapter(Activity activity, Cursor c,
			boolean autoRequery, Map<Patient, Boolean> selections, 
			PatientArchiveListItemHolder.OnSelectListener listener) 
	{
		super(activity, c, autoRequery);
		mActivity = activity;
		mSelections = selections;
		mListener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		Activity activity = (Activity)context;
		LayoutInflater layout = activity.getLayoutInflater();
		return layout.inflate(R.layout.fragment_patient_archive_list_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Patient patient = new Patient(cursor);
		Boolean isset = mSelections.get(patient);
		if (isset == null) {
			mSelections.put(patient, false);
		}
		// The holder starts with the stored selection, or false for a patient that was just added.
		PatientArchiveListItemHolder holder = new PatientArchiveListItemHolder(view, mActivity, (isset != null) ? isset : false, mListener);
		holder.setPatient(patient);
		mActiveItems.put(view, holder);
	}

	/**
	 * Applies the current map values to every view bound so far, for example after the caller has
	 * set all entries to true.
	 */
	public void updateSelection() {
		Iterator<PatientArchiveListItemHolder> it = mActiveItems.values().iterator();
		while (it.hasNext()) {
			PatientArchiveListItemHolder holder = it.next();
			Boolean isset = mSelections.get(holder.getPatient());
			holder.updateSelection(isset.booleanValue());
		}
	}
}
