// Stand-in for the host platform (not the real kd.bos API): the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
