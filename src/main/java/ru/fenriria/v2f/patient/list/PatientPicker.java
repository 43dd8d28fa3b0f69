package ru.fenriria.v2f.patient.list;

import ru.fenriria.v2f.model.Patient;

/**
 * Receives the actions started from a patient row. The holder passes itself as the listener so the
 * row can be refreshed after a change.
 */
public interface PatientPicker {

    /**
     * Method will be called when user taps on patient item list.
     * @param patient Selected patient.
     * @param patientChangeListener Listener
     */
    void pickPatient(Patient patient, PatientChangeListener patientChangeListener);

    /**
     * Method will be invoked when user taps on "change" button.
     * @param patient Selected patient.
     * @param patientChangeListener Listener
     */
    void changePatient(Patient patient, PatientChangeListener patientChangeListener);

    /**
     * Method will be invoked when user taps on "delete" button.
     * @param patient Patient to delete
     * @param patientChangeListener Listener
     */
    void deletePatient(Patient patient, PatientChangeListener patientChangeListener);
}
