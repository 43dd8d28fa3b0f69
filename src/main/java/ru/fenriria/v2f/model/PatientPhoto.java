/*
 * Represents one stored patient photo with its measurement values, marked points and centre
 * points, and maps it to and from a database row. Point lists and single points are turned into
 * strings by Point's helpers for storage and parsed back when a row is read. The image itself
 * lives at the external path, while size variants are looked up in FileUtils.ICON_DIR as the id
 * followed by the postfix and .png, so the id must be set before any variant path is built.
 */
package ru.fenriria.v2f.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.Date;
import java.util.List;

import ru.fenriria.v2f.photo.Point;
import ru.fenriria.v2f.utils.FileUtils;

public class PatientPhoto {
    public static final String KEY_ROW_ID = "_id";
    public static final String EXTERNAL_PATH = "ep";
    public static final String DEPTH = "d";
    public static final String SCALE = "s";
    public static final String DATE = "cd";
    public static final String PATIENT_ID = "pid";
    public static final String POINTS = "p";
    public static final String MESH_CENTER = "me_c";
    public static final String MARK_CENTER = "ma_c";

    /**
     * Postfixes selecting the icon variants; with id 7, ICON_96_POSTFIX names the file 7_96.png in
     * the icon directory.
     */
    public static String ICON_96_POSTFIX = "_96";
    public static String ICON_128_POSTFIX = "_128";

    public static final String[] ALL_FIELDS = {KEY_ROW_ID, EXTERNAL_PATH, DEPTH, SCALE, PATIENT_ID, DATE, POINTS, MESH_CENTER, MARK_CENTER};

    private Long mId;
    private String mExternalPath;
    private Double mDepth;
    private Double mScale;
    private Long mPatientId;
    private Date mDate;
    private List<Point> mPoints;
    private Point mMeshCenter;
    private Point mMarkCenter;

    public PatientPhoto() {
    }

    /**
     * Reads every column in ALL_FIELDS; the date stays null when its column is null, while the
     * point columns are handed to Point's parsers as stored.
     */
    public PatientPhoto(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex(KEY_ROW_ID));
        mExternalPath = cursor.getString(cursor.getColumnIndex(EXTERNAL_PATH));
        mDepth = cursor.getDouble(cursor.getColumnIndex(DEPTH));
        mScale = cursor.getDouble(cursor.getColumnIndex(SCALE));
        mPatientId = cursor.getLong(cursor.getColumnIndex(PATIENT_ID));
        int dateColumnIndex = cursor.getColumnIndex(DATE);
        if (!cursor.isNull(dateColumnIndex)) {
            mDate = new Date(cursor.getLong(dateColumnIndex));
        }
        String pointsString = cursor.getString(cursor.getColumnIndex(POINTS));
        mPoints = Point.pointsFromString(pointsString);
        mMeshCenter = Point.pointFromString(cursor.getString(cursor.getColumnIndex(MESH_CENTER)));
        mMarkCenter = Point.pointFromString(cursor.getString(cursor.getColumnIndex(MARK_CENTER)));
    }

    /**
     * The id is not written, so these values never change a row's _id; mDate must be set, or
     * getTime throws NullPointerException.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DEPTH, mDepth);
        contentValues.put(EXTERNAL_PATH, mExternalPath);
        contentValues.put(SCALE, mScale);
        contentValues.put(PATIENT_ID, mPatientId);
        contentValues.put(DATE, mDate.getTime());
        contentValues.put(POINTS, Point.pointsToString(mPoints));
        contentValues.put(MESH_CENTER, Point.pointToString(mMeshCenter));
        contentValues.put(MARK_CENTER, Point.pointToString(mMarkCenter));
        return contentValues;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getExternalPath() {
        return mExternalPath;
    }

    public void setExternalPath(String externalPath) {
        this.mExternalPath = externalPath;
    }

    public Double getDepth() {
        return mDepth;
    }

    public void setDepth(Double depth) {
        this.mDepth = depth;
    }

    public Double getScale() {
        return mScale;
    }

    public void setScale(Double scale) {
        this.mScale = scale;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public Long getPatientId() {
        return mPatientId;
    }

    public void setPatientId(Long patientId) {
        this.mPatientId = patientId;
    }

    public List<Point> getPoints() {
        return mPoints;
    }

    public void setPoints(List<Point> mPoints) {
        this.mPoints = mPoints;
    }

    public Point getMarkCenter() {
        return mMarkCenter;
    }

    public void setMarkCenter(Point mMarkCenter) {
        this.mMarkCenter = mMarkCenter;
    }

    public Point getMeshCenter() {
        return mMeshCenter;
    }

    public void setMeshCenter(Point mMeshCenter) {
        this.mMeshCenter = mMeshCenter;
    }

    /**
     * Static form usable without an instance; for id 7 and postfix _128 it yields the icon
     * directory followed by /7_128.png.
     */
    public static String generateImagePath(String postfix, Long photoId) {
        return FileUtils.ICON_DIR.toString() + "/" + photoId + postfix + ".png";
    }

    /**
     * A null postfix gives the external path; any other value, including an empty string, gives an
     * icon path, unlike getImageAsFile, which treats an empty postfix like null.
     */
    public String generateImagePath(String postfix) {
        return postfix == null ? getExternalPath() : generateImagePath(postfix, mId);
    }

    public File getImageAsFile(String postfix) {
        if (postfix == null || postfix.isEmpty()) {
            return getImageAsFile();
        }
        // Same path as generateImagePath(postfix, mId), built inline.
        return new File(FileUtils.ICON_DIR.toString() + "/" + mId + postfix + ".png");
    }

    public File getImageAsFile() {
        // Removes every occurrence of file:, so a stored URI such as file:/a/b.png becomes the
        // plain path /a/b.png.
        String path = mExternalPath.replace("file:", "");
        return new File(path);
    }

    public String getImageAsLink(String postfix) {
        return "file://" + getImageAsFile(postfix);
    }

    public String getImageAsLink() {
        return getImageAsLink(null);
    }

}
