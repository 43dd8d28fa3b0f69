/*
 * Represents a patient record and converts it to and from a database row keyed by the short column
 * names declared here. Rows are read through the Cursor constructor and written through
 * toContentValues; a missing last inspection is stored as -1 and read back as null. Identity for
 * equals and hashCode rests only on the row id, so two unsaved patients with null ids are equal.
 */
package ru.fenriria.v2f.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

public class Patient implements Serializable {

    public static final String KEY_ROW_ID = "_id";
    public static final String FIRST_NAME = "n1";
    public static final String LAST_NAME = "n2";
    public static final String FATHER_NAME = "n3";
    public static final String LAST_PHOTO_ID = "lpi";
    public static final String LAST_INSPECTION = "lid";

    /**
     * Projection listing every column the Cursor constructor reads; if a query leaves one out,
     * getColumnIndex returns -1 for it.
     */
    public static final String[] ALL_FIELDS = {KEY_ROW_ID, FIRST_NAME, LAST_NAME, FATHER_NAME, LAST_PHOTO_ID, LAST_INSPECTION};

    private Long mId;
    private String mFirstName;
    private String mLastName;
    private String mFatherName;
    private Date mLastInspection;
    private Long mLastPhotoId;

    public Patient() {
    }

    /**
     * The Date is shared with the source rather than duplicated, so mutating it affects both
     * patients.
     */
    public Patient(Patient patient) {
        mId = patient.getId();
        mFirstName = patient.getFirstName();
        mLastName = patient.getLastName();
        mFatherName = patient.getFatherName();
        mLastInspection = patient.getLastInspection();
        mLastPhotoId = patient.getLastPhotoId();
    }

    public Patient(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex(KEY_ROW_ID));
        mFirstName = cursor.getString(cursor.getColumnIndex(FIRST_NAME));
        mLastName = cursor.getString(cursor.getColumnIndex(LAST_NAME));
        mFatherName = cursor.getString(cursor.getColumnIndex(FATHER_NAME));
        mLastPhotoId = cursor.getLong(cursor.getColumnIndex(LAST_PHOTO_ID));
        int lastInspectionColumnIndex = cursor.getColumnIndex(LAST_INSPECTION);
        // A null column leaves mLastInspection at its default null; a stored value of zero or
        // less, such as the -1 written by toContentValues, also maps to null.
        if (!cursor.isNull(lastInspectionColumnIndex)) {
            long lastInspectionTime = cursor.getLong(lastInspectionColumnIndex);
            if (lastInspectionTime > 0) {
                mLastInspection = new Date(lastInspectionTime);
            } else {
                mLastInspection = null;
            }
        }
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The id is left out when null, so the values carry no _id column for an unsaved patient.
        if (mId != null) {
            cv.put(KEY_ROW_ID, mId);
        }
        cv.put(FIRST_NAME, mFirstName);
        cv.put(LAST_NAME, mLastName);
        cv.put(FATHER_NAME, mFatherName);
        cv.put(LAST_PHOTO_ID, mLastPhotoId);
        if (mLastInspection != null) {
            cv.put(LAST_INSPECTION, getLastInspection().getTime());
        } else {
            // -1 marks no inspection; the Cursor constructor's lastInspectionTime > 0 check turns
            // it back into null.
            cv.put(LAST_INSPECTION, -1);
        }
        return cv;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String name) {
        this.mFirstName = name;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getFatherName() {
        return mFatherName;
    }

    public void setFatherName(String fatherName) {
        this.mFatherName = fatherName;
    }

    public Date getLastInspection() {
        return mLastInspection;
    }

    public void setLastInspection(Date lastInspection) {
        this.mLastInspection = lastInspection;
    }

    public Long getLastPhotoId() {
        return mLastPhotoId;
    }

    public void setLastPhotoId(Long lastPhotoId) {
        this.mLastPhotoId = lastPhotoId;
    }

    public String getDisplayName() {
        // String concatenation writes any null name part as the word null.
        return mFirstName + " " + mLastName;
    }

    public String getDisplayFullName() {
        return mLastName + " " + mFirstName + " " + mFatherName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Patient patient = (Patient) o;
        return mId != null ? mId.equals(patient.mId) : patient.mId == null;
    }

    @Override
    public int hashCode() {
        // -1 for every unsaved patient keeps hashCode consistent with equals, which treats all
        // null ids as equal.
        return mId == null ? -1 : mId.hashCode();
    }

}
