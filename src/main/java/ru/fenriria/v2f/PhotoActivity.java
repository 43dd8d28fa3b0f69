/*
 * Shows one stored patient photo in an editable view where an outlined area and a scale are
 * adjusted, and turns them into area, depth and volume readouts in three text fields. The view
 * reports edits through onAreaChanged and onScaleChanged, and the depth dialog sets mDepth; each
 * of these paths ends in resetValues, which redraws area and volume. Image recognition runs on a
 * worker thread and computes its mark size and outline at most once under LOCK. It caches them in
 * mScanResult for onScanFinished to apply as scale and outline. Saving writes scale, outline,
 * depth and mesh centre back to the database and returns the photo id to the caller.
 */
package ru.fenriria.v2f;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.patient.photo.list.PatientPhotoListFragment;
import ru.fenriria.v2f.photo.DepthInputDialog;
import ru.fenriria.v2f.photo.ImageRecognitionListener;
import ru.fenriria.v2f.photo.ImageRecognitionView;
import ru.fenriria.v2f.photo.MeshLayer;
import ru.fenriria.v2f.photo.Point;
import ru.fenriria.v2f.recognizer.api.AndroidImage;
import ru.fenriria.v2f.recognizer.api.ImageRecognizer;
import ru.fenriria.v2f.utils.BitmapCropper;
import ru.fenriria.v2f.utils.Geometry;
import ru.fenriria.v2f.utils.NumberFormatter;
import ru.fenriria.v2f.view.Button;

public class PhotoActivity extends ActionBarActivity implements ImageRecognitionListener{
    private static final String TAG = "V2F:PhotoActivity";
    /**
     * Monitor for findScanResult, so the start-up scan and a scan started by the button never run
     * the recognizer together; the second caller waits and then reuses mScanResult.
     */
    private static final String LOCK = "lock";

    private PatientPhoto mPatientPhoto;
    private Patient mPatient;
    private ImageRecognitionView mImageEditView;
    private TextView mTextArea;
    private TextView mTextDepth;
    private TextView mTextVolume;
    /**
     * Depth defaults to 1 and is replaced by the stored depth when that value is positive.
     */
    private Double mDepth = 1.d;
    private Double mScale = 1.d;
    /**
     * Null when the outline crosses itself, which turns both the area and the volume into the
     * cannot-calculate text.
     */
    private Double mArea = 1.d;
    private float mDensity;
    private RelativeLayout mProgressLayout;
    /**
     * Set while a scan started by the button is pending, so repeated presses start no second
     * thread.
     */
    private boolean mRecognitionLaunched = false;
    /**
     * Mark size paired with the outline in view units. It is written once under LOCK by a worker
     * thread and read on the UI thread afterwards.
     */
    private Pair<Double, List<Point>> mScanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        mDensity = getResources().getDisplayMetrics().density;

