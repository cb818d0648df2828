// Stand-in for the host platform (not the real kd.bos API): the base of an operation's plug-ins. A form's metadata names
// them on the operation ("operations": [{"key": …, "plugins": [class…]}]); when the operation runs on a page and no form
// plug-in cancelled it, the host creates each one, hands it the operation's option and calls execute.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperationPlugin {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public abstract void execute();
}
