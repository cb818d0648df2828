// Stand-in for the host platform (not the real kd.bos API): the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo,
    OKCancel
}
