/*
 * Tests the patient list through its UI. It covers adding with the name dialog and its required
 * fields, editing and deleting through the long-tap menu, and row recycling while an icon loads.
 * The helpers start from the main screen, lay lists out by hand so that rows exist, and run the
 * main looper after each step so posted dialogs and list updates appear. list and rowText are also
 * used by the archive tests.
 */
package ru.fenriria.v2f;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    /** From the main screen's "new patient": the list opens with the add dialog; fills and presses OK. */
    static PrimaryActivity addPatient(String lastName, String firstName) {
        PrimaryActivity activity = NavigationTest.startApp();
        activity.findViewById(R.id.button_add_patient).performClick();
        // Idles so the patient list fragment is committed and its add dialog is showing.
        NavigationTest.shown(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.text_last_name)).setText(lastName);
        ((TextView) dialog.findViewById(R.id.text_first_name)).setText(firstName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the save and the list refresh run before the caller inspects the list.
        idle(activity);
        return activity;
    }

    static void idle(PrimaryActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
    }

    /** A list of the screen, laid out so that its rows are there. */
    static ListView list(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // measure with 0 specs means unspecified size; the fixed 720 by 1600 layout then creates
        // child rows for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1600);
        return list;
    }

    static ListView patientList(PrimaryActivity activity) {
        return list(activity, R.id.list_patients);
    }

    /** Holds a finger on the row past the long-press time, lifts it, and waits out a tap's delay. */
    static void longPress(View row) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // The finger goes down at 10,10 inside the row and is lifted at the same spot, so the
        // gesture stays a press and never becomes a move.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances past the tap timeout plus the long-press timeout, with a 100 ms margin, so the
        // long click fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        PhotoListTest.idle();
        // Real time passes between two idles, so work that the release scheduled for later also
        // runs.
        Thread.sleep(500);
        PhotoListTest.idle();
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addRequiresBothNamesAndShowsTheNewPatient() {
        PrimaryActivity activity = NavigationTest.startApp();
        activity.findViewById(R.id.button_add_patient).performClick();
        NavigationTest.shown(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView firstName = (TextView) dialog.findViewById(R.id.text_first_name);
        ((TextView) dialog.findViewById(R.id.text_last_name)).setText("Иванов");
        // Only the last name is set, so OK must leave the dialog open and mark the first name as
        // missing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Поле не заполнено", firstName.getError().toString());
        // The rejected attempt saved nothing.
        assertEquals(0, patientList(activity).getCount());

        firstName.setText("Иван");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(activity);
        assertFalse(dialog.isShowing());
        ListView list = patientList(activity);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        // The row shows the first name, then the last, and this new patient reads "Не
        // осматривался".
        assertEquals("Иван Иванов", rowText(row, R.id.item_patient_text_name));
        assertEquals("Не осматривался", rowText(row, R.id.item_patient_text_inspected));
    }

    @Test
    public void longTapEditChangesTheName() throws Exception {
        PrimaryActivity activity = addPatient("Петров", "Пётр");
        longPress(patientList(activity).getChildAt(0));
        // the long tap is no tap: the patient's photos don't open under the dialog
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Item 0 of the long-tap menu is edit, and its dialog opens filled with the stored names.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView firstName = (TextView) dialog.findViewById(R.id.text_first_name);
        assertEquals("Пётр", firstName.getText().toString());
        firstName.setText("Павел");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(activity);
        ListView list = patientList(activity);
        // Still one row: the edit updated the patient instead of adding a second one.
        assertEquals(1, list.getCount());
        assertEquals("Павел Петров", rowText(list.getChildAt(0), R.id.item_patient_text_name));
    }

    @Test
    public void longTapDeleteRemovesThePatientItsPhotosAndTheirFiles() throws Exception {
        PrimaryActivity activity = addPatient("Сидоров", "Сидор");
        PatientSQLAdapter patients = new PatientSQLAdapter(activity).open();
        // The only patient's id, taken from column 0 of queryAll's result.
        long patientId = patients.queryAll().getLong(0);
        PatientPhotoSQLAdapter photos = new PatientPhotoSQLAdapter(activity).open();
        File image = FileUtils.generatePhotoFile();
        assertTrue(image.createNewFile());
        PatientPhoto photo = ArchiveTest.storePhoto(patients.queryById(patientId), image, false);
        // The photo file plus the two icon files derived from the photo for the 96 and 128
        // postfixes; all three must exist before the delete.
        File[] files = {image, photo.getImageAsFile(PatientPhoto.ICON_96_POSTFIX), photo.getImageAsFile(PatientPhoto.ICON_128_POSTFIX)};
        FileUtils.ICON_DIR.mkdirs();
        for (File file : files) {
            file.createNewFile();
        }

        patientList(activity).getChildAt(0).performLongClick();
        // Item 1 is delete, which asks for confirmation before acting.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(activity);

        // The patient row, the photo row and every one of the files must be gone.
        assertEquals(0, patientList(activity).getCount());
        assertNull(patients.queryById(patientId));
        assertNull(photos.queryById(photo.getId()));
        for (File file : files) {
            assertFalse(file.getName(), file.exists());
        }
    }

    @Test
    public void aRowReusedForAPatientWithoutPhotoKeepsTheEmptyImage() throws Exception {
        Patient withPhoto = ArchiveTest.storePatient("Анна", "Смирнова");
        ArchiveTest.storePatient("Борис", "Смирнов");
        File image = FileUtils.generatePhotoFile();
        PhotoListTest.writeJpeg(image, 200, 200);
        PatientPhoto photo = ArchiveTest.storePhoto(withPhoto, image, false);
        // The icon is saved under the photo id with a _128 suffix. The patient's last photo is
        // then pointed at this photo, so the list tries to load the icon.
        FileUtils.saveIcon(BitmapFactory.decodeFile(image.getPath()), photo.getId() + "_128");
        withPhoto.setLastPhotoId(photo.getId());
        new PatientSQLAdapter(RuntimeEnvironment.getApplication()).open().update(withPhoto);
        if (ImageLoader.getInstance().isInited()) {
            // Clearing the memory cache makes Anna's icon load again instead of appearing at once.
            ImageLoader.getInstance().clearMemoryCache();
        }

        PrimaryActivity activity = NavigationTest.startApp();
        activity.findViewById(R.id.button_patients).performClick();
        NavigationTest.shown(activity);
        ListView list = patientList(activity);
        // Anna's icon is still loading when her row is reused for the patient without one
        int anna = rowText(list.getChildAt(0), R.id.item_patient_text_name).startsWith("Анна") ? 0 : 1;
        // Anna's row is found by name, not assumed to be first. Her freshly bound row is then
        // passed as convertView for the other patient, the way a scrolling list recycles it.
        View row = list.getAdapter().getView(1 - anna, list.getAdapter().getView(anna, null, list), list);
        ImageView icon = (ImageView) row.findViewById(R.id.item_patient_image);
        Drawable empty = icon.getDrawable();
        // Gives Anna's pending load time to finish; that load must not replace the empty image on
        // the row, which now belongs to Борис.
        Thread.sleep(1000);
        idle(activity);
        assertEquals("Борис Смирнов", rowText(row, R.id.item_patient_text_name));
        assertSame(empty, icon.getDrawable());
    }
}
