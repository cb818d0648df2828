// Stand-in for the host platform (not the real kd.bos API): a button.
package kd.bos.form.control;

public class Button extends Control {

    public Button(String key) {
        super(key);
    }
}
