/*
 * Holds the widgets of one archive list row and fills them from a Patient. The adapter creates a
 * holder on each bind with the initial selected state, then calls setPatient, which sets the name,
 * check box, last inspection text and thumbnail and installs a click handler. A tap flips the
 * check box and reports the new state to the OnSelectListener. updateSelection lets the adapter
 * set the box from outside without notifying the listener.
 */
package ru.fenriria.v2f.patient.archive;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.utils.DateFormatter;

public class PatientArchiveListItemHolder {
	private static final String TAG             = "PatientArchiveListItemHolder";
	private Activity            mActivity;
	private View                mView;
	private TextView            mTextName;
	private TextView            mTextInspected;
	private TextView            mTextDate;
	private CheckBox            mCheckBox;
	private ImageView           mImage;
	private Patient             mPatient;
	private OnSelectListener    mListener;
	private boolean             mSelected;
	/**
	 * Becomes true after the first setPatient. Because of this, only a fresh holder gets the
	 * placeholder image in setPatient, and setLastPatientPhoto resets to the placeholder only when
	 * a later patient has no photo.
	 */
	private boolean             mImageSet = false;
	
	public interface OnSelectListener {
		public void onPatientSelected(Patient p, boolean selected);
	}
	
	public PatientArchiveListItemHolder(View view, Activity activity, boolean selected,
		OnSelectListener listener) 
	{
		mActivity = activity;
		mView = view;
		mListener = listener;
		mSelected = selected;
		
		mTextName      = (TextView)view.findViewById(R.id.item_apatient_text_name);
		mTextInspected = (TextView)view.findViewById(R.id.item_apatient_text_inspected);
		mTextDate      = (TextView)view.findViewById(R.id.item_apatient_text_date);
		mImage         = (ImageView)view.findViewById(R.id.item_apatient_image);
		mCheckBox      = (CheckBox)view.findViewById(R.id.item_apatient_checkbox_picked);
	}
	
	public void setPatient(Patient patient) {
		mPatient = patient;
		
		mTextName.setText(patient.getDisplayName());
        
		setSelected(mSelected);
        
        // A null last inspection shows the "never" text and clears the date, so an old date from a
        // reused view does not stay on screen.
        if (patient.getLastInspection() == null) {
            mTextInspected.setText(R.string.patient_item_inspection_never);
            mTextDate.setText("");
        } else {
            mTextInspected.setText(R.string.patient_item_inspection_last);
            mTextDate.setText(DateFormatter.getInstance(mActivity).toPatientListItemDate(patient.getLastInspection()));
        }
        
        if (!mImageSet) {
            mImage.setImageResource(R.drawable.ic_empty_image);
        }
        
        setLastPatientPhoto(patient);
        
        mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTap();
			}
		});
                
        mView.invalidate();
	}
	
	/**
	 * The new state is read back from the check box after it is set, so the listener gets the same
	 * value the user sees.
	 */
	private void onTap() {
		setSelected(!mCheckBox.isChecked());
		if (mListener != null) {
			mListener.onPatientSelected(mPatient, mCheckBox.isChecked());
		}
	}
	
	private void setSelected(boolean selected) {
		mCheckBox.requestFocus();
        mCheckBox.setChecked(selected);
        mCheckBox.invalidate();
	}
	
	public void updateSelection(boolean selection) {
		setSelected(selection);
	}
	
	private void setLastPatientPhoto(Patient patient) {
        if (patient.getLastPhotoId() != null && patient.getLastPhotoId() > 0) {
            String imgUri = "file://" + PatientPhoto.generateImagePath(PatientPhoto.ICON_128_POSTFIX, patient.getLastPhotoId());
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mActivity));
            }
            ImageLoader.getInstance().displayImage(imgUri, mImage);
        } else if (mImageSet) {
        	mImage.setImageResource(R.drawable.ic_empty_image);
        }
        mImageSet = true;
	}
	
	public Patient getPatient() {
		return mPatient;
	}
}
