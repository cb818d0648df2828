// Stand-in for the host platform (not the real kd.bos API): receives the cells of an entry grid as they are made ready for display.
package kd.bos.form.control.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
