/*
 * Renders a map of patients to their photos as one static HTML page and serves it as a UTF-8 byte
 * stream for the archiver. printPage stitches fixed HTML fragments together: a sidebar with one
 * name per patient, then one section per patient holding one block per photo built by printPhoto.
 * Both loops walk the same map, so for an unchanged map the n-th sidebar name and the n-th section
 * belong to the same patient. The page refers to its styles, scripts and photo files by paths
 * relative to itself.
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

public class PatientPagePrinter implements FileArchiver.FileResource {

    private static final String TAG = "PatientPagePrinter";

    /**
     * Patients are the keys, each mapped to the photos shown in that patient's section; the map is
     * read only when a stream is requested, not at construction.
     */
    private Map<Patient, List<PatientPhoto>> mData;
    private Context mContext;
    /**
     * Built once from the context and reused for every photo date on the page.
     */
    private DateFormatter mDateFormatter;

    /**
     * Placeholders are swapped in with String.replace, which replaces every occurrence;
     * PATIENTS_PH appears twice in PAGE_START, once as the page title and once as the sidebar
     * heading.
     */
    private final static String PATIENTS_PH = "__PATIENTS__";
    private final static String PHOTO_ID_PH = "__P_ID__";

    /**
     * Placeholders inside PHOTO_DIV for the date and the area, volume and depth texts.
     */
    private final static String DATE_PH = "__DATE__";
    private final static String S_PH = "__S__";
    private final static String V_PH = "__V__";
    private final static String H_PH = "__H__";


    public PatientPagePrinter(Context context, Map<Patient, List<PatientPhoto>> data) {
        mData = data;
        mContext = context;

        mDateFormatter = new DateFormatter(mContext);
    }

    @Override
    public InputStream getStream() {
        // The whole page is built in memory before the stream is returned. Any exception while
        // building or encoding is logged and turned into a null result rather than thrown to the
        // caller.
        try {
            return new ByteArrayInputStream(printPage().getBytes("utf-8"));
        } catch (Exception e) {
            Log.e(TAG, "Unable to build patients page");
            return null;
        }
    }

    private String printPage() {
        // The capacity is only a starting estimate of 5 KB per patient and the builder grows past
        // it when needed; an empty map still produces the full page shell with no names and no
        // sections.
        StringBuilder result = new StringBuilder(mData.size() * 5 * (1024));
        result.append(PAGE_START.replace(PATIENTS_PH, mContext.getString(R.string.drawer_item_patients)));
        for (Patient p : mData.keySet()) {
            // The display name is the single argument to String.format and fills the %1$s slot of
            // PATIENT_ITEM.
            result.append(String.format(PATIENT_ITEM, p.getDisplayName()));
        }
        result.append(PAGE_MID);


        // Each entry yields a section even when its photo list is empty, which keeps the section
        // count equal to the sidebar count.
        for (Map.Entry<Patient, List<PatientPhoto>> p : mData.entrySet()) {
            result.append(printPatient(p.getKey(), p.getValue()));
        }

        result.append(PAGE_END);

        return result.toString();
    }

    private String printPatient(Patient patient, List<PatientPhoto> patientPhotos) {
        // The capacity guesses about 200 characters per photo and is only a hint.
        StringBuilder result = new StringBuilder(64 + patientPhotos.size() * 200);
        result.append(PATIENT_PREFIX);
        for (PatientPhoto p : patientPhotos) {
            result.append(printPhoto(p));
        }
        result.append(PATIENT_POSTFIX);
        return result.toString();
    }

    private String printPhoto(PatientPhoto photo) {
        String result;
        // A self-intersecting outline has no usable polygon area, so in that case area, depth and
        // volume are all replaced by the cannot-calculate text.
        if (!Geometry.isSelfIntersected(photo.getPoints())) {
            double area = Geometry.polygonArea(photo.getPoints());
            // Stored points are density-independent, so the linear factor is 0.03125 / scale, as
            // in the photo list. For example, with scale 1, 10000 units² become about 9.77.
            area *= Math.pow(1d / MeshLayer.CELL_SIZE / photo.getScale(), 2);
            // Volume is the scaled area times the depth, divided by 10; with area 9.77 and depth
            // 2, the value passed to formatVolume is 1.954. The photo id also names the image the
            // page shows, images/<id>.jpg.
            result = PHOTO_DIV.replace(DATE_PH, mDateFormatter.toFullDate(photo.getDate()))
                    .replace(PHOTO_ID_PH, photo.getId().toString())
                    .replace(S_PH, NumberFormatter.formatArea(mContext, area))
                    .replace(H_PH, NumberFormatter.formatDepth(mContext, photo.getDepth()))
                    .replace(V_PH, NumberFormatter.formatVolume(mContext, area * photo.getDepth() / 10d));
        } else {
            // This branch formats the date with the shorter list-item format instead of
            // toFullDate.
            String noData = mContext.getResources().getString(R.string.recognition_text_cannot_calculate);
            result = PHOTO_DIV.replace(DATE_PH, mDateFormatter.toPatientPhotoListItemDate(photo.getDate()))
                    .replace(PHOTO_ID_PH, photo.getId().toString())
                    .replace(S_PH, noData)
                    .replace(H_PH, noData)
                    .replace(V_PH, noData);
        }
        return result;
    }

    /**
     * Everything up to the opening of the sidebar item list; the IE conditional comments choose
     * the html element's classes by browser version.
     */
    private final static String PAGE_START =
                    "<!DOCTYPE html>\n" +
                    "<!--[if IE 8]><html class=\"lt-ie9 ie\" lang=\"ru\"><![endif]-->\n" +
                    "<!--[if IE 9]><html class=\"lt-ie10 ie\" lang=\"ru\"> <![endif]-->\n" +
                    "<!--[if gt IE 9]><!--> <html lang=\"ru\"> <!--<![endif]-->\n" +
                    "<head>\n" +
                    "\t<meta charset=\"utf-8\">\n" +
                    "\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                    "\t<meta name=\"format-detection\" content=\"telephone=no\">\n" +
                    "\t<title>__PATIENTS__</title>\n" +
                    "\t<link rel=\"stylesheet\" href=\"assets/styles/css/normalize.css\">\n" +
                    "\t<link rel=\"stylesheet\" href=\"assets/styles/css/main.css\">\n" +
                    "\t<script src=\"assets/js/jQuery/jquery.1.11.0.min.js\"></script>\n" +
                    "</head>\n" +
                    "\t<body>\n" +
                    "\t\t<div class=\"main layout\">\n" +
                    "\t\t\t<div class=\"container layout tabs\">\n" +
                    "\t\t\t\t<div class=\"sidebar layout\">\n" +
                    "\t\t\t\t\t<div class=\"patients\">\n" +
                    "\t\t\t\t\t\t<div class=\"name bold fs-xxxl\">__PATIENTS__</div>\n" +
                    "\t\t\t\t\t\t\t<div class=\"items\">\n";

    /**
     * Closes the sidebar item list and opens the content column that receives the patient
     * sections.
     */
    private final static String PAGE_MID =
                        "\t\t\t\t\t\t\t</div>\n" +
                        "\t\t\t\t\t\t</div>\n" +
                        "\t\t\t\t\t</div>\n" +
                        "\t\t\t\t\t<div class=\"content layout\">\n" +
                        "\t\t\t\t\t\t<div class=\"patients-desc\">\n" +
                        "\t\t\t\t\t\t\t<div class=\"sections\">";

    /**
     * Closes the sections and the layout divs, then loads the tab scripts at the end of the body.
     */
    private final static String PAGE_END =
                            "\t\t\t\t\t\t\t</div>\n" +
                            "\t\t\t\t\t\t</div>\n" +
                            "\t\t\t\t\t</div>\n" +
                            "\t\t\t\t</div>\n" +
                            "\t\t\t</div>\n" +
                            "\t\t\t<div class=\"hidden\">\n" +
                            "\t\t\t\t<div class=\"scripts\">\n" +
                            "\t\t\t\t\t<script src=\"assets/js/jQuery/customTabs.min.js\"></script>\n" +
                            "\t\t\t\t\t<script src=\"assets/js/jQuery/script.js\"></script>\n" +
                            "\t\t\t\t</div>\n" +
                            "\t\t\t</div>\n" +
                            "\t</body>\n" +
                            "</html>";

    /**
     * One sidebar entry; %1$s takes the patient's display name.
     */
    private final static String PATIENT_ITEM = "\t\t\t\t\t\t\t\t<div class=\"item trigger\">%1$s</div>";

    /**
     * These two wrap one patient's photo blocks into a single section.
     */
    private final static String PATIENT_PREFIX = "<div class=\"section\"><div class=\"items\">";
    private final static String PATIENT_POSTFIX = "</div></div>";

    private final static String PHOTO_DIV =
            "\t\t\t\t\t\t\t\t<div class=\"item\">\n" +
                    "\t\t\t\t\t\t\t\t\t<div class=\"pict\">\n" +
                    "\t\t\t\t\t\t\t\t\t<img src=\"images/__P_ID__.jpg\" alt=\"\">\n" +
                    "\t\t\t\t\t\t\t\t</div>\n" +
                    "\t\t\t\t\t\t\t\t<div class=\"intro\">\n" +
                    "\t\t\t\t\t\t\t\t\t<div class=\"date\">__DATE__</div>\n" +
                    "\t\t\t\t\t\t\t\t\t<div class=\"text\">\n" +
                    "\t\t\t\t\t\t\t\t\t\tS - __S__<br>\n" +
                    "\t\t\t\t\t\t\t\t\t\tV - __V__<br>\n" +
                    "\t\t\t\t\t\t\t\t\t\tH - __H__\n" +
                    "\t\t\t\t\t\t\t\t</div>\n" +
                    "\t\t\t\t\t\t\t</div>\n" +
                    "\t\t\t\t\t\t\t\t</div>";
}
