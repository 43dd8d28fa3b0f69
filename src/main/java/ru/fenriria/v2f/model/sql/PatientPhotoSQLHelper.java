/*
 * Opens the V2F_photos database at version 2 and creates its single photos table, which has an
 * autoincrement _id key and untyped columns that PatientPhoto reads and writes.
 */
package ru.fenriria.v2f.model.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PatientPhotoSQLHelper extends SQLiteOpenHelper {

    private static final String DATABASE_CREATE    = "CREATE TABLE if not exists photos (_id integer PRIMARY KEY autoincrement,ep,d,s,pid,cd,p,me_c,ma_c);";

	private static final String  TAG = "PatientPhotoSQLHelper";
	public static final String DB = "V2F_photos";
	public static final String TABLE = "photos";
    private static final int       DATABASE_VERSION = 2;

    PatientPhotoSQLHelper(Context context) {
        super(context, DB, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	Log.w(TAG, DATABASE_CREATE);
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Any version change drops the table and recreates it empty, so stored photo rows are lost
     * rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
