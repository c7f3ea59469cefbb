// Stand-in for the platform's upload control: the user's files go to the file service, then its listeners hear of them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Upload extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user has uploaded files, stored in the file service under these paths. */
    public void upload(String... urls) {
        UploadEvent event = new UploadEvent(this, urls);
        new ArrayList<>(uploadListeners).forEach(listener -> listener.afterUpload(event));
    }
}
