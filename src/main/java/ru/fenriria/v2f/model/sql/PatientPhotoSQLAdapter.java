/*
 * Wraps the photos table of the photo database with insert, update, delete and query calls. open
 * must run before any other method, because it builds the helper and stores the writable database
 * in mDb, which every later call uses; close releases it through the helper. Rows are matched
 * either by _id for a single photo or by the pid column for all photos of one patient. Methods
 * that return a Cursor leave it already moved to the first row, and the caller must close it.
 */
package ru.fenriria.v2f.model.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ru.fenriria.v2f.model.PatientPhoto;

public class PatientPhotoSQLAdapter {
	private static final String                  TAG            = "PatientPhotoSQLAdapter";
    private SQLiteDatabase                       mDb;
    private final Context                        mContext;
    private PatientPhotoSQLHelper 				 mPatientHelper;

    public PatientPhotoSQLAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Getting the writable database is what runs the helper's onCreate or onUpgrade when needed.
     * Returning this lets construction and opening be chained in one expression.
     */
    public PatientPhotoSQLAdapter open() throws SQLException {
        mPatientHelper = new PatientPhotoSQLHelper(mContext);
        mDb = mPatientHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mPatientHelper != null) {
            mPatientHelper.close();
        }
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long create(PatientPhoto p) {
        return mDb.insert(PatientPhotoSQLHelper.TABLE, null, p.toContentValues());
    }

    public void update(PatientPhoto p) {
        mDb.update(PatientPhotoSQLHelper.TABLE, p.toContentValues(), "_id=" + p.getId(), null);
    }

    /**
     * Logs how many rows were removed and returns false when the table was already empty.
     */
    public boolean deleteAll() {
        int doneDelete = mDb.delete(PatientPhotoSQLHelper.TABLE, null, null);
        Log.w(TAG, Integer.toString(doneDelete));
        return doneDelete > 0;
    }
    
	public void deletePatientPhotos(Long id) {
    	String where = "pid = " + id;
		mDb.delete(PatientPhotoSQLHelper.TABLE, where, new String[] {});
    	
    }
	
	public void deletePhoto(Long id) {
    	String where = "_id = " + id;
		mDb.delete(PatientPhotoSQLHelper.TABLE, where, new String[] {});
    }
    
    /**
     * On an empty result moveToFirst returns false but the cursor is still returned, so callers
     * check getCount before reading, as PatientArchiver.gather does.
     */
    public Cursor queryPatientPhotos(Long id) {
    	String where = "pid = " + id;
    	Cursor cursor = mDb.query(PatientPhotoSQLHelper.TABLE, PatientPhoto.ALL_FIELDS, where, new String[] {}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;    	
    }
    
    public PatientPhoto queryById(long id) {
        String where = "_id = " + id;
        Cursor cursor = mDb.query(PatientPhotoSQLHelper.TABLE, PatientPhoto.ALL_FIELDS, where, null, null, null, null);
        // Returns null both when no row matches and when the cursor is null; the cursor is closed
        // either way.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new PatientPhoto(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Positioned and owned like the result of queryPatientPhotos, but covering every row.
     */
    public Cursor queryAll() {
        Cursor cursor = mDb.query(PatientPhotoSQLHelper.TABLE, PatientPhoto.ALL_FIELDS, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
}
