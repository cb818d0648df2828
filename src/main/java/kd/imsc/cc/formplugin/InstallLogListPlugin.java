/*
 * Lists install logs: it swaps in InstallLogListDataProvider as the list's data source, and when a
 * bill opens from the list in edit status it sets a localized install-log caption.
 */
package kd.imsc.cc.formplugin;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imsc.cc.formplugin.provider.InstallLogListDataProvider;

/**
 * 内容加载一览表插件
 */
public class InstallLogListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new InstallLogListDataProvider());
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // The status enum name is lowercased so it matches "edit"; any other status keeps its
        // default caption.
        String key = e.getParameter().getBillStatus().name().toLowerCase();
        switch (key) {
            case "edit":
                 billShowParameter.setCaption(ResManager.loadKDString("内容加载日志", "InstallLogListPlugin_0", "imsc-cc", new Object[0]));
                 break;
            default:
                break;
        }
    }
}
