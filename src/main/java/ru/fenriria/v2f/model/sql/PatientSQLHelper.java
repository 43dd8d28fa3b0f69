/*
 * Opens the V2F_patients database at version 2 and creates its patients table, which has an
 * autoincrement _id key and untyped columns read by Patient.
 */
package ru.fenriria.v2f.model.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PatientSQLHelper extends SQLiteOpenHelper {

    private static final String DATABASE_CREATE    = "CREATE TABLE if not exists patients (_id integer PRIMARY KEY autoincrement,n2,n1,n3,lpi,lid);";

	private static final String TAG = "PatientSQLHelper";
	public static final String  DB = "V2F_patients";
	public static final String  TABLE = "patients";
    static final int               DATABASE_VERSION = 2;

    PatientSQLHelper(Context context) {
        super(context, DB, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	Log.w(TAG, DATABASE_CREATE);
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * An upgrade from any older version drops the table and runs onCreate again, so every stored
     * patient is erased.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
