/*
 * Wraps the patients table with insert, update, delete and query calls, in the same shape as the
 * photo adapter. open must come first, because it builds the helper and keeps the writable
 * database in mDb for every later call; close releases it. Single patients are matched by _id, and
 * queryAll returns a cursor that the caller must close.
 */
package ru.fenriria.v2f.model.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ru.fenriria.v2f.model.Patient;

public class PatientSQLAdapter {
    private static final String                  TAG            = "PatientSQLAdapter";

    private SQLiteDatabase                       mDb;
    private final Context                        mContext;
    private PatientSQLHelper 				 mPatientHelper;

    public PatientSQLAdapter(Context context) {
        this.mContext = context;
    }

    public PatientSQLAdapter open() throws SQLException {
        mPatientHelper = new PatientSQLHelper(mContext);
        mDb = mPatientHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mPatientHelper != null) {
            mPatientHelper.close();
        }
    }

    /**
     * Returns the row id assigned by insert, or -1 if the insert fails.
     */
    public long create(Patient p) {
        return mDb.insert(PatientSQLHelper.TABLE, null, p.toContentValues());
    }

    /**
     * The row is matched by p.getId(), so p must already carry the id that create returned.
     */
    public void update(Patient p) {
        mDb.update(PatientSQLHelper.TABLE, p.toContentValues(), "_id=" + p.getId(), null);
    }

	/**
	 * Removes only the patient row. Photo rows whose pid holds this id live in the separate photo
	 * database and stay there until deletePatientPhotos is called on that adapter.
	 */
	public void deletePatient(Long id) {
    	String where = "_id = " + id;
		mDb.delete(PatientSQLHelper.TABLE, where, new String[] {});
    	
    }
	
	public boolean deleteAll() {
        int doneDelete = mDb.delete(PatientSQLHelper.TABLE, null, null);
        Log.w(TAG, Integer.toString(doneDelete));
        return doneDelete > 0;
    }

    public Patient queryById(long id) {
        String where = "_id = " + id;
        Cursor cursor = mDb.query(PatientSQLHelper.TABLE, Patient.ALL_FIELDS, where, null, null, null, null);
        // Null means no patient has that id; the cursor is closed either way.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new Patient(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The cursor is returned positioned on its first row. With no patients, moveToFirst fails
     * quietly, so callers check getCount first.
     */
    public Cursor queryAll() {
        Cursor cursor = mDb.query(PatientSQLHelper.TABLE, Patient.ALL_FIELDS, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
}
