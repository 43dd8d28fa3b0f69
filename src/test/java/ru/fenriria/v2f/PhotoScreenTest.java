/*
 * Robolectric tests of the photo screen, which recognizes a defect and a scale mark on a stored
 * photo. They check the outline it draws, the area and volume figures, the depth dialog's checks,
 * the grid switch and saving. skinPhoto draws a synthetic photo. storePhoto writes it to disk and
 * stores a patient and a photo row through ArchiveTest's helpers. openPhoto starts PhotoActivity
 * and waits until recognition is over, shown by a toast or by an outline other than the default
 * eight points. One test uses a photo without mark or defect, and another sets a self-crossing
 * outline by hand.
 */
package ru.fenriria.v2f;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.photo.ImageRecognitionView;
import ru.fenriria.v2f.photo.Point;
import ru.fenriria.v2f.recognizer.api.AndroidImage;
import ru.fenriria.v2f.recognizer.api.ImageRecognizer;
import ru.fenriria.v2f.utils.BitmapCropper;
import ru.fenriria.v2f.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A 720 px wide screen at density 2, so that the mark is large enough to be seen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoScreenTest {

    /**
     * Matches the screen width of 360 dp at density 2, so one photo pixel is half a dp on screen.
     */
    static final int SIDE = 720;

    /** Skin, a darker defect inside it and the mark: a dark square with a white one, a third of its side, at its centre. */
    static Bitmap skinPhoto(boolean markAndDefect) {
        Bitmap bitmap = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without the mark, the photo is one flat colour with nothing drawn on it.
        canvas.drawColor(markAndDefect ? Color.rgb(224, 172, 140) : Color.rgb(90, 110, 160));
        if (markAndDefect) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(200, 110, 100));
            // The defect circle is centred at (400, 440) px with a radius of 120 px; halved to dp,
            // this is what the outline is checked against.
            canvas.drawCircle(400, 440, 120, paint);
            paint.setColor(Color.WHITE);
            // White frame 20 to 300 by 20 to 290, dark square 60 to 240 (180 px), white centre 120
            // to 180 (60 px).
            canvas.drawRect(20, 20, 300, 290, paint);
            paint.setColor(Color.rgb(20, 20, 20));
            canvas.drawRect(60, 60, 240, 240, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(120, 120, 180, 180, paint);
        }
        return bitmap;
    }

    /** Stores a patient and a photo row for the bitmap, as the photo list does. */
    static PatientPhoto storePhoto(Bitmap bitmap) throws Exception {
        File file = FileUtils.generatePhotoFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the JPEG's loss low.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return ArchiveTest.storePhoto(ArchiveTest.storePatient("Анна", "Смирнова"), file, false);
    }

    static PhotoActivity openPhoto(PatientPhoto photo) throws InterruptedException {
        // Uses the same "ppid" extra that the photo list puts in its intent.
        return openPhoto(new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("ppid", photo.getId()));
    }

    static PhotoActivity openPhoto(Intent intent) throws InterruptedException {
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // A toast reports that nothing was found; otherwise a point count other than 8 shows the
        // default octagon was replaced.
        PhotoListTest.waitFor(() -> ShadowToast.getLatestToast() != null || view(activity).getPoints().size() != 8);
        return activity;
    }

    static ImageRecognitionView view(PhotoActivity activity) {
        // The recognition view is the first child of the image_holder container.
        return (ImageRecognitionView) ((ViewGroup) activity.findViewById(R.id.image_holder)).getChildAt(0);
    }

    static String text(PhotoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int cornerPixel(ImageRecognitionView view) {
        // Draws the view into a bitmap and reads the pixel 5 px in from the bottom-left corner,
        // away from the defect.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel(5, view.getHeight() - 5);
    }

    /** Types into the open depth dialog and presses OK; returns the field's error, or null. */
    static CharSequence enterDepth(PhotoActivity activity, String depth) {
        activity.findViewById(R.id.button_depth_input).performClick();
        PhotoListTest.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView field = (TextView) dialog.findViewById(R.id.text_input_depth);
        field.setText(depth);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotoListTest.idle();
        // A dialog still showing means OK was refused, so the field's error is read; a closed
        // dialog means the value was accepted, and null is returned.
        CharSequence error = dialog.isShowing() ? field.getError() : null;
        // Dismissing it makes sure the next call's getLatestAlertDialog returns a fresh dialog.
        dialog.dismiss();
        PhotoListTest.idle();
        return error;
    }

    @Test
    public void recognitionDepthSwitchAndSave() throws Exception {
        PatientPhoto photo = storePhoto(skinPhoto(true));
        // The list is opened by the patient id in "b_pid", as the primary screen would open it.
        PhotoListActivity list = PhotoListTest.openPhotoList(new Intent().putExtra("b_pid", photo.getPatientId()));
        Intent tapped = PhotoListTest.tap(PhotoListTest.photoList(list).getChildAt(0), list).intent;
        PhotoActivity activity = openPhoto(tapped);
        assertEquals("Анна Смирнова", activity.getSupportActionBar().getTitle().toString());
        // No toast means both the mark and the defect were found.
        assertEquals(null, ShadowToast.getLatestToast());
        List<Point> outline = view(activity).getPoints();
        assertTrue(outline.size() >= 3);
        for (Point point : outline) {
            // the defect: a circle of 60 dp around (200, 220) dp
            double distance = Math.hypot(point.getXf() - 200, point.getYf() - 220);
            // Each point must lie within 10 dp of the circle's 60 dp radius.
            assertTrue(point.getXf() + "," + point.getYf(), distance > 50 && distance < 70);
        }
        String area = text(activity, R.id.photo_text_area);
        assertTrue(area, area.matches("\\d+\\.\\d\\d см2"));
        assertTrue(text(activity, R.id.photo_text_volume).matches("\\d+\\.\\d\\d см3"));
        // Before any input, the depth shows 1.00 mm.
        assertEquals("1.00 мм", text(activity, R.id.photo_text_depth));

        // Three inputs are refused: empty, not a number, and not above zero; the shown depth stays
        // unchanged after them.
        assertEquals("Поле не заполнено", enterDepth(activity, "").toString());
        assertEquals("Неверное число", enterDepth(activity, "abc").toString());
        assertEquals("Число должно быть больше нуля", enterDepth(activity, "-2").toString());
        assertEquals("1.00 мм", text(activity, R.id.photo_text_depth));
        assertEquals(null, enterDepth(activity, "5"));
        assertEquals("5.00 мм", text(activity, R.id.photo_text_depth));
        double areaValue = Double.parseDouble(area.split(" ")[0]);
        double volume = Double.parseDouble(text(activity, R.id.photo_text_volume).split(" ")[0]);
        // Volume is area times depth in mm divided by 10, e.g. 11.31 cm2 at 5 mm gives 5.66 cm3.
        assertEquals(areaValue * 5 / 10, volume, 0.01);

        ImageRecognitionView view = view(activity);
        int shaded = cornerPixel(view);
        ((Switch) activity.findViewById(R.id.switcher_show_grid)).setChecked(false);
        int plain = cornerPixel(view);
        // With the grid off, the corner's red channel rises by more than 50, and switching the
        // grid back on restores the same pixel.
        assertTrue(Color.red(plain) > Color.red(shaded) + 50);
        ((Switch) activity.findViewById(R.id.switcher_show_grid)).setChecked(true);
        assertEquals(shaded, cornerPixel(view));

        // Saving finishes the screen with RESULT_OK and the photo id in "ppid".
        shadowOf(activity).clickMenuItem(R.id.action_save_patient_photo);
        assertTrue(activity.isFinishing());
        assertEquals(PhotoActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(photo.getId().longValue(), shadowOf(activity).getResultIntent().getLongExtra("ppid", -1));
        PatientPhotoSQLAdapter photos = new PatientPhotoSQLAdapter(activity).open();
        PatientPhoto saved = photos.queryById(photo.getId());
        // The saved row holds depth 5, as many points as the outline, and a mesh centre.
        assertEquals(5.0, saved.getDepth(), 0);
        assertEquals(outline.size(), saved.getPoints().size());
        assertNotNull(saved.getMeshCenter());
        // The recognizer is run directly on a 360 px copy of the photo to get the mark size it
        // measures.
        Bitmap half = BitmapCropper.scaleBitmap(skinPhoto(true), SIDE / 2);
        double markSize = new ImageRecognizer(new AndroidImage(half)).getMarkSize();
        // half the small square's side, 30 px on the half-size photo
        assertEquals(15, markSize, 1.5);
        // Scale is the mark size rounded to the nearest half and divided by 32, e.g. 15 gives 30 /
        // 2 / 32 = 0.469.
        assertEquals(Math.round(markSize * 2) / 2.0 / 32, saved.getScale(), 0.2);
        assertNotEquals(1.0, saved.getScale(), 0.01);

        // The photo screen's result is handed back to the list by hand, after which the row must
        // show the same area, depth and volume.
        shadowOf(list).receiveResult(tapped, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        PhotoListTest.idle();
        View row = PhotoListTest.photoList(list).getChildAt(0);
        assertEquals(area, PatientsTest.rowText(row, R.id.item_photo_text_area));
        assertEquals("5.00 мм", PatientsTest.rowText(row, R.id.item_photo_text_depth));
        assertEquals(text(activity, R.id.photo_text_volume), PatientsTest.rowText(row, R.id.item_photo_text_volume));
    }

    @Test
    public void nothingFoundKeepsTheDefaultOctagon() throws Exception {
        PhotoActivity activity = openPhoto(storePhoto(skinPhoto(false)));
        assertEquals("Не найдены ни метка, ни дефект", ShadowToast.getTextOfLatestToast());
        List<Point> outline = view(activity).getPoints();
        assertEquals(8, outline.size());
        // the octagon of radius 120 dp around the middle of the 360 dp square
        assertEquals(300, outline.get(0).getX());
        assertEquals(180, outline.get(0).getY());
    }

    @Test
    public void aCrossedOutlineHasNoArea() throws Exception {
        PhotoActivity activity = openPhoto(storePhoto(skinPhoto(false)));
        // These corners, in this order, make edges that cross, so neither area nor volume can be
        // computed.
        view(activity).setPoints(Arrays.asList(new Point(10, 10), new Point(100, 100), new Point(100, 10), new Point(10, 100)));
        assertEquals("невозможно вычислить", text(activity, R.id.photo_text_area));
        assertEquals("невозможно вычислить", text(activity, R.id.photo_text_volume));
        // The same corners in order around the square give an area again.
        view(activity).setPoints(Arrays.asList(new Point(10, 10), new Point(100, 10), new Point(100, 100), new Point(10, 100)));
        assertFalse(text(activity, R.id.photo_text_area).startsWith("нев"));
    }
}
