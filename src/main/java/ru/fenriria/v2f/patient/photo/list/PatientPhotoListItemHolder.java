/*
 * Binds one PatientPhoto to a list row: it shows the inspection date, area, depth and volume, and
 * loads a thumbnail through the shared ImageLoader. setPatientPhoto fills the row.
 * onPatientPhotoChanged refreshes it only when the incoming photo carries the same id. A tap waits
 * RIPPLE_ANIMATION_DURATION on a background thread and then calls ActionListener.onClick; a static
 * flag makes every holder ignore further taps until that call returns. A long press calls
 * onLongClick at once.
 */
package ru.fenriria.v2f.patient.photo.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.photo.MeshLayer;
import ru.fenriria.v2f.utils.DateFormatter;
import ru.fenriria.v2f.utils.Geometry;
import ru.fenriria.v2f.utils.NumberFormatter;

public class PatientPhotoListItemHolder implements PatientPhotoChangeListener {
    private static final String TAG = PatientPhotoListItemHolder.class.getSimpleName();
    private static final long RIPPLE_ANIMATION_DURATION = 250;
    private TextView mTextDate;
    private TextView mTextArea;
    private TextView mTextVolume;
    private TextView mTextDepth;
    private ImageView mImage;

    /**
     * Static, so one pending tap in any row blocks taps in every row until invokeAfterAnimation
     * clears it. It is volatile because the worker thread resets it.
     */
    private volatile static boolean mAlreadySelected = false;

    private PatientPhoto mPatientPhoto;
    private ActionListener mActionListener;

    private Context mContext;

    public PatientPhotoListItemHolder(View patientPhotoItem) {
        mTextDate = (TextView) patientPhotoItem.findViewById(R.id.item_photo_text_inspection_date);
        mTextArea = (TextView) patientPhotoItem.findViewById(R.id.item_photo_text_area);
        mTextVolume = (TextView) patientPhotoItem.findViewById(R.id.item_photo_text_volume);
        mTextDepth = (TextView) patientPhotoItem.findViewById(R.id.item_photo_text_depth);
        mImage = (ImageView) patientPhotoItem.findViewById(R.id.item_patient_image);
        mContext = patientPhotoItem.getContext();

        patientPhotoItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onTap();
            }
        });

        patientPhotoItem.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onLongClick(mPatientPhoto);
                }
                // Consumed, so lifting the finger does not also count as a tap.
                return true;
            }
        });
    }

    private void onTap() {
        if(!mAlreadySelected) {
            mAlreadySelected = true;
            // The tapped photo is kept, since the row may be bound to another one before the delay
            // ends.
            final PatientPhoto photo = mPatientPhoto;
            // invokeAfterAnimation runs on this worker thread, not the UI thread, so
            // ActionListener.onClick is called off the UI thread.
            new Thread() {
                public void run() {
                    try {
                        // If the sleep is interrupted, the trace is printed and the listener is
                        // still called, only earlier.
                        Thread.sleep(RIPPLE_ANIMATION_DURATION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    invokeAfterAnimation(photo);
                }
            }.start();
        }
    }

    private void invokeAfterAnimation(PatientPhoto photo) {
        if (mActionListener != null) {
            mActionListener.onClick(this, photo);
        }
        // Cleared only after the listener returns, so a second tap during the delay or during
        // onClick is dropped.
        mAlreadySelected = false;
    }

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    public void setPatientPhoto(PatientPhoto patientPhoto) {
        mPatientPhoto = patientPhoto;
        setPatientPhotoValues(patientPhoto);
        // The placeholder is set before the thumbnail load starts. Until that load finishes, the
        // row shows the placeholder rather than the image of the photo it was bound to before.
        mImage.setImageResource(R.drawable.ic_empty_image);
        setLastPatientPhoto(patientPhoto);
    }

    /**
     * Points and scale are read from mPatientPhoto, and depth and date from the parameter. Both
     * callers assign mPatientPhoto first, so these are the same photo.
     */
    private void setPatientPhotoValues(PatientPhoto patientPhoto) {
        Double area = null;
        // A self-intersecting outline gets no area. Area stays null, which also blanks depth and
        // volume below.
        if(!Geometry.isSelfIntersected(mPatientPhoto.getPoints())) {
            double scale = mPatientPhoto.getScale();
            // Each scaled cell measures 1/32 / scale units per point-unit; with scale 1 an
            // area of 1024 squared units becomes 1024 * 0.03125^2 = 1.0.
            area = Geometry.polygonArea(mPatientPhoto.getPoints()) * Math.pow(1d / MeshLayer.CELL_SIZE / scale, 2);
            mTextArea.setText(NumberFormatter.formatArea(mContext, area));
        } else {
            mTextArea.setText(R.string.patient_item_not_determined);
        }

        Double depth = patientPhoto.getDepth();

        // Depth is shown only when an area exists, so a row never shows depth without area.
        if(depth != null && area != null){
            mTextDepth.setText(NumberFormatter.formatDepth(mContext, depth));
        } else {
            mTextDepth.setText(R.string.patient_item_not_determined);
        }

        if(area != null && depth != null) {
            // Volume is area times depth over ten. For example, area 2.0 and depth 5.0 give 1.0.
            Double volume = area * patientPhoto.getDepth() / 10d;
            mTextVolume.setText(NumberFormatter.formatVolume(mContext, volume));
        } else {
            mTextVolume.setText(R.string.patient_item_not_determined);
        }
        mTextDate.setText(DateFormatter.getInstance(mTextVolume.getContext()).toPatientPhotoListItemDate(patientPhoto.getDate()));
    }

    private void setLastPatientPhoto(PatientPhoto patientPhoto) {
        // Loads the smaller variant selected by ICON_128_POSTFIX, not the full image.
        String path = patientPhoto.getImageAsLink(PatientPhoto.ICON_128_POSTFIX);

        // Lazy one-time setup of the ImageLoader singleton, which ImageSetter also initialises in
        // the same way. Whichever runs first does it.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mImage.getContext()));

        ImageLoader.getInstance().displayImage(path, mImage);
    }

    @Override
    public void onPatientPhotoChanged(PatientPhoto patientPhoto) {
        // The id check keeps a holder that was rebound to another photo from taking an update
        // meant for its old photo.
        if (mPatientPhoto != null && mPatientPhoto.getId().equals(patientPhoto.getId())) {
            mPatientPhoto = patientPhoto;
            setPatientPhotoValues(patientPhoto);
            setLastPatientPhoto(patientPhoto);
        }
    }

    public PatientPhoto getPatientPhoto() {
        return mPatientPhoto;
    }

    public static interface ActionListener {
        /**
         * Receives the holder typed as PatientPhotoChangeListener, so the receiver can later pass
         * a changed photo back through onPatientPhotoChanged.
         */
        void onClick(PatientPhotoChangeListener holder, PatientPhoto patientPhoto);
        void onLongClick(PatientPhoto patientPhoto);
    }


}
