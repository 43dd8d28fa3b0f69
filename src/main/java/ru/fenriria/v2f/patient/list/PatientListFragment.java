/*
 * Shows every patient from the database in a list and carries out the actions that rows request
 * through PatientPicker. onCreateView opens the SQL adapter that the later patient queries share,
 * and onDestroy closes it along with the current cursor. Picking a patient starts the photo list
 * for a result and keeps the row's listener until onActivityResult arrives. Editing reuses
 * PatientAddDialog with the patient, and deleting asks for confirmation before removing the
 * patient's image files, photo rows and patient row. After a change, the list is either rebuilt
 * with a new adapter or given a fresh cursor.
 */
package ru.fenriria.v2f.patient.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.shamanland.fab.FloatingActionButton;

import java.io.File;

import ru.fenriria.v2f.PhotoListActivity;
import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.patient.photo.list.PatientPhotoListFragment;

public class PatientListFragment extends Fragment implements PatientPicker {

    private static final String TAG = "PatientListFragment";
    /**
     * Bundle argument key; when it is true, the create dialog opens as soon as the view is built.
     */
    public static final String ADD_DIALOG_ON_OPEN = "b_adoo";
    /**
     * Result extra read in onActivityResult for the id of the changed patient.
     */
    public static final String PATIENT_ID = "pid";
    /**
     * Request code matched in onActivityResult for results of the photo list.
     */
    public static final int REQUEST_PATIENT_CHANGE = 64234;
    private ListView mListPatients;

    private PatientSQLAdapter mSqlAdapter;

    private Cursor mCursor;

    private PatientListAdapter mPatientListAdapter;

    /**
     * Row listener from the latest pickPatient; a later pick replaces it, and an OK result for
     * REQUEST_PATIENT_CHANGE clears it.
     */
    private PatientChangeListener mLastListener;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_list, container, false);

        mListPatients = (ListView) view.findViewById(R.id.list_patients);

        mSqlAdapter = new PatientSQLAdapter(getActivity());
        // Opened here and closed in onDestroy; the patient queries and writes in this fragment go
        // through it.
        mSqlAdapter.open();

        if (getArguments() != null) {
            boolean showCreateDialog = getArguments().getBoolean(ADD_DIALOG_ON_OPEN, false);
            if (showCreateDialog) {
                // The dialog only needs the SQL adapter, so it can open before the list is filled.
                showCreateDialog();
            }
        }

        refreshList();

        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.fab_new_patient);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateDialog();
            }
        });
        return view;
    }

    private void showCreateDialog() {
        PatientAddDialog dialog = new PatientAddDialog(null, getActivity(), mSqlAdapter) {
            @Override
            public void onPatientSubmitted(Patient p) {
                refreshList();
            }
        };
        dialog.show();
    }

    private void refreshList() {
        // The old cursor is closed before the requery; a new adapter is then built and set, rather
        // than swapping the cursor into the existing adapter as updateCursor does.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = mSqlAdapter.queryAll();
        mPatientListAdapter = new
                PatientListAdapter(getActivity(), mCursor, true, mSqlAdapter, this);
        mListPatients.setAdapter(mPatientListAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results go to the superclass; OK results with other request codes are not acted
        // on here.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_PATIENT_CHANGE) {
            if (data != null) {
                long patientId = data.getLongExtra(PATIENT_ID, -1L);
                // A missing id falls back to -1, so only a positive id leads to a lookup; the row
                // is notified and the cursor refreshed only when the patient still exists and a
                // listener is waiting.
                if (patientId > 0) {
                    Patient p = mSqlAdapter.queryById(patientId);
                    if (p != null && mLastListener != null) {
                        mLastListener.onLastPhotoUpdate(p);
                        updateCursor();
                    }
                }
            }
            // Cleared after every OK photo-list result, even one without data, so an earlier row
            // is never notified by a later result.
            mLastListener = null;
        }
    }

    /**
     * Keeps the existing adapter and hands it a new cursor over all patients; the old cursor is
     * closed first.
     */
    private void updateCursor() {
        int pos = mCursor.getPosition();
        mCursor.close();
        mCursor = mSqlAdapter.queryAll();
        mCursor.move(pos);
        mPatientListAdapter.changeCursor(mCursor);
    }

    @Override
    public void onDestroy() {
        // The null checks cover a fragment that is destroyed before onCreateView ran.
        if (mCursor != null) {
            mCursor.close();
        }
        if (mSqlAdapter != null) {
            mSqlAdapter.close();
        }
        super.onDestroy();
    }

    @Override
    public void pickPatient(Patient patient, PatientChangeListener listener) {
        // Kept so that onActivityResult can notify the row that started the photo list.
        mLastListener = listener;
        Intent i = new Intent();
        // The photo list reads the patient id from its BUNDLE_PATIENT_ID extra, which is a
        // different key from PATIENT_ID used in the result.
        i.putExtra(PatientPhotoListFragment.BUNDLE_PATIENT_ID, patient.getId());
        i.setClass(getActivity(), PhotoListActivity.class);
        startActivityForResult(i, REQUEST_PATIENT_CHANGE);
    }

    @Override
    public void changePatient(Patient patient, final PatientChangeListener changeListener) {
        // The existing patient is passed in, so addPatient updates that patient's row when it has
        // an id.
        new PatientAddDialog(patient, getActivity(), mSqlAdapter) {
            @Override
            public void onPatientSubmitted(Patient p) {
                // The row is told first, and then the cursor is replaced so the list shows the
                // saved names.
                changeListener.onUpdate(p);
                updateCursor();
            }
        }.show();
    }

    @Override
    public void deletePatient(final Patient patient, final PatientChangeListener changeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_patient_remove);
        builder.setMessage(R.string.dialog_patient_remove_quest);
        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Files and rows are removed first; then the row listener is told and the whole
                // list is rebuilt.
                deletePatient(patient.getId());
                changeListener.onDelete(patient);
                refreshList();
            }
        });
        builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void deletePatient(Long id) {
        // Photo rows are handled by a separate adapter, opened just for this deletion and closed
        // before the patient row is removed.
        PatientPhotoSQLAdapter adapter = new PatientPhotoSQLAdapter(getActivity());
        adapter.open();
        Cursor cursor = adapter.queryPatientPhotos(id);
        // The do-while reads a row before its first moveToNext, so the count check keeps it from
        // running for a patient with no photos.
        if (cursor.getCount() > 0) {
            do {
                try {
                    PatientPhoto photo = new PatientPhoto(cursor);
                    // Each photo may have two icon sizes and the full image; only files that exist
                    // are deleted.
                    File img96 = photo.getImageAsFile(PatientPhoto.ICON_96_POSTFIX);
                    if (img96.exists()) {
                        img96.delete();
                    }
                    File img128 = photo.getImageAsFile(PatientPhoto.ICON_128_POSTFIX);
                    if (img128.exists()) {
                        img128.delete();
                    }
                    img128 = photo.getImageAsFile();
                    if (img128.exists()) {
                        img128.delete();
                    }
                } catch (Exception e) {
                    // A failure on one photo is logged and the loop moves on, so the rows are
                    // still deleted afterwards.
                    Log.w(TAG, "Unexpected exception during deletion photos", e);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Photo rows are deleted only after the loop, because the file paths come from them; the
        // patient row goes last.
        adapter.deletePatientPhotos(id);
        adapter.close();
        mSqlAdapter.deletePatient(id);
    }
}
