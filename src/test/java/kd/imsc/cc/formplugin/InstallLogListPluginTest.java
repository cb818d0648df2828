/*
 * Tests the list of install logs (cc_installlog) shown in a bos_list. Two logs are saved under a
 * shared pid, and the list is filtered on that pid. The rows must come back in save order. A row
 * opened for EDIT must get the caption "内容加载日志", and one opened for VIEW the caption "内容加载记录".
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InstallLogListPluginTest {

    /**
     * Every log gets one sub-install row and the pid "TEST-LIST", which the list filter below
     * selects on.
     */
    private static void saveLog(String logNo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cc_installlog");
        log.set("logno", logNo);
        log.set("pid", "TEST-LIST");
        log.getDynamicObjectCollection("sub_install_entry").addNew().set("subtitle", "a.json");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Test
    void listShowsTheLogsAndOnlyEditGetsTheLogCaption() {
        saveLog("L-1");
        saveLog("L-2");
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cc_installlog");
        // Filtering on the pid keeps logs saved by other tests out of the compared rows.
        param.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("pid", "=", "TEST-LIST")));
        BillView list = BillView.open(param);
        assertEquals("[L-1, L-2]", list.getListRows().stream().map(r -> r.getString("logno"))
                .collect(Collectors.toList()).toString());

        // EDIT is opened first, so it is child 0 and the VIEW form is child 1.
        list.openListRow(1, OperationStatus.EDIT);
        list.openListRow(0, OperationStatus.VIEW);

        BillView edit = list.getChildren().get(0);
        assertEquals("内容加载日志", edit.getCaption());
        assertEquals("L-2", edit.getModel().getValue("logno"));
        assertEquals("内容加载记录", list.getChildren().get(1).getCaption());
    }
}
