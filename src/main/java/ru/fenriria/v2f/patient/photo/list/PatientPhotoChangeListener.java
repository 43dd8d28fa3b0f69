package ru.fenriria.v2f.patient.photo.list;

import ru.fenriria.v2f.model.PatientPhoto;

/**
 * Lets a photo row be refreshed in place after its photo was edited elsewhere.
 */
public interface PatientPhotoChangeListener {

    /**
     * This method will be invoked when change on photo occurred
     * @param photo Single photo to be changed in adapter.
     */
    void onPatientPhotoChanged(PatientPhoto photo);

}
