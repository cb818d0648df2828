// Stand-in for the host platform (not the real kd.bos API): answers a progress bar's progress requests.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent progressEvent);
}
