/*
 * Lists every patient from the database and lets the user pick some for export into an archive.
 * The list adapter shares mSelections with this activity and reports each checkbox change through
 * onPatientSelected, while the select-all menu action edits the same map directly. mSelectCount
 * mirrors the number of checked entries and decides which of the two floating buttons is shown.
 * Pressing the enabled button collects the checked patients and runs a PatientArchiver on a worker
 * thread, which posts its percentage to a progress dialog on the UI thread. An informational
 * dialog opens on start, and a final dialog closes the screen once archiving ends without being
 * aborted.
 */
package ru.fenriria.v2f;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.shamanland.fab.FloatingActionButton;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.patient.archive.PatientArchiveListAdapter;
import ru.fenriria.v2f.patient.archive.PatientArchiveListItemHolder;
import ru.fenriria.v2f.patient.archive.PatientArchiver;
import ru.fenriria.v2f.utils.FileArchiver;

public class PatientArchiveListActivity extends ActionBarActivity
        implements PatientArchiveListItemHolder.OnSelectListener{
    private static final String TAG = "PatientArchiveListActivity";

    private ListView mListPatients;
    private FloatingActionButton mButtonArchive;
    private FloatingActionButton mButtonArchiveDisabled;
    private PatientSQLAdapter mSqlAdapter;
    private Cursor mCursor;
    private PatientArchiveListAdapter mPatientListAdapter;
    /**
     * Selection state keyed by patient, kept in insertion order. The same map object is handed to
     * the list adapter, so it is cleared in place rather than replaced, and createArchive exports
     * patients in the order they were first added.
     */
    private Map<Patient, Boolean> mSelections = new LinkedHashMap<Patient, Boolean>();
    /**
     * Becomes true on the first select-all; later presses only toggle the entries already in
     * mSelections and do not query the database again.
     */
    private boolean mAllSelected = false;
    /**
     * Kept in step with mSelections by onPatientSelected and by the select-all paths; any value of
     * zero or below shows the disabled button.
     */
    private int mSelectCount = 0;
    /**
     * Replaced in createArchive by the archiver for the chosen patients. The cancel button reads
     * this field when it is clicked, so it aborts that newer instance.
     */
    private PatientArchiver mArchiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_patient_archive_list);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.title_screen_archive);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getSupportActionBar().setElevation(4.f);
        }

        mListPatients = (ListView)findViewById(R.id.list_apatients);
        // Adds 96 dp of blank, non-selectable space after the last row; at a display density of
        // 2.0 the stub is 192 px tall.
        LinearLayout stub = new LinearLayout(this);
        int stubSize = (int) (96.0f * getResources().getDisplayMetrics().density);
        stub.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, stubSize));
        mListPatients.addFooterView(stub, null, false);
        mSqlAdapter = new PatientSQLAdapter(this);
        // The database must be open before refreshList queries it, and it stays open until
        // onDestroy.
        mSqlAdapter.open();
        refreshList();
        mButtonArchiveDisabled = (FloatingActionButton)findViewById(R.id.fab_archive_disabled);
        mButtonArchive = (FloatingActionButton)findViewById(R.id.fab_archive);
        mButtonArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createArchive();
            }
        });

        // Runs only after both buttons are looked up, because it sets their visibility; with
        // nothing selected yet it shows the disabled button.
        onSelectedCountChanged();
        showArchiveDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_archive, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            case R.id.action_select_all:
                selectAll();
                // selectAll changes the shared map without going through the adapter, so the
                // adapter is told to redraw its checkboxes.
                mPatientListAdapter.updateSelection();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void refreshList(){
        // Earlier selections refer to rows of the old cursor, so they are dropped, and the
        // previous cursor is closed before it is replaced.
        mSelections.clear();
        if(mCursor != null)
            mCursor.close();
        mCursor = mSqlAdapter.queryAll();

        // The adapter receives the shared selection map and this activity as its select listener.
        mPatientListAdapter = new PatientArchiveListAdapter(this, mCursor, true, mSelections, this);
        mListPatients.setAdapter(mPatientListAdapter);
    }

    @Override
    public void onDestroy(){
        // The cursor is closed before the adapter that produced it.
        if(mCursor != null)
            mCursor.close();
        if(mSqlAdapter != null)
            mSqlAdapter.close();

        super.onDestroy();
    }

    private void showArchiveDialog(){
        // An archiver with an empty patient list is built only to ask whether an archive already
        // exists. When none does, the warning line is hidden and the plain explanatory text is
        // shown instead.
        mArchiver = new PatientArchiver(this, new LinkedList<Patient>());
        final View view = getLayoutInflater().inflate(R.layout.dialog_archive_create, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);

        builder.setTitle(R.string.dialog_title_archive);
        // The dialog is not cancelable, so the user must press OK to dismiss it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if(!mArchiver.isArchiveExist()){
            view.findViewById(R.id.text_archive_warning).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.text_archive)).setText(R.string.dialog_archive_text);
        }


        builder.show();
    }

    private void showFinishDialog(){
        final View view = getLayoutInflater().inflate(R.layout.dialog_archive_ready, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);

        builder.setTitle(R.string.dialog_title_archive_ready);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The screen closes once the user confirms that the archive is ready.
                finish();
            }
        });
        builder.show();

    }

    private void createArchive(){
        // Only entries whose value is true are exported; entries switched off stay in the map with
        // false. An empty result does nothing.
        List<Patient> patients = new LinkedList<>();
        for(Map.Entry<Patient,Boolean> e : mSelections.entrySet()){
            if(e.getValue())
                patients.add(e.getKey());
        }

        if(!patients.isEmpty()){
            final View view = getLayoutInflater().inflate(R.layout.dialog_archive_progress, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
            builder.setTitle(R.string.dialog_title_archive_progress);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // abort and finish
                    mArchiver.abort();
                    finish();
                }
            });
            // The dialog is created rather than shown through the builder, so the worker thread
            // can hold a reference to it and dismiss it later.
            final AlertDialog dialog = builder.create();
            TextView textView = (TextView)view.findViewById(R.id.progress_text);
            // The text starts at 0% before any progress callback arrives.
            textView.setText(String.format(getString(R.string.dialog_archive_progress_text), "0%"));
            dialog.show();

            mArchiver = new PatientArchiver(this, patients);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The finishing steps below run on this worker thread only after execute
                    // returns. Each progress callback is moved onto the UI thread, because views
                    // may only be touched there.
                    mArchiver.execute(new FileArchiver.ProgressListener() {
                        @Override
                        public void onProgress(final int percents) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView textView = (TextView)view.findViewById(R.id.progress_text);
                                    // At 100 a separate completion text replaces the percentage; a
                                    // value of 42, for example, formats the progress text with
                                    // "42%".
                                    if(percents == 100)
                                        textView.setText(R.string.dialog_archive_progress_text1);
                                    else
                                        textView.setText(String.format(getString(R.string.dialog_archive_progress_text), percents + "%"));
                                }
                            });

                        }
                    });

                    // Keeps the progress dialog up for 1.5 s after execute returns before it is
                    // dismissed; an interruption only ends the wait early.
                    try{ Thread.sleep(1500); }catch(InterruptedException ie){}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            // After a cancel the activity is already finishing, so the ready
                            // dialog is skipped.
                            if(!mArchiver.isAborted())
                                showFinishDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Toggles selection. The first press adds every patient from a fresh query as checked, unless
     * the map already holds as many entries as there are rows, in which case it toggles like later
     * presses. Later presses check everything if any entry is unchecked and uncheck everything
     * otherwise. With three patients and nothing ticked, successive presses give counts of 3, 0
     * and 3.
     */
    public void selectAll(){
        if(mAllSelected){
            setAllSelected(!isAllSelected());
        }else{
            mAllSelected = true;
            Cursor cursor = mSqlAdapter.queryAll();
            if(cursor.getCount() == mSelections.size()){
                setAllSelected(!isAllSelected());
            }else{
                if(cursor.getCount() > 0){
                    // The row is read before the cursor advances, so this relies on queryAll
                    // leaving the cursor on its first row. An empty result skips the loop and
                    // leaves the count unchanged.
                    do{
                        Patient p = new Patient(cursor);
                        mSelections.put(p, true);
                    }while(cursor.moveToNext());
                    mSelectCount = mSelections.size();
                    onSelectedCountChanged();
                }
            }
            cursor.close();
        }
    }

    /**
     * Also returns true for an empty map, since no false entry is found.
     */
    private boolean isAllSelected(){
        for(boolean b : mSelections.values())
            if(!b)
                return false;

        return true;
    }

    /**
     * Writes through each entry so the adapter sees the change in the shared map; the count
     * becomes either the map size or zero.
     */
    private void setAllSelected(boolean bAll){
        for(Map.Entry<Patient, Boolean> e : mSelections.entrySet()){
            e.setValue(bAll);
        }
        if(bAll)
            mSelectCount = mSelections.size();
        else
            mSelectCount = 0;

        onSelectedCountChanged();
    }

    @Override
    public void onPatientSelected(Patient p, boolean selected){
        mSelections.put(p, selected);

        if(selected)
            mSelectCount++;
        else mSelectCount--;

        onSelectedCountChanged();
    }

    private void onSelectedCountChanged(){
        // A count that has dropped below zero is treated as no selection.
        if(mSelectCount <= 0){
            mButtonArchive.setVisibility(View.GONE);
            mButtonArchiveDisabled.setVisibility(View.VISIBLE);
        }else{
            mButtonArchive.setVisibility(View.VISIBLE);
            mButtonArchiveDisabled.setVisibility(View.GONE);
        }
    }
}
