/*
 * Binds one patient row of a list: it fills the name, the last-inspection text and date, and the
 * ICON_128_POSTFIX icon of the patient's last photo, which it loads through the shared
 * ImageLoader, then attaches tap and long-tap handlers that capture that patient. A tap waits
 * RIPPLE_ANIMATION_DURATION on a background thread and then calls PatientPicker.pickPatient on the
 * UI thread. A long tap opens a dialog whose first item calls changePatient and whose other items
 * call deletePatient. The holder passes itself as the PatientChangeListener, so the update
 * callbacks rebind the row through setPatient.
 */
package ru.fenriria.v2f.patient.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.utils.DateFormatter;

/**
 * Implements holder pattern for list item.
 *
 */
public class PatientListItemHolder implements PatientChangeListener {
    private static final String TAG = "PatientListItemHolder";
    /**
     * Delay between a tap and pickPatient, passed to Thread.sleep, so 250 means a quarter of a
     * second.
     */
    private static final long RIPPLE_ANIMATION_DURATION = 250;

    private Activity mActivity;
    private PatientPicker mPicker;

    private TextView mTextName;
    private TextView mTextInspected;
    private TextView mTextDate;
    private ImageView mImage;

    private View mView;

    /**
     * Per-holder guard so repeated long taps open only one actions dialog; it is cleared when an
     * item is chosen or the dialog is cancelled.
     */
    private boolean mDialogVisible = false;
    /**
     * Static, so one holder's tap blocks taps on every other holder as well until the delayed
     * pickPatient has run.
     */
    private static volatile boolean  mAlreadySelected = false;
    /**
     * False until setLastPatientPhoto has run once; before that setPatient sets the placeholder
     * first, and afterwards the placeholder is only set in the no-photo branch, so a rebound row
     * that keeps its photo is not reset to the placeholder.
     */
    private boolean mImageSet = false;

    /**
     * Looks up the row's child views once; the view must contain all four item_patient ids, since
     * the setters used later are called on whatever findViewById returns.
     */
    public PatientListItemHolder(View v, Activity activity, PatientSQLAdapter sqlAdapter, PatientPicker picker) {
        mActivity = activity;
        mView = v;
        mPicker = picker;

        mTextName = (TextView) v.findViewById(R.id.item_patient_text_name);
        mTextInspected = (TextView) v.findViewById(R.id.item_patient_text_inspected);
        mTextDate = (TextView) v.findViewById(R.id.item_patient_text_date);
        mImage = (ImageView) v.findViewById(R.id.item_patient_image);
    }

    /**
     * Sets patient to display.
     * @param patient {@link ru.fenriria.v2f.model.Patient} to display.
     */
    public void setPatient(final Patient patient) {
        // Every call overwrites the texts, the icon and both listeners, so the same holder can be
        // rebound to another patient, as the update callbacks below do.
        mTextName.setText(patient.getDisplayName());

        //Inspection part
        if (patient.getLastInspection() == null) {
            //Patient has never been inspected
            mTextInspected.setText(R.string.patient_item_inspection_never);
            // Clears a date left behind by a patient this row showed before.
            mTextDate.setText("");
        } else {
            mTextInspected.setText(R.string.patient_item_inspection_last);
            mTextDate.setText(DateFormatter.getInstance(mActivity).toPatientListItemDate(patient.getLastInspection()));
        }

        if (!mImageSet)
            mImage.setImageResource(R.drawable.ic_empty_image);
        setLastPatientPhoto(patient);


        //Tap and long tap listeners
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the patient of this call; a later setPatient replaces it
                // with one for the new patient.
                onTap(patient);
            }
        });
        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mDialogVisible) {
                    mDialogVisible = true;
                    onLongTap(patient);
                }
                // Consumed, so lifting the finger does not also count as a tap.
                return true;
            }
        });

        mView.invalidate();
    }

    /**
     * Handles patient after some animation is applied.
     * @param patient The patient to handle
     */
    private void onTap(final Patient patient) {
        // A second tap within the delay, on this row or any other, finds the flag set and is
        // ignored.
        if (!mAlreadySelected) {
            mAlreadySelected = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // If interrupted, the stack trace is printed and the pick still happens,
                        // only sooner.
                        sleep(RIPPLE_ANIMATION_DURATION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    invokeAfterAnimation(patient);
                }
            }.start();
        }
    }

    /**
     * Shows dialog and offer user to "edit" or "delete" patient.
     * @param patient The patient to be updated/deleted.
     */
    private void onLongTap(final Patient patient) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dialog_title_patient_edit)
                .setItems(R.array.dialog_list_patient_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogVisible = false;
                        // Index 0 of dialog_list_patient_actions means edit; every other index is
                        // treated as delete.
                        if (which == 0) {
                            //Update selected
                            mPicker.changePatient(patient, PatientListItemHolder.this);
                        } else {
                            //Delete selected
                            mPicker.deletePatient(patient, PatientListItemHolder.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mDialogVisible = false;
                    }
                });
        builder.show();
    }

    /**
     * Just invokes {@link PatientPicker#pickPatient(ru.fenriria.v2f.model.Patient, PatientChangeListener)} method.
     * @param patient Patient to handle
     */
    private void invokeAfterAnimation(final Patient patient) {
        // The flag reset and the pick are posted to the UI thread together, so taps stay blocked
        // until the picker has actually been called.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlreadySelected = false;
                mPicker.pickPatient(patient, PatientListItemHolder.this);
            }
        });
    }

    /**
     * Sets previews of patient's photo to image in list item.
     * @param patient The patient to search last photo
     */
    private void setLastPatientPhoto(Patient patient) {
        // A null or non-positive id means no photo; for example an id of 0 takes the else branch.
        if (patient.getLastPhotoId() != null && patient.getLastPhotoId() > 0) {
            String photoPath = "file://" + PatientPhoto.generateImagePath(PatientPhoto.ICON_128_POSTFIX, patient.getLastPhotoId());
            // ImageLoader is a process-wide singleton; whichever caller reaches it first
            // initialises it with the default configuration, and the fragment's getResultPhoto
            // makes the same check.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mActivity));
            }
            ImageLoader.getInstance().displayImage(photoPath, mImage);
        } else {
            // A load still pending for the patient this row showed before must not land here.
            if (ImageLoader.getInstance().isInited())
                ImageLoader.getInstance().cancelDisplayTask(mImage);
            // On the very first bind setPatient has already set the placeholder, so it is only set
            // again here when an earlier bind may have shown a photo.
            if (mImageSet)
                mImage.setImageResource(R.drawable.ic_empty_image);
        }
        mImageSet = true;
    }

    @Override
    public void onLastPhotoUpdate(Patient patient) {
        setPatient(patient);
    }

    @Override
    public void onDelete(Patient patient) {
        //NOP
    }

    /**
     * Rebinding with the edited patient refreshes the texts and the icon, and it replaces the
     * patient captured by the listeners.
     */
    @Override
    public void onUpdate(Patient patient) {
        setPatient(patient);
    }
}
