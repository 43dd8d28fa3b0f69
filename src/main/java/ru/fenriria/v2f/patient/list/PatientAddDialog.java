/*
 * Shows a dialog that creates a patient or edits a given one, and saves it through the SQL adapter
 * only after the first and last names pass validation. show inflates the form, fills it from the
 * patient if there is one, and wires both the OK button and the Done key of the father-name field
 * to the same check-then-save path. addPatient writes the field texts into the patient, updates or
 * creates its row, and then calls the subclass's onPatientSubmitted.
 */
package ru.fenriria.v2f.patient.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;

public abstract class PatientAddDialog {

    private Activity mActivity;
    private PatientSQLAdapter mSqlAdapter;

    private TextView mTextFirstName;
    private TextView mTextLastName;
    private TextView mTextFatherName;

    /**
     * The patient being edited, or null to create a new one; when it is set, addPatient changes
     * that object in place.
     */
    private Patient mPatient;

    public PatientAddDialog(Patient patient, Activity activity, PatientSQLAdapter sqlAdapter) {
        mPatient = patient;
        mActivity = activity;
        mSqlAdapter = sqlAdapter;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_add_patient, null);
        initViews(view);
        builder.setView(view);
        // No listener is given here; the button's own click listener is set in onShow, because a
        // listener given to the builder dismisses the dialog even when validation fails.
        builder.setPositiveButton(R.string.button_text_ok, null);
        builder.setNegativeButton(R.string.button_text_cancel, null);
        builder.setTitle(R.string.main_button_new_patient);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog has been shown, which is why
                // this runs in the show listener.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Because of &&, an empty first name stops the check there, so only that
                        // field shows an error until it is filled.
                        if (checkText(mTextFirstName) && checkText(mTextLastName)) {
                            addPatient();
                            alertDialog.dismiss();
                        }
                    }
                });

                InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the keyboard on the last-name field, which is the first field the user is
                // expected to fill; the field takes the focus first, or the request is ignored.
                mTextLastName.requestFocus();
                imm.showSoftInput(mTextLastName, 0);
            }
        });

        mTextFatherName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (checkText(mTextFirstName) && checkText(mTextLastName)) {
                        addPatient();
                        alertDialog.dismiss();
                    }
                    // Done is reported as handled whether or not the save happened; other editor
                    // actions fall through to the default handling.
                    result = true;
                }
                return result;
            }
        });

        alertDialog.show();
    }

    /**
     * Called after the row is written, with the same patient object that was saved.
     */
    public abstract void onPatientSubmitted(Patient p);

    private void addPatient() {
        Patient patient = mPatient;
        if (patient == null) {
            patient = new Patient();
        }
        // The field texts are stored as typed, without the trim that checkText applies.
        patient.setFirstName(mTextFirstName.getText().toString());
        patient.setLastName(mTextLastName.getText().toString());
        patient.setFatherName(mTextFatherName.getText().toString());
        // An update needs both an edited patient and its id; a new patient, or one without an id,
        // is created instead.
        if (mPatient != null && mPatient.getId() != null) {
            mSqlAdapter.update(patient);
        } else {
            mSqlAdapter.create(patient);
        }
        onPatientSubmitted(patient);
    }

    private void initViews(View view) {
        mTextFirstName = (TextView) view.findViewById(R.id.text_first_name);
        mTextLastName = (TextView) view.findViewById(R.id.text_last_name);
        mTextFatherName = (TextView) view.findViewById(R.id.text_father_name);
        // The fields are prefilled only when editing; for a new patient they keep the layout's
        // contents.
        if (mPatient != null) {
            mTextLastName.setText("");
            mTextLastName.append(mPatient.getLastName());
            mTextFirstName.setText("");
            mTextFirstName.append(mPatient.getFirstName());
            mTextFatherName.setText("");
            mTextFatherName.append(mPatient.getFatherName());
        }
    }

    private boolean checkText(TextView textView) {
        boolean result = true;
        // Trimming makes a name made only of spaces count as empty.
        String string = textView.getText().toString().trim();
        if (StringUtils.isEmpty(string)) {
            result = false;
            textView.setError(mActivity.getResources().getString(R.string.warning_text_empty));
        }
        return result;

    }
}
