/*
 * Robolectric tests of the archive screen at xhdpi. Patients and photos are written straight into
 * the database, the archive list is opened through the main screen's button, rows are picked, and
 * the resulting zip is read back. The checks cover the html page with its assets and images, and
 * the windows-1251 CSV whose numbers must match the photo list. They also cover cancelling
 * mid-copy through a named pipe and running one archiver twice. The static helpers are reused by
 * other test classes.
 */
package ru.fenriria.v2f;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.patient.archive.PatientArchiver;
import ru.fenriria.v2f.photo.Point;
import ru.fenriria.v2f.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Density 2, where the archive must agree with the photo list all the same. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ArchiveTest {

    /**
     * The tests expect the intro dialog's warning to be hidden while this file is absent and shown
     * after a run has made it.
     */
    static final File ZIP = new File(FileUtils.ARCHIVE_PATH, "patients.zip");

    static Patient storePatient(String firstName, String lastName) {
        Patient patient = new Patient();
        patient.setFirstName(firstName);
        patient.setLastName(lastName);
        // A fixed patronymic, so the CSV's full name reads last, first and father name, as in
        // "Иванов Иван Ильич".
        patient.setFatherName("Ильич");
        PatientSQLAdapter patients = new PatientSQLAdapter(RuntimeEnvironment.getApplication()).open();
        // create returns the new row id, which callers need for photos and intents.
        patient.setId(patients.create(patient));
        return patient;
    }

    static PatientPhoto storePhoto(Patient patient, File file, boolean measured) {
        PatientPhoto photo = new PatientPhoto();
        photo.setPatientId(patient.getId());
        // A fixed timestamp in milliseconds, so every stored photo has the same date.
        photo.setDate(new Date(1700000000000L));
        // An absolute file URI; cancelLeavesNoArchive relies on the archiver opening the file at
        // this path.
        photo.setExternalPath("file://" + file.getAbsolutePath());
        if (measured) {
            // The four corners of a 64 by 50 rectangle plus a scale and a depth are what the photo
            // list needs to show area, depth and volume. Unmeasured photos appear in the CSV as
            // "невозможно вычислить".
            photo.setPoints(Arrays.asList(new Point(0, 0), new Point(64, 0), new Point(64, 50), new Point(0, 50)));
            photo.setScale(1.25);
            photo.setDepth(3.0);
        }
        PatientPhotoSQLAdapter photos = new PatientPhotoSQLAdapter(RuntimeEnvironment.getApplication()).open();
        photo.setId(photos.create(photo));
        return photo;
    }

    static PatientArchiveListActivity openArchive() {
        PrimaryActivity primary = NavigationTest.startApp();
        // The main screen's archive button starts the archive activity by intent. The test
        // captures that intent, builds the activity from it, and then idles so that posted work
        // has run.
        primary.findViewById(R.id.button_archive).performClick();
        Intent intent = shadowOf(primary).getNextStartedActivity();
        PatientArchiveListActivity activity = Robolectric.buildActivity(PatientArchiveListActivity.class, intent).setup().get();
        PhotoListTest.idle();
        return activity;
    }

    static ListView rows(PatientArchiveListActivity activity) {
        // Laid out through PatientsTest.list so that getChildAt finds the rows.
        return PatientsTest.list(activity, R.id.list_apatients);
    }

    static boolean checked(PatientArchiveListActivity activity, int row) {
        return ((CheckBox) rows(activity).getChildAt(row).findViewById(R.id.item_apatient_checkbox_picked)).isChecked();
    }

    static boolean archiveEnabled(PatientArchiveListActivity activity) {
        // The two buttons express one enabled state: exactly one must be visible, and the
        // assertion fails if both or neither are.
        boolean enabled = activity.findViewById(R.id.fab_archive).getVisibility() == View.VISIBLE;
        assertTrue(enabled != (activity.findViewById(R.id.fab_archive_disabled).getVisibility() == View.VISIBLE));
        return enabled;
    }

    static String read(ZipFile zip, String name, String charset) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        // The entry name is the assertion message, so a missing file is named in the failure.
        assertTrue(name, entry != null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] buffer = new byte[8192];
            // Copies until read stops returning bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // ISO-8859-1 maps each byte to one char, so a binary entry such as an image keeps its byte
        // count as the string length.
        return bytes.toString(charset);
    }

    /** A small photo in the app's photo folder. */
    static File skinImage() throws Exception {
        FileUtils.PHOTO_DIR.mkdirs();
        File image = new File(FileUtils.PHOTO_DIR, "skin.jpg");
        // 64 by 64 pixels, written by PhotoListTest.writeJpeg.
        PhotoListTest.writeJpeg(image, 64, 64);
        return image;
    }

    static void waitUntilDialogCloses(AlertDialog dialog) throws InterruptedException {
        PhotoListTest.waitFor(() -> !dialog.isShowing());
        // Checked again, so a wait that ended with the dialog still open fails the test.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void chosenPatientsAreArchivedWithPageCsvAndPhotos() throws Exception {
        // Three patients: one with a measured photo, one with an unmeasured photo of the same
        // file, and one with no photos who is never picked.
        File image = skinImage();
        Patient measured = storePatient("Иван", "Иванов");
        PatientPhoto measuredPhoto = storePhoto(measured, image, true);
        Patient plain = storePatient("Пётр", "Петров");
        PatientPhoto plainPhoto = storePhoto(plain, image, false);
        storePatient("Сидор", "Сидоров");
        // Deleted so the intro starts without the warning about an existing archive.
        ZIP.delete();

        PatientArchiveListActivity activity = openArchive();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, intro.findViewById(R.id.text_archive_warning).getVisibility());
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Footer rows are not patients, so they are subtracted from the count.
        assertEquals(3, rows(activity).getCount() - rows(activity).getFooterViewsCount());
        assertFalse(archiveEnabled(activity));
        rows(activity).getChildAt(0).performClick();
        assertTrue(checked(activity, 0));
        assertTrue(archiveEnabled(activity));
        // Select-all toggles: the first press checks every row, and the second unchecks them all
        // and disables archiving again.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        for (int i = 0; i < 3; i++) {
            assertTrue(checked(activity, i));
        }
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        for (int i = 0; i < 3; i++) {
            assertFalse(checked(activity, i));
        }
        assertFalse(archiveEnabled(activity));
        // Picks the first two rows; the page checks later show these are Иван and Пётр, not Сидор.
        rows(activity).getChildAt(0).performClick();
        rows(activity).getChildAt(1).performClick();

        activity.findViewById(R.id.fab_archive).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog is looked up right after the click, before the run ends.
        assertTrue(((TextView) progress.findViewById(R.id.progress_text)).getText().toString().startsWith("Готово: "));
        waitUntilDialogCloses(progress);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // A separate dialog takes over from the progress one when the run completes.
        assertTrue(done.isShowing() && done != progress);

        Map<String, String> listed = new HashMap<>();
        // Opens the measured patient's photo list at this density. The first word of each text is
        // the number, which the CSV and the page must repeat exactly.
        View row = PhotoListTest.photoList(PhotoListTest.openPhotoList(new Intent().putExtra("b_pid", measured.getId()))).getChildAt(0);
        for (int id : new int[]{R.id.item_photo_text_area, R.id.item_photo_text_depth, R.id.item_photo_text_volume}) {
            listed.put(activity.getResources().getResourceEntryName(id), PatientsTest.rowText(row, id).split(" ")[0]);
        }
        assertEquals("2.00", listed.get("item_photo_text_area"));

        try (ZipFile zip = new ZipFile(ZIP)) {
            for (String asset : new String[]{"js/jQuery/customTabs.min.js", "js/jQuery/jquery.1.11.0.min.js", "js/jQuery/script.js",
                    "styles/css/normalize.css", "styles/css/main.css"}) {
                assertTrue(asset, read(zip, "patients/assets/" + asset, "utf-8").length() > 20);
            }
            assertTrue(read(zip, "patients/assets/js/jQuery/jquery.1.11.0.min.js", "utf-8").contains("jQuery v1.11.0"));
            assertTrue(read(zip, "patients/images/" + measuredPhoto.getId() + ".jpg", "ISO-8859-1").length() > 100);
            assertTrue(zip.getEntry("patients/images/" + plainPhoto.getId() + ".jpg") != null);

            // The CSV is decoded as windows-1251 and split on "\n": a header plus one line per
            // picked patient, three in all.
            String[] csv = read(zip, "patients/patients.csv", "windows-1251").split("\n");
            assertEquals("Пациент;Дата;Площадь, см2;Глубина, мм;Объём, см3", csv[0]);
            assertEquals(3, csv.length);
            String[] first = csv[1].split(";");
            assertEquals("Иванов Иван Ильич", first[0]);
            assertEquals(listed.get("item_photo_text_area"), first[2]);
            assertEquals(listed.get("item_photo_text_depth"), first[3]);
            assertEquals(listed.get("item_photo_text_volume"), first[4]);
            // The unmeasured patient's line ends with the not-computable marker in all three
            // number columns.
            assertTrue(csv[2].endsWith(";невозможно вычислить;невозможно вычислить;невозможно вычислить"));

            String page = read(zip, "patients/index.html", "utf-8");
            // The page names patients first name first, unlike the CSV.
            assertTrue(page.contains("<div class=\"item trigger\">Иван Иванов</div>"));
            assertTrue(page.contains("<div class=\"item trigger\">Пётр Петров</div>"));
            assertFalse(page.contains("Сидор"));
            assertTrue(page.contains("images/" + measuredPhoto.getId() + ".jpg"));
            assertTrue(page.contains("S - " + listed.get("item_photo_text_area") + " см2"));
            assertTrue(page.contains("V - " + listed.get("item_photo_text_volume") + " см3"));
        }

        // The latest dialog, the completion one, has no warning view; reopening the archive screen
        // after a run shows the warning.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_archive_warning) == null);
        openArchive();
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_archive_warning).getVisibility());
    }

    @Test
    public void cancelLeavesNoArchive() throws Exception {
        FileUtils.PHOTO_DIR.mkdirs();
        File slowPhoto = new File(FileUtils.PHOTO_DIR, "slow.jpg");
        slowPhoto.delete();
        // a pipe: the archiver's copy waits for the test's bytes, so the cancel lands during the run
        assertEquals(0, new ProcessBuilder("mkfifo", slowPhoto.getPath()).start().waitFor());
        // The only patient's photo points at the pipe, so archiving this patient must read from
        // it.
        storePhoto(storePatient("Иван", "Иванов"), slowPhoto, false);
        ZIP.delete();

        PatientArchiveListActivity activity = openArchive();
        rows(activity).getChildAt(0).performClick();
        activity.findViewById(R.id.fab_archive).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // the pipe opens once the archiver opens it to copy the photo
        FutureTask<FileOutputStream> opening = new FutureTask<>(() -> new FileOutputStream(slowPhoto));
        // Opening a pipe for writing blocks until a reader opens it, so the open runs on a daemon
        // thread. The get below fails after 10 seconds if the archiver never starts copying.
        Thread opener = new Thread(opening);
        opener.setDaemon(true);
        opener.start();
        try (FileOutputStream photoBytes = opening.get(10, TimeUnit.SECONDS)) {
            // The neutral button cancels while the copy is still blocked on the pipe, and the
            // activity must then be finishing.
            progress.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            PhotoListTest.idle();
            assertTrue(activity.isFinishing());
            // Writing bytes and then closing the writer end the archiver's read, so the cancelled
            // worker can run to its end.
            photoBytes.write(new byte[4096]);
        }
        // the worker ends after a pause of 1.5 s
        PhotoListTest.waitFor(() -> !ZIP.exists());
        // Waits past that pause and checks again, so a zip written late would still be caught.
        Thread.sleep(1600);
        PhotoListTest.idle();
        assertFalse(ZIP.exists());
    }

    @Test
    public void aSecondRunOfTheSameArchiverHoldsEachPhotoOnce() throws Exception {
        File image = skinImage();
        Patient patient = storePatient("Иван", "Иванов");
        storePhoto(patient, image, true);
        // The archiver is driven directly, without the UI, and with a no-op progress callback. The
        // zip is read right after the two calls, so execute must finish before it returns.
        PatientArchiver archiver = new PatientArchiver(RuntimeEnvironment.getApplication(), Arrays.asList(patient));
        archiver.execute(percents -> { });
        archiver.execute(percents -> { });
        try (ZipFile zip = new ZipFile(ZIP)) {
            // A header plus one line: the second run must not add the patient again.
            assertEquals(2, read(zip, "patients/patients.csv", "windows-1251").split("\n").length);
        }
    }
}
