/*
 * Renders the archive map as semicolon-separated text encoded as windows-1251, which FileArchiver
 * reads through getStream as the patients.csv entry. After a localized header, each photo gives
 * one row: the patient's full name, the photo date, then area, depth, and area times depth divided
 * by 10. Photos whose outline crosses itself get the localized cannot-calculate text in all three
 * number columns.
 */
package ru.fenriria.v2f.patient.archive;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.photo.MeshLayer;
import ru.fenriria.v2f.utils.DateFormatter;
import ru.fenriria.v2f.utils.FileArchiver;
import ru.fenriria.v2f.utils.Geometry;
import ru.fenriria.v2f.utils.NumberFormatter;

public class PatientCsvPrinter implements FileArchiver.FileResource {
	private static final String TAG = "PatientCsvPrinter";
	private static final String SEPARATOR = ";";
	private Context             mContext;
	private Map<Patient, List<PatientPhoto>> mData;
	private DateFormatter       mDateFormatter;
	
	public PatientCsvPrinter(Context context, Map<Patient, List<PatientPhoto>> data) {
		mData = data;
		mContext = context;
		mDateFormatter = new DateFormatter(mContext);
	}
	
	@Override
	public InputStream getStream() {
		// If building or encoding the text fails, the error is logged and null is returned.
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(printCsv().getBytes("windows-1251"));
		} catch (Exception e) {
			Log.e(TAG, "Unable to build patients CSV");
		}
		return stream;
	}
	
	private String printCsv() {
		String head = mContext.getResources().getString(R.string.text_csv_head);
		// The initial capacity assumes about 300 characters per patient, and the builder grows if
		// the text is longer.
		StringBuilder builder = new StringBuilder(mData.size() * 300);
		builder.append(head);
		
		for (Map.Entry<Patient, List<PatientPhoto>> e : mData.entrySet()) {
			Patient p = e.getKey();
			String name = p.getDisplayFullName();
			List<PatientPhoto> photos = e.getValue();

			for (PatientPhoto photo : photos) {
				// The newline goes before each row, so the header stays on the first line and the
				// text ends without a trailing line break. Patients without photos add no row.
				builder.append("\n");
				
				if (!Geometry.isSelfIntersected(photo.getPoints())) {
					// Stored points are density-independent, so the area is scaled as in the photo
					// list; for example, with scale 1 the factor is 0.03125^2, about 0.000977.
					Double area = Geometry.polygonArea(photo.getPoints()) * Math.pow(1d / MeshLayer.CELL_SIZE / photo.getScale(), 2);
					String row = name + SEPARATOR + mDateFormatter.toFullDate(photo.getDate()) + SEPARATOR 
							+ NumberFormatter.formatDouble(area) + SEPARATOR
							+ NumberFormatter.formatDouble(photo.getDepth()) + SEPARATOR
							+ NumberFormatter.formatDouble(area * photo.getDepth() / 10d);
					
					builder.append(row);
				} else {
					
					String s = mContext.getResources().getString(R.string.recognition_text_cannot_calculate);
					String row = name + SEPARATOR + mDateFormatter.toFullDate(photo.getDate()) + SEPARATOR + s + SEPARATOR + s + SEPARATOR + s;
					builder.append(row);
				}
			}
		}
		
		return builder.toString();
	}
}
