/*
 * Callbacks for a patient list row: edited, deleted, or last photo changed.
 */
package ru.fenriria.v2f.patient.list;

import ru.fenriria.v2f.model.Patient;

public interface PatientChangeListener {

    void onUpdate(Patient patient);

    void onDelete(Patient patient);

    void onLastPhotoUpdate(Patient patient);

}
