// Stand-in for the host platform (not the real kd.bos API): a tab container and its active page.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String activeTab;

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
        this.activeTab = tabKey;
    }

    @Override
    public String describe() {
        return activeTab == null ? null : "active " + activeTab;
    }
}
