/*
 * Robolectric tests of the screen that lists a patient's photos. They cover adding a photo from
 * the gallery or the camera through a crop step, and deleting photos. The helpers drive the real
 * UI. A patient row in the primary screen is tapped to get the list's intent, the list activity is
 * built, and a source is chosen from the floating button's dialog. The test then answers in place
 * of the outside apps by writing image files and calling receiveResult. State is shared through
 * the SQL adapters and the FileUtils folders, and the main looper is idled after each step so that
 * posted work runs before the assertions.
 */
package ru.fenriria.v2f;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.function.BooleanSupplier;

import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {

    /**
     * Runs every task queued on the main looper; the helpers call it after each UI action.
     */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at the most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // 200 rounds of 50 ms give the 10 s bound. A timeout ends the loop silently, so callers
        // must still assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Taps a row, which starts a screen for a result after its ripple delay. */
    static ShadowActivity.IntentForResult tap(View row, Activity activity) throws InterruptedException {
        row.performClick();
        // peek leaves the started intent queued, so the getNext call below still finds it and
        // consumes it; calling getNext straight away would return null before the delay ends.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static ShadowActivity.IntentForResult tapFirstPatient(PrimaryActivity primary) throws InterruptedException {
        // Each test adds exactly one patient before this, so the first row is that patient.
        return tap(PatientsTest.patientList(primary).getChildAt(0), primary);
    }

    static PhotoListActivity openPhotoList(Intent intent) {
        // setup() moves the activity through creation to resumed, and idle() then lets the work it
        // posted finish.
        PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static ListView photoList(Activity activity) {
        return PatientsTest.list(activity, R.id.list_patient_photos);
    }

    static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Only a decodable JPEG of the given size is needed, so the picture is one flat colour.
        bitmap.eraseColor(Color.rgb(200, 150, 120));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Chooses an item of the floating button's dialog: 0 camera, 1 gallery. */
    static Intent chooseSource(PhotoListActivity activity, int which) {
        activity.findViewById(R.id.fab_new_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
        // No waiting is needed here, unlike tap: after idle the intent is already queued.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the crop app: writes a square of the image to "output" and answers RESULT_OK. */
    static Intent playCrop(PhotoListActivity activity) throws Exception {
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Both the output and the data Uri are read as file paths, so they must be file Uris.
        String output = ((Uri) crop.getParcelableExtra("output")).getPath();
        Bitmap image = BitmapFactory.decodeFile(crop.getData().getPath());
        // Takes the top-left square, e.g. a 600x400 gallery image gives a 400x400 crop, and a
        // 480x640 camera image gives 480x480.
        int side = Math.min(image.getWidth(), image.getHeight());
        try (FileOutputStream out = new FileOutputStream(output)) {
            Bitmap.createBitmap(image, 0, 0, side, side).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the activity has to read the file it named as output.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
        // The next screen started is expected to be the photo screen, which assertAddedPhoto
        // checks.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static Patient patient(Activity activity) {
        PatientSQLAdapter adapter = new PatientSQLAdapter(activity).open();
        // Every test stores a single patient, so the whole-table query describes that patient.
        Patient patient = new Patient(adapter.queryAll());
        adapter.close();
        return patient;
    }

    static void assertAddedPhoto(PhotoListActivity activity, Intent photoScreen) {
        // The new photo's id travels in the "ppid" extra; -1 marks its absence.
        long photoId = photoScreen.getLongExtra("ppid", -1);
        assertEquals(PhotoActivity.class.getName(), photoScreen.getComponent().getClassName());
        ListView list = photoList(activity);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        // The row shows the "today at" prefix, and the three measures still hold the placeholder
        // for "not determined", because nothing has been measured yet.
        assertTrue(PatientsTest.rowText(row, R.id.item_photo_text_inspection_date).startsWith("Сегодня в "));
        assertEquals("не определено", PatientsTest.rowText(row, R.id.item_photo_text_area));
        assertEquals("не определено", PatientsTest.rowText(row, R.id.item_photo_text_depth));
        assertEquals("не определено", PatientsTest.rowText(row, R.id.item_photo_text_volume));

        PatientPhotoSQLAdapter photos = new PatientPhotoSQLAdapter(activity).open();
        PatientPhoto photo = photos.queryById(photoId);
        photos.close();
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight, without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getImageAsFile().getPath(), size);
        // The stored image is the crop scaled to a square of the screen width, e.g. a 400x400 crop
        // becomes widthPixels on each side.
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screen, size.outWidth);
        assertEquals(screen, size.outHeight);
        // Two icons are expected, named by photo id with the 96 and 128 suffixes.
        assertTrue(new File(FileUtils.ICON_DIR, photoId + "_96.png").exists());
        assertTrue(new File(FileUtils.ICON_DIR, photoId + "_128.png").exists());

        Patient patient = patient(activity);
        assertEquals(Long.valueOf(photoId), patient.getLastPhotoId());
        // The patient's last inspection must fall within the last minute.
        assertTrue(System.currentTimeMillis() - patient.getLastInspection().getTime() < 60000);
    }

    static ImageView icon(PrimaryActivity primary) {
        return (ImageView) PatientsTest.patientList(primary).getChildAt(0).findViewById(R.id.item_patient_image);
    }

    @Test
    public void galleryPhotoIsAddedAndThePatientRowIsRefreshed() throws Exception {
        // pick is the intent the primary screen started for a result; it is kept so the list's
        // result can be handed back at the end.
        PrimaryActivity primary = PatientsTest.addPatient("Иванов", "Иван");
        ShadowActivity.IntentForResult pick = tapFirstPatient(primary);
        // Turning the phone recreates the screen; the restored list keeps its patient.
        PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class, pick.intent).setup().recreate().get();
        idle();
        assertEquals("Иван Иванов", activity.getTitle().toString());
        // A new patient starts with no photos.
        assertEquals(0, photoList(activity).getCount());

        Intent gallery = chooseSource(activity, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 600, 400);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Serves the picked JPEG from the cache folder when the activity opens this content Uri
        // through its ContentResolver.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        // The gallery answers with the picked Uri as the result's data.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertAddedPhoto(activity, playCrop(activity));

        activity.finish();
        // Robolectric does not carry a finished activity's result back to its caller, so the test
        // passes the list's result code and intent to the primary screen by hand.
        shadowOf(primary).receiveResult(pick.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
        View row = PatientsTest.patientList(primary).getChildAt(0);
        assertEquals("Последний осмотр:", PatientsTest.rowText(row, R.id.item_patient_text_inspected));
        assertTrue(PatientsTest.rowText(row, R.id.item_patient_text_date).startsWith("Сегодня в "));
        // The patient icon loads later than the row text, so the test waits for a bitmap; the
        // assert after it fails if the wait timed out.
        waitFor(() -> icon(primary).getDrawable() instanceof BitmapDrawable);
        assertTrue(icon(primary).getDrawable() instanceof BitmapDrawable);
    }

    /** Plays the media scanner that Android asks for a camera's file:// output: answers the file itself. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Reports that the provider started; the other operations are inert.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void cameraPhotoIsAdded() throws Exception {
        PrimaryActivity primary = PatientsTest.addPatient("Петров", "Пётр");
        PhotoListActivity activity = openPhotoList(tapFirstPatient(primary).intent);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity answering ACTION_IMAGE_CAPTURE in the default category, so that
        // the capture intent resolves to a handler.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        // Installs MediaScanner under MediaStore's authority, so calls to that authority reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent take = chooseSource(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // Writes a 480x640 portrait JPEG at the EXTRA_OUTPUT path, as a camera would.
        writeJpeg(new File(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 480, 640);
        // Like the camera, the result carries no data; the activity must use its own output file.
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, null);
        idle();
        assertAddedPhoto(activity, playCrop(activity));
    }

    @Test
    public void removingTheLatestPhotoFallsBackToThePreviousOne() throws Exception {
        PrimaryActivity primary = PatientsTest.addPatient("Сидоров", "Сидор");
        Patient patient = patient(primary);
        PatientPhotoSQLAdapter photos = new PatientPhotoSQLAdapter(primary).open();
        PatientPhoto[] added = new PatientPhoto[2];
        // Creates two photos straight in the database. Each gets its JPEG in PHOTO_DIR and both
        // icons. Their dates are 1,000,000 ms and 2,000,000 ms after the epoch, so photo 1 is the
        // later one.
        for (int i = 0; i < 2; i++) {
            File image = new File(FileUtils.PHOTO_DIR, "photo" + i + ".jpg");
            // PHOTO_DIR may not exist yet, so it is created before the first write.
            FileUtils.PHOTO_DIR.mkdirs();
            writeJpeg(image, 320, 320);
            added[i] = new PatientPhoto();
            added[i].setPatientId(patient.getId());
            added[i].setDate(new Date(1000000L * (i + 1)));
            added[i].setExternalPath("file://" + image.getAbsolutePath());
            added[i].setId(photos.create(added[i]));
            FileUtils.saveIcon(BitmapFactory.decodeFile(image.getPath()), added[i].getId() + "_96");
            FileUtils.saveIcon(BitmapFactory.decodeFile(image.getPath()), added[i].getId() + "_128");
        }
        // Points the patient at the later photo, which is the state the list keeps after adding
        // it.
        patient.setLastPhotoId(added[1].getId());
        patient.setLastInspection(added[1].getDate());
        PatientSQLAdapter patients = new PatientSQLAdapter(primary).open();
        patients.update(patient);

        // The list is opened only now, so it loads both stored rows.
        PhotoListActivity activity = openPhotoList(tapFirstPatient(primary).intent);
        // Deletes row 1 first and then row 0; row i is expected to hold added[i].
        for (int i = 1; i >= 0; i--) {
            // A long click opens the delete confirmation, and the positive button below confirms
            // it.
            photoList(activity).getChildAt(i).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(i, photoList(activity).getCount());
            // The database row, the image and both icons must all be gone.
            assertNull(photos.queryById(added[i].getId()));
            assertFalse(added[i].getImageAsFile().exists());
            assertFalse(added[i].getImageAsFile(PatientPhoto.ICON_96_POSTFIX).exists());
            assertFalse(added[i].getImageAsFile(PatientPhoto.ICON_128_POSTFIX).exists());
            Patient changed = patients.queryById(patient.getId());
            // After the later photo is removed, the patient falls back to the earlier photo's id
            // and date. After the last one is removed, the id is 0 and the date is null.
            if (i == 1) {
                assertEquals(added[0].getId(), changed.getLastPhotoId());
                assertEquals(added[0].getDate(), changed.getLastInspection());
            } else {
                assertEquals(Long.valueOf(0), changed.getLastPhotoId());
                assertNull(changed.getLastInspection());
            }
        }
        // The list answers RESULT_OK with the patient's id in "pid", so the caller can refresh
        // that patient's row.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(patient.getId().longValue(), shadowOf(activity).getResultIntent().getLongExtra("pid", -1));
    }
}
