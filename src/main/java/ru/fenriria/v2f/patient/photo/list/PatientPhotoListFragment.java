/*
 * Shows the photos of one patient from the database and handles adding, viewing and removing them.
 * The add flow runs from the button's dialog through the camera or content picker, then a crop
 * activity, and in onActivityResult it saves a database row and two icons, updates the patient's
 * last photo and inspection date, sets the activity result and opens PhotoActivity. State shared
 * across these activity results lives in fields: mCurrentPhotoPath holds the image being added,
 * and mLastListener holds the row that opened PhotoActivity. The fragment owns mCursor and
 * mSqlAdapter and closes them in onDestroy. setPatient must be called before the view is created.
 */
package ru.fenriria.v2f.patient.photo.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import ru.fenriria.v2f.PhotoActivity;
import ru.fenriria.v2f.R;
import ru.fenriria.v2f.model.Patient;
import ru.fenriria.v2f.model.PatientPhoto;
import ru.fenriria.v2f.model.sql.PatientPhotoSQLAdapter;
import ru.fenriria.v2f.model.sql.PatientSQLAdapter;
import ru.fenriria.v2f.patient.list.PatientListFragment;
import ru.fenriria.v2f.utils.BitmapCropper;
import ru.fenriria.v2f.utils.FileUtils;

/**
 * This class handles patient photo list and all underlying actions.
 * <p/>
 * To invoke it's necessary to {@link #setPatient(ru.fenriria.v2f.model.Patient)} to this fragment.
 * Also to get result call to {@link #getActivity()}.setResult() method will be done with "pid" long parametr.
 * The "pid" param will contain patient ID.
 * <p/>
 * Photo frow external memory will be copied to app's own folder(To drectory). It's nessesary in
 * case when user remove the photo from external storage (this app will still remember this photo).
 * Besides that this photo will be available from <i>gallery</i>
 */
public class PatientPhotoListFragment extends Fragment {

    /**
     * Extra key that carries a photo id to PhotoActivity and is read back from its result.
     */
    public static final String BUNDLE_PATIENT_PHOTO_ID = "ppid";
    public static final String BUNDLE_PATIENT_ID = "b_pid";

    private static final String TAG = "PatientPhotoListFragment";

    /**
     * Request codes for startActivityForResult; onActivityResult tells the camera, picker, crop
     * and edit flows apart only by these values.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1987;
    private static final int REQUEST_IMAGE_PICK = 1988;
    private static final int REQUEST_IMAGE_CROP = 1989;

    private static final int REQUEST_EDIT_IMAGE = 1990;

    /**
     * Opened in onCreateView and closed in onDestroy; every photo query, insert and delete in this
     * fragment goes through it.
     */
    private PatientPhotoSQLAdapter mSqlAdapter;
    private ListView mListPatientPhotos;

    private PatientPhotoListAdapter mListAdapter;
    /**
     * Closed before each re-query and in onDestroy.
     */
    private Cursor mCursor;
    private String mCurrentPhotoPath;

    private Patient mPatient;
    /**
     * Row listener that opened PhotoActivity; it is null when PhotoActivity was opened right after
     * adding a photo.
     */
    private PatientPhotoChangeListener mLastListener;
    /**
     * Stops a second long click from stacking another remove dialog; the OK, Cancel and
     * cancel-listener paths all clear it.
     */
    private boolean mRemoveDialogShown = false;

