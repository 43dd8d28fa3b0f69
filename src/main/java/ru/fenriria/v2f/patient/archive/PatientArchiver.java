/*
 * Builds patients.zip in the archive folder from a fixed set of patients. execute reloads each
 * patient's photos from the photo database, then queues the bundled script and style resources,
 * each photo image, and a generated index.html and patients.csv, and lets FileArchiver write them
 * while reporting to the listener. mToArchive keeps insertion order, so both printers read the
 * patients in the order given to the constructor. mRunning keeps a second execute from starting
 * while one is running. abort forwards to FileArchiver and sets mAborted, which execute clears
 * when it starts.
 */
package ru.fenriria.v2f.patient.archive;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.utils.FileArchiver;
import ru.fenriria.v2f.utils.FileUtils;

public class PatientArchiver {
	private static final String ROOT_FOLDER = "patients";
	private static final String CSS_PATH = ROOT_FOLDER + "/assets/styles/css/";
	private static final String JS_PATH = ROOT_FOLDER + "/assets/js/jQuery/";
	private static final String IMAGES_PATH = ROOT_FOLDER + "/images/";
	private volatile boolean mRunning = false;
	private volatile boolean mAborted = false;
	private FileArchiver     mArchiver;
	private Context          mContext;
	/**
	 * Both printers hold this same map, so gather filling it before archive is what gives them
	 * their data.
	 */
	private Map<Patient, List<PatientPhoto>> mToArchive = new LinkedHashMap<Patient, List<PatientPhoto>>();
	
	public PatientArchiver(Context context, List<Patient> patients) {
		mContext = context;
		mArchiver = new FileArchiver(new File(FileUtils.ARCHIVE_PATH, "patients.zip"));
		
		for (Patient patient : patients) {
			mToArchive.put(patient, new LinkedList<PatientPhoto>());
		}
	}
	
	/**
	 * Fills each patient's photo list from the database, emptied first, so that a second call
	 * does not add every photo again.
	 */
	private void gather() {
		PatientPhotoSQLAdapter adapter = new PatientPhotoSQLAdapter(mContext);
		adapter.open();
		
		for (Map.Entry<Patient, List<PatientPhoto>> e : mToArchive.entrySet()) {
			Patient                patient = e.getKey();
			List<PatientPhoto> photos = e.getValue();
			photos.clear();
			// The cursor comes back already on its first row, so the loop reads that row before
			// calling moveToNext. The count check skips patients with no photos.
			Cursor c = adapter.queryPatientPhotos(patient.getId());
			if (c.getCount() > 0) {
				do {
					photos.add(new PatientPhoto(c));
				} while (c.moveToNext());
			}
			c.close();
		}
		
		adapter.close();
	}
	
	public boolean isArchiveExist() {
		return mArchiver.isArchiveExist();
	}
	
	/**
	 * The synchronized block makes checking and setting mRunning one atomic step, so a second call
	 * made while one is running returns at once and leaves the archive untouched.
	 */
	public void execute(FileArchiver.ProgressListener listener) {
		synchronized (this) {
			if (mRunning) {
				return;
			}
			mRunning = true;
		}
		mAborted = false;
		mArchiver.clear();
		
		gather();
		
		mArchiver.add(new FileArchiver.RawFileResource(mContext, R.raw.custom_tabs), JS_PATH + "customTabs.min.js");
		mArchiver.add(new FileArchiver.RawFileResource(mContext, R.raw.jquery_1_11_0_min), JS_PATH + "jquery.1.11.0.min.js");
		mArchiver.add(new FileArchiver.RawFileResource(mContext, R.raw.script), JS_PATH + "script.js");
		mArchiver.add(new FileArchiver.RawFileResource(mContext, R.raw.normalize), CSS_PATH + "normalize.css");
		mArchiver.add(new FileArchiver.RawFileResource(mContext, R.raw.main), CSS_PATH + "main.css");
		
		for (Map.Entry<Patient, List<PatientPhoto>> e : mToArchive.entrySet()) {
			List<PatientPhoto> photos = e.getValue();
			for (PatientPhoto photo : photos) {
				File file = photo.getImageAsFile();
				// Each entry is named by the photo id, so every photo row gets its own image path
				// inside the images folder.
				mArchiver.add(new FileArchiver.DefaultFileResource(file), IMAGES_PATH + photo.getId() + ".jpg");
			}
		}
		
		mArchiver.add(new PatientPagePrinter(mContext, mToArchive), ROOT_FOLDER + "/index.html");
		mArchiver.add(new PatientCsvPrinter(mContext, mToArchive), ROOT_FOLDER + "/patients.csv");
		
		mArchiver.archive(listener);
		
		mRunning = false;
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	public boolean isAborted() {
		return mAborted;
	}
	
	public File getArchive() {
		return mArchiver.getArchive();
	}

	public void abort() {
		mArchiver.abort();
		mAborted = true;
	}
}
