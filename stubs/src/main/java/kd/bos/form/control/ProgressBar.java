// Stand-in for the host platform (not the real kd.bos API): a progress bar.
package kd.bos.form.control;

public class ProgressBar extends Control {

    public ProgressBar(String key) {
        super(key);
    }
}
