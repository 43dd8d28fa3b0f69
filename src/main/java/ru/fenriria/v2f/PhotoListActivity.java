/*
 * Shows one patient's photo list. onCreate loads the patient by the id in the starting intent and
 * titles the screen with the patient's display name. It then hands the patient to a
 * PatientPhotoListFragment that fills the window content.
 */
package ru.fenriria.v2f;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.patient.photo.list.PatientPhotoListFragment;

/**
 * A patient's photos (extra "b_pid"); the fragment sets the result for the patient list.
 */
public class PhotoListActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is opened for this one query and closed again before the patient is used, so
        // no database handle outlives onCreate.
        PatientSQLAdapter sqlAdapter = new PatientSQLAdapter(this);
        sqlAdapter.open();
        Patient patient = sqlAdapter.queryById(getIntent().getLongExtra(PatientPhotoListFragment.BUNDLE_PATIENT_ID, -1L));
        sqlAdapter.close();

        setTitle(patient.getDisplayName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated screen gets its restored fragment back, which needs the patient again.
        PatientPhotoListFragment fragment = (PatientPhotoListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Without this check a recreated screen would add a second fragment on top of the restored
        // one.
        if (fragment == null) {
            fragment = new PatientPhotoListFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        fragment.setPatient(patient);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home just finishes this screen, so the user lands back on whatever screen started
            // it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
