// Stand-in for the host platform (not the real kd.bos API): receives the clicks on a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
