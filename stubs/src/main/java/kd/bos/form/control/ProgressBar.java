// Stand-in for the platform's progress bar: once started, each client tick reaches its listeners until it is stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** One tick of the client's timer: a started bar asks its listeners for the progress. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        new ArrayList<>(listeners).forEach(listener -> listener.onProgress(event));
        percent = event.getProgress();
    }

    @Override
    public String toString() {
        return super.toString() + ": " + percent + "%" + (started ? " (running)" : "");
    }
}
