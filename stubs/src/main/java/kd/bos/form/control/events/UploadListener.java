// Stand-in for the platform's upload listener: hears the files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }
}