    public PatientPhotoListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_photo_list, container, false);

        mListPatientPhotos = (ListView) view.findViewById(R.id.list_patient_photos);
        mSqlAdapter = new PatientPhotoSQLAdapter(getActivity());
        mSqlAdapter.open();
        // refreshList reads mPatient.getId(), so setPatient must already have been called.
        refreshList();

        ImageButton makePhotoButton = (ImageButton) view.findViewById(R.id.fab_new_photo);
        makePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog();
            }
        });

        return view;
    }

    /**
     * Rebuilds both the cursor and the adapter and installs the action listener again each time.
     */
    private void refreshList() {
        if (mCursor != null)
            mCursor.close();
        mCursor = mSqlAdapter.queryPatientPhotos(mPatient.getId());
        mListAdapter = new PatientPhotoListAdapter(getActivity(), mCursor, false);
        mListAdapter.setActionListener(new PatientPhotoListItemHolder.ActionListener() {
            @Override
            public void onClick(final PatientPhotoChangeListener listener, final PatientPhoto photo) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPhotoActivity(listener, photo);
                    }
                });
            }

            @Override
            public void onLongClick(PatientPhoto patientPhoto) {
                if (!mRemoveDialogShown)
                    showRemoveDialog(patientPhoto);
            }
        });
        mListPatientPhotos.setAdapter(mListAdapter);
    }

    @Override
    public void onDestroy() {
        if (mCursor != null)
            mCursor.close();
        if (mSqlAdapter != null)
            mSqlAdapter.close();
        super.onDestroy();
    }

    /**
     * Setting patient to this fragment.
     *
     * @param patient Only patient from this patient will be found.
     */
    public void setPatient(Patient patient) {
        this.mPatient = patient;
    }

    private void showImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_add_photo)
                .setItems(R.array.dialog_list_add_photo_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 starts the camera; any other item opens the content picker.
                        if (which == 0) {
                            startTakePictureIntent();
                        } else {
                            startPickImageIntent();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Sets respond data with result (should be called when
     * info about patient's last image has been changed).
     */
    private void setResult() {
        Intent data = new Intent();
        data.putExtra(PatientListFragment.PATIENT_ID, mPatient.getId());
        // When the activity is embedded in a parent activity, the result is set on the parent
        // instead.
        if (getActivity().getParent() == null) {
            getActivity().setResult(Activity.RESULT_OK, data);
        } else {
            getActivity().getParent().setResult(Activity.RESULT_OK, data);
        }
    }

    private void startPhotoActivity(PatientPhotoChangeListener changeListener, PatientPhoto photo) {
        // Remembered so that the edit result can be routed back to this row in onActivityResult.
        mLastListener = changeListener;
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_PATIENT_PHOTO_ID, photo.getId());
        intent.setClass(getActivity(), PhotoActivity.class);
        startActivityForResult(intent, REQUEST_EDIT_IMAGE);
    }

    private void showRemoveDialog(final PatientPhoto patientPhoto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_photo_remove);
        builder.setMessage(R.string.dialog_photo_remove_quest);

        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removePhoto(patientPhoto);
                mRemoveDialogShown = false;
            }
        });
        builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mRemoveDialogShown = false;
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mRemoveDialogShown = false;
            }
        });
        mRemoveDialogShown = true;
        dialog.show();
    }

    /**
     * Removes single image from memory. All related data will also be removed, except extrnal images.
     *
     * @param patientPhoto Photo to remove.
     */
    private void removePhoto(final PatientPhoto patientPhoto) {
        // The database row goes first; the file deletions after it share one try block, so an
        // exception logs a warning and skips the files still left.
        mSqlAdapter.deletePhoto(patientPhoto.getId());
        try {
            File iconSmall = patientPhoto.getImageAsFile(PatientPhoto.ICON_96_POSTFIX);
            if (iconSmall.exists())
                iconSmall.delete();
            File iconBig = patientPhoto.getImageAsFile(PatientPhoto.ICON_128_POSTFIX);
            if (iconBig.exists())
                iconBig.delete();
            File image = patientPhoto.getImageAsFile();
            if (image.exists())
                image.delete();
        } catch (Exception e) {
            //Nevermind - file exists or not
            Log.w(TAG, "Unexpected exception during deletion photos", e);
        }

        // Only when the removed photo was the patient's last one: the last row of a fresh query
        // becomes the new last photo and its date the inspection date, or both become null when no
        // photo is left; setResult then reports the changed patient.
        if (mPatient.getLastPhotoId() != null && mPatient.getLastPhotoId().equals(patientPhoto.getId())) {
            //если удаляемое фото было последним
            PatientPhoto lastPhoto = getLastPhoto();
            if (lastPhoto == null) {
                updatePatient(null, null);
            } else {
                updatePatient(lastPhoto.getDate(), lastPhoto.getId());
            }
            setResult();
        }
        refreshList();
    }

    private PatientPhoto getLastPhoto() {
        Cursor cursor = mSqlAdapter.queryPatientPhotos(mPatient.getId());
        PatientPhoto patientPhoto = null;
        // moveToLast fails on an empty result, so null means the patient has no photos left.
        if (cursor.moveToLast()) {
            patientPhoto = new PatientPhoto(cursor);

        }
        cursor.close();

        return patientPhoto;
    }

    /**
     * Takes photo from camera.
     */
    private void startTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            // createImageFile records the path in mCurrentPhotoPath, and that path is what the
            // capture result later crops.
            try {
                photoFile = createImageFile();
                if (photoFile == null)
                    return;
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Unable to create image file", ex);
                Toast.makeText(getActivity(), R.string.toast_unable_to_save_photo, Toast.LENGTH_LONG).show();
                return;
            }
            // Continue only if the File was successfully created
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile));
            // The camera writes into photoFile through EXTRA_OUTPUT, so the result needs no image
            // data to find the picture.
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private File createImageFile() throws IOException {
        File image = FileUtils.generatePhotoFile();
        mCurrentPhotoPath = "file://" + image.getAbsolutePath();
        return image;
    }

    private void startPickImageIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }

    private void startMediaScannerIntent() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Scans the whole PHOTO_DIR rather than one file, so the new capture becomes visible to
        // the media store.
        Uri contentUri = Uri.fromFile(FileUtils.PHOTO_DIR);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop results come first: OK registers the cropped file and anything else deletes it;
        // either way the path is cleared afterwards so it cannot be used again.
        if (requestCode == REQUEST_IMAGE_CROP) {
            if (mCurrentPhotoPath != null) {
                if (resultCode == Activity.RESULT_OK) {
                    onImageCropped();
                } else {
                    onImageCropCancelled();
                }
            }
            mCurrentPhotoPath = null;
        }

        // For a capture the image is already at mCurrentPhotoPath, so only a media scan runs; for
        // a pick the chosen content is copied into a generated file and the path points at that
        // copy. In both cases a non-null path leads straight to cropping.
        if (resultCode == Activity.RESULT_OK && (
                requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_PICK)) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                onImagePicked();
            } else {
                onImageTaken(data.getData());
            }

            if (mCurrentPhotoPath != null) {
                startCropIntent();
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_IMAGE) {
            // The default of -1 fails the > 0 check, so a result without the extra changes
            // nothing.
            long patientPhotoId = data.getLongExtra(BUNDLE_PATIENT_PHOTO_ID, -1);
            if (patientPhotoId > 0) {
                //Media was changed - change in patient info also
                final PatientPhoto photo = mSqlAdapter.queryById(patientPhotoId);
                // A row listener, when set, updates its own row; otherwise the adapter looks for
                // its holders by id.
                if (mLastListener != null) {
                    mLastListener.onPatientPhotoChanged(photo);
                } else {
                    mListAdapter.update(photo);
                }

                // The cursor is replaced by a fresh query and handed to the adapter, so the list
                // reflects the edited row.
                int pos = mCursor.getPosition();
                mCursor.close();
                mCursor = mSqlAdapter.queryPatientPhotos(mPatient.getId());
                mCursor.move(pos);
                mListAdapter.changeCursor(mCursor);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onImagePicked() {
        startMediaScannerIntent();
    }

    /**
     * Copies previously selected image from different location to our application DIR.
     */
    private void onImageTaken(Uri mUri) {
        // On a copy failure the path becomes null, which makes onActivityResult skip cropping.
        try {
            File target = FileUtils.generatePhotoFile();
            FileUtils.copy(mUri, target, getActivity());
            mCurrentPhotoPath = "file://" + target.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Unable to generate image file", e);
            mCurrentPhotoPath = null;
        }
    }

    private void onImageCropped() {
        // Taken before the slow work; this time becomes the patient's last inspection date.
        Date patientDate = new Date();
        Bitmap bitmap = getResultPhoto(mCurrentPhotoPath);
        // checkImage returns null when no resize was needed or saving failed; in both cases the
        // loaded bitmap is kept.
        Bitmap updatedBitmap = checkImage(bitmap);
        if (updatedBitmap != null)
            bitmap = updatedBitmap;
        // The row is inserted first, since its generated id names the icon files and becomes the
        // patient's last photo id.
        PatientPhoto photo = savePatientPhoto();

        savePhotoIcons(bitmap, photo.getId());
        refreshList();
        updatePatient(patientDate, photo.getId());
        setResult();
        // A null listener makes the later edit result go through mListAdapter.update.
        startPhotoActivity(null, photo);
    }

    private Bitmap checkImage(Bitmap bitmap) {
        Bitmap result = null;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int width = getResources().getDisplayMetrics().widthPixels;
        // Example with a screen width of 1080: a 1080x1080 bitmap skips this block and null is
        // returned, while a 1200x900 one goes through cropToSquare and scaleBitmap with 1080 and
        // is written over the file at mCurrentPhotoPath as JPEG at quality 100.
        if (bitmapWidth != width || bitmapHeight != width) {
            result = BitmapCropper.cropToSquare(bitmap);
            result = BitmapCropper.scaleBitmap(result, width);
            OutputStream out = null;
            try {
                out = new FileOutputStream(mCurrentPhotoPath.replace("file://", ""));
                result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception ex) {
                // Null makes the caller fall back to the bitmap it loaded.
                result = null;
                Log.e(TAG, "Unable to save image with path: " + mCurrentPhotoPath.replace("file://", ""));
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (Exception ignore) {
                }
            }
        }

        return result;
    }

    /**
     * Handles event when user cancelled cropping operation.
     */
    private void onImageCropCancelled() {
        // The crop was told to write back into the same file, so deleting it discards the captured
        // or copied image.
        try {
            //Удаляем временную кадрованную картинку
            new File(mCurrentPhotoPath.replace("file://", "")).delete();
        } catch (Exception e) {
            Log.w(TAG, "Unable to remove temporary file:" + e.getMessage());
        }
    }

    private void startCropIntent() {
        int width = getResources().getDisplayMetrics().widthPixels;
        Uri mImageUri = Uri.parse(mCurrentPhotoPath);
        // Aspect 1:1 with outputX and outputY both set to the screen width asks for a square, for
        // example 1080x1080.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(mImageUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        // indicate output X and Y
        cropIntent.putExtra("outputX", width);
        cropIntent.putExtra("outputY", width);
        cropIntent.putExtra("scale", true);
        // result is written to the output uri instead of being returned
        cropIntent.putExtra("return-data", false);
        // Output equals the input Uri, so the crop overwrites the source file and the later steps
        // keep reading mCurrentPhotoPath.
        cropIntent.putExtra("output", mImageUri);

        startActivityForResult(cropIntent, REQUEST_IMAGE_CROP);
    }

    /**
     * Loads image from {@code photoPath} as a bitmap.
     *
     * @param photoPath Path to image we want to use.
     */
    private Bitmap getResultPhoto(String photoPath) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        }
        // A synchronous decode; here it runs on the thread that delivers onActivityResult, which
        // is the UI thread.
        Bitmap image = ImageLoader.getInstance().loadImageSync(photoPath);
        Log.d(TAG, "Registering image in patient photos: " + image.getWidth() + "x" + image.getHeight());
        return image;
    }

    private PatientPhoto savePatientPhoto() {
        PatientPhoto patientPhoto = new PatientPhoto();
        patientPhoto.setDate(new Date());
        patientPhoto.setPatientId(mPatient.getId());
        //External photo
        patientPhoto.setExternalPath(mCurrentPhotoPath);
        long id = mSqlAdapter.create(patientPhoto);
        patientPhoto.setId(id);
        return patientPhoto;
    }

    /**
     * Saves 96x96 and 128x128 photos to internal photos
     *
     * @param bitmap  Bitmap to save
     * @param photoId ID of photo in SQL
     * @return true if both photos saved successfully
     */
    private boolean savePhotoIcons(Bitmap bitmap, long photoId) {
        boolean success;
        // The 128 icon is scaled, then squared, and the 96 icon is derived from it; each file name
        // is the photo id followed by the matching postfix.
        Bitmap icon128 = BitmapCropper.scaleBitmap(getActivity(), bitmap, 128);
        icon128 = BitmapCropper.cropToSquare(icon128);
        Bitmap icon96 = BitmapCropper.scaleBitmap(getActivity(), icon128, 96);

        try {
            FileUtils.saveIcon(icon128, photoId + PatientPhoto.ICON_128_POSTFIX);
            FileUtils.saveIcon(icon96, photoId + PatientPhoto.ICON_96_POSTFIX);
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "Unable save icons", e);
            success = false;
        }

        // onImageCropped ignores this return value.
        return success;
    }

    /**
     * Updates patient which currently is using in this fragment.
     *
     * @param lastInspection The date of the last inspection which must be set
     * @param lastPhotoId    ID of last photo
     */
    public void updatePatient(Date lastInspection, Long lastPhotoId) {
        // A separate PatientSQLAdapter is opened for this one write and closed afterwards;
        // mPatient itself is changed, so the later setResult and removePhoto checks see the new
        // values.
        PatientSQLAdapter sqlAdapter = new PatientSQLAdapter(getActivity());
        sqlAdapter.open();
        mPatient.setLastPhotoId(lastPhotoId);
        mPatient.setLastInspection(lastInspection);
        sqlAdapter.update(mPatient);
        sqlAdapter.close();
    }
}
