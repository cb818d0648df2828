// Stand-in for the host platform (not the real kd.bos API): receives hyperlink clicks of an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent);
}
