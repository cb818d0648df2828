// Stand-in for the host platform (not the real kd.bos API): receives the row clicks of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