        // initViews must run first, because setupPatientPhoto hands the photo to the view it
        // creates and createProgressLayout copies that view's layout params.
        initViews();
        // Without the extra the id is -1.
        long ppid = getIntent().getExtras().getLong(PatientPhotoListFragment.BUNDLE_PATIENT_PHOTO_ID, -1);
        setupPatientPhoto(ppid);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(mPatient.getDisplayName());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getSupportActionBar().setElevation(4.f);
        }

        mProgressLayout = createProgressLayout();

        // Recognition starts in the background as soon as the screen opens. Its result is applied
        // automatically only when the stored photo has no outline points, so a saved outline is
        // never overwritten, and while the outline and scale shown now are unchanged, so edits
        // made during recognition are kept.
        final String shownPoints = Point.pointsToString(mImageEditView.getPoints());
        // Both values are captured on the UI thread before the worker starts, and outlines are
        // compared in their string form.
        final Double shownScale = mScale;
        new Thread(new Runnable() {
            @Override
            public void run() { findScanResult();
            if(mPatientPhoto
                    .getPoints() == null || mPatientPhoto.getPoints().isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shownPoints.equals(Point.pointsToString(mImageEditView.getPoints())) && shownScale.equals(mScale))
                            onScanFinished(mScanResult);
                    }
                });
            } }
        }).start();
    }

    private void initViews(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mTextVolume = (TextView)findViewById(R.id.photo_text_volume);
        mTextArea = (TextView)findViewById(R.id.photo_text_area);
        mTextDepth = (TextView)findViewById(R.id.photo_text_depth);

        Button depthButton = (Button)findViewById(R.id.button_depth_input);
        Button recognizeButton = (Button)findViewById(R.id.button_recognize);
        Switch meshSwitch = (Switch)findViewById(R.id.switcher_show_grid);

        depthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDepthDialog();
            }
        });

        recognizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });

        // The edit layer starts visible, matching the switch's initial checked state.
        meshSwitch.setChecked(true);
        meshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mImageEditView.setEditLayerVisible(isChecked);
            }
        });

        mImageEditView = new ImageRecognitionView(this);
        RelativeLayout imageHolder = (RelativeLayout)findViewById(R.id.image_holder);
        // The image view fills the width and is as tall as the screen is wide, so it is square
        // whenever it spans the full screen width.
        imageHolder.addView(mImageEditView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDisplayMetrics().widthPixels));
    }

    private void showDepthDialog(){
        DepthInputDialog dialog = new DepthInputDialog(this, mDepth){
            @Override
            public void onDepthChanged(Double oldValue, Double newValue) {
                // A new depth changes only the depth text and the volume; the area stays the same.
                mDepth = newValue;
                setupDepth();
                resetValues();
            }
        } ;

        dialog.show();
    }

    private void setupPatientPhoto(long ppid){
        PatientPhotoSQLAdapter sqlAdapter = new PatientPhotoSQLAdapter(this);
        sqlAdapter.open();
        // The photo is loaded first because its patient id selects the patient row. Each adapter
        // is closed straight after its single query.
        mPatientPhoto = sqlAdapter.queryById(ppid);
        sqlAdapter.close();
        Log.i(TAG, "Patient photo " + mPatientPhoto.getId() + " received");

        PatientSQLAdapter sqlPatientAdapter = new PatientSQLAdapter(this);
        sqlPatientAdapter.open();
        mPatient = sqlPatientAdapter.queryById(mPatientPhoto.getPatientId());
        sqlPatientAdapter.close();
        Log.i(TAG, "Patient " + mPatient.getId() + " received");

        Double photoDepth = mPatientPhoto.getDepth();
        // A missing, zero or negative stored depth falls back to 1.0; a stored -2.0, for example,
        // shows as 1.0.
        mDepth = (photoDepth == null || photoDepth <= 0.0d) ? 1.0d : mPatientPhoto.getDepth();
        Log.i(TAG, "Currently specified depth of damaged area for patient: " + mDepth);
        setupDepth();

        // The listener is registered before setPhoto, so any area or scale change the view reports
        // while taking the photo reaches this activity.
        mImageEditView.setImageRecognitionListener(this);
        mImageEditView.setPhoto(mPatientPhoto);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if(item.getItemId() == android.R.id.home)
            finish();
        else if(item.getItemId() == R.id.action_save_patient_photo){
            // Saves the current scale, outline, depth and mesh centre over the loaded record, then
            // hands the photo id back before closing.
            mPatientPhoto.setScale(mScale);
            mPatientPhoto.setPoints(mImageEditView.getPoints());
            mPatientPhoto.setDepth(mDepth);
            mPatientPhoto.setMeshCenter(mImageEditView.getMeshCenterPoint());
            Log.i(TAG, "Saving patient with parameters: scale=" + mScale + ", depth=" + mDepth + ", " +
                    mImageEditView.getMeshCenterPoint());
            PatientPhotoSQLAdapter sqlAdapter = new PatientPhotoSQLAdapter(this);
            sqlAdapter.open();
            sqlAdapter.update(mPatientPhoto);
            sqlAdapter.close();

            setResult();
            finish();
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onAreaChanged(List<Point> points) {
        // at scale 1 one unit is 1/32 of a density-independent pixel: a mesh cell is 1 cm
        double cs = 1.d / MeshLayer.CELL_SIZE;

        // A self-intersecting outline gets no area, so mArea is set to null instead.
        if(!Geometry.isSelfIntersected(points)) {
            // The polygon area is multiplied by the square of a length factor, so doubling mScale
            // or the display density cuts the area to a quarter.
            mArea = Geometry.polygonArea(points) * Math.pow(cs / mScale / mDensity, 2);
        }
        else
            mArea = null;

        resetValues();
    }

    @Override
    public void onScaleChanged(float mScale) {
        // The parameter hides the field, hence the explicit this.
        this.mScale = (double)mScale;
        resetValues();
    }

    private void setupArea(){
        if(mArea != null)
            mTextArea.setText(NumberFormatter.formatArea(this, mArea));
        else
            mTextArea.setText(R.string.recognition_text_cannot_calculate);

        mTextArea.invalidate();
    }

    private void setupVolume(Double volume){
        if(volume != null)
            mTextVolume.setText(NumberFormatter.formatVolume(this, volume));
        else
            mTextVolume.setText(R.string.recognition_text_cannot_calculate);

        mTextVolume.invalidate();
    }

    private void setupDepth(){
        mTextDepth.setText(NumberFormatter.formatDepth(this, mDepth));
        mTextDepth.invalidate();
    }

    private void resetValues(){

        setupArea();
        // Volume is area times depth divided by 10; an area of 12.5 and a depth of 2.0, for
        // example, give 2.5.
        if(mArea != null && mDepth != null)
            setupVolume(mArea * mDepth / 10.d);
        else
            setupVolume(null);
    }

    private void setResult(){
        Intent data = new Intent();
        data.putExtra(PatientPhotoListFragment.BUNDLE_PATIENT_PHOTO_ID, mPatientPhoto.getId());
        // When the activity is hosted inside a parent activity, the result goes to the parent
        // instead.
        if(getParent() == null)
            setResult(RESULT_OK, data);
        else
            getParent().setResult(RESULT_OK, data);
    }

    private void startScan(){
        // Ignored while a scan started by the button is still running.
        if(!mRecognitionLaunched) {
            mRecognitionLaunched = true;

            // A cached result, possibly left by the start-up scan, is applied at once without
            // starting a thread.
            if(mScanResult != null){
                onScanFinished(mScanResult);
                mRecognitionLaunched = false;
            }else{
                setScanProgressVisible(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        findScanResult();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the screen is closing, the result is not applied, but the
                                // flag and the overlay are still reset.
                                if(!PhotoActivity.this.isFinishing())
                                    onScanFinished(mScanResult);
                                mRecognitionLaunched = false;
                                setScanProgressVisible(false);
                            }
                        });
                    }
                }).start();
            }


        }
    }

    private void findScanResult(){
        synchronized (LOCK){
            // Recognition runs at most once per activity; once mScanResult is set, later calls
            // return immediately.
            if(mScanResult == null){

                Bitmap bitmap = ((BitmapDrawable)mImageEditView.getDrawable()).getBitmap();
                // Recognition works on a copy scaled to half the width, so its coordinates and
                // mark size are doubled back later.
                bitmap = BitmapCropper.scaleBitmap(bitmap, (bitmap.getWidth()/2));
                ImageRecognizer recognizer = new ImageRecognizer(new AndroidImage(bitmap));


                //getting result
                double markSize = recognizer.getMarkSize();
                List<ru.fenriria.v2f.recognizer.shapes.Point> points = recognizer.getAffectedArea();


                // processing them
                if(points == null)
                    points = Collections.emptyList();
                List<Point> displayed = new ArrayList<>(points.size());
                for(ru.fenriria.v2f.recognizer.shapes.Point p : points){
                    // Each point swaps x and y, doubles them back to full-bitmap pixels and
                    // divides by density; at density 2, for example, xf = 100 and yf = 50 give
                    // Point(50, 100).
                    Point displayedPoint = new Point(p.yf * 2.f / mDensity, p.xf * 2.f / mDensity);
                    displayed.add(displayedPoint);
                }

                mScanResult = new Pair<>(markSize, displayed);
            }
        }
    }

    private void onScanFinished(Pair<Double, List<Point>> scanResult){
        double markSize = scanResult.first;
        List<Point> meshNodes = scanResult.second;

        // A mark counts as found only when its size is positive, and an outline only when it has
        // at least three points.
        boolean isMarkRecognized = markSize > 0;
        boolean isAreaRecognized = meshNodes != null && meshNodes.size() > 2;

        if(isMarkRecognized){
            // markSize was measured on the half-size bitmap
            int pxMarkSize = (int)Math.round(markSize * 2.d);

            // For example, a half-size mark of 40.3 px rounds to 81 px; at density 3 that becomes
            // 27, which is then divided by the cell size.
            float scale = pxMarkSize / getResources().getDisplayMetrics().density / MeshLayer.CELL_SIZE;
            mImageEditView.setScale(scale);
            // onScaleChanged is called directly so that mScale and the readouts update along with
            // the view.
            onScaleChanged(scale);
        }

        if(isAreaRecognized)
            mImageEditView.setPoints(meshNodes);

        // One toast names what is missing; when both mark and outline are found, no toast is
        // shown.
        if(!isMarkRecognized && !isAreaRecognized){
            Toast.makeText(this, R.string.recognition_toast_nothing_found, Toast.LENGTH_SHORT).show();
        }else if(!isAreaRecognized){
            Toast.makeText(this, R.string.recognition_toast_area_not_found, Toast.LENGTH_SHORT).show();
        }else if(!isMarkRecognized) {
            Toast.makeText(this, R.string.recognition_toast_mark_not_found, Toast.LENGTH_SHORT).show();
        }

        mImageEditView.invalidate();
    }

    private void setScanProgressVisible(boolean visible){
        RelativeLayout root = (RelativeLayout)findViewById(R.id.image_holder);
        if(visible){
            // The parent checks keep the overlay from being added twice or removed when it is
            // absent; adding a view that already has a parent would throw.
            if(mProgressLayout.getParent() == null)
                root.addView(mProgressLayout);
        }else{
            if(mProgressLayout.getParent() != null)
                root.removeView(mProgressLayout);
        }
    }

    private RelativeLayout createProgressLayout(){
        // The overlay takes the image view's layout params, so it covers the same area, with a
        // spinner centred on it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mImageEditView.getLayoutParams();
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(params);
        layout.setBackgroundDrawable(getResources().getDrawable(R.color.color_progress_background));
        ProgressBar bar = new ProgressBar(this);
        RelativeLayout.LayoutParams barParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(bar, barParams);

        return layout;
    }



}
