// Stand-in for the host platform (not the real kd.bos API): how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
