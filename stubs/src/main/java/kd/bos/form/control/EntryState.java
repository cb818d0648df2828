// Stand-in for the host platform (not the real kd.bos API): the focused row of an entry grid (-1: none).
package kd.bos.form.control;

public class EntryState {

    private int focusRow = -1;

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }
}
