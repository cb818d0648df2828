/*
 * Exercises the JsonSubPackageHandlerImpl subclasses and the static batch methods of
 * JsonImportHandler by writing JSON files through the shared install helper. Each test then checks
 * the side effect a subclass adds beyond saving the main row: bill-type parameters, replaced
 * sub-entity rows, code-rule serial steps, entries in the workflow cache region, or the message
 * template cache. Rows that the subclasses read are seeded beforehand through save. The
 * permission-refusal system property is cleared in a finally block so the installs that follow run
 * unrefused.
 */
package kd.imsc.cc.business.install.json;

import static kd.imsc.cc.business.install.json.JsonInstallSupport.byNumber;
import static kd.imsc.cc.business.install.json.JsonInstallSupport.install;
import static kd.imsc.cc.business.install.json.JsonInstallSupport.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.common.entity.SubDataInstallResult;

class JsonSubPackageHandlerSubclassesTest {

    @TempDir
    Path dir;

    /**
     * Import type new, no key fields and compare_key 0, so references in these files are matched
     * by pk.
     */
    private static String info(String formId) {
        return "{'formId':'" + formId + "','dataimporttype':'new','keyfields':'','compare_key':0}";
    }

    /**
     * fieldValues alternates field name and value. An odd count fails on fieldValues[i + 1], and a
     * non-String name fails on the cast. The row is returned after saving so tests can load it
     * again by its pk.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    @Test
    void billTypeWritesItsParametersUnlessPermissionIsRefused() throws Exception {
        // The parameters under subData.billTypeParameter are keyed by 7001, the same id as the
        // bill type record itself.
        String file = "{'entityType':'bos_billtype','7001':{'data':{'number':'BT1','name':'普通'},"
                + "'subData':{'billTypeParameter':{'7001':{'p1':'v1','p2':'v2'}}}}}";
        // While this property holds a value, the install is refused and the refusal message
        // carries that value; the finally block clears it before the second install.
        System.setProperty("stub.permission.refuse", "4715a0df000000ac");
        try {
            SubDataInstallResult refused = install(new BillTypeImpl(), dir, "bt.json", file, info("bos_billtype"), 0);
            assertTrue(refused.getMsg().toString().contains("4715a0df000000ac"), refused.getReport());
            // Nothing was written under p1 for bill type 7001 while the install was refused.
            assertNull(ParameterWriter.getBillTypeParameter("p1", 7001L));
        } finally {
            System.clearProperty("stub.permission.refuse");
        }
        // The same file and file name again, now permitted, so both the parameters for 7001 and
        // the row BT1 are stored.
        SubDataInstallResult result = install(new BillTypeImpl(), dir, "bt.json", file, info("bos_billtype"), 0);
        assertTrue(result.isSuccess(), result.getReport());
        assertEquals("v2", ParameterWriter.getBillTypeParameter("p2", 7001L));
        assertEquals("普通", byNumber("bos_billtype", "BT1").getString("name"));
    }

    @Test
    void businessItemReplacesItsSubEntityRows() throws Exception {
        // Seeds an older parameter row 6000 for business item 8001. After the install the item has
        // exactly one row, the new one, so existing rows are replaced rather than added to.
        save("bd_busitemrelparam", "id", 6000L, "businessitem_id", 8001L, "paramid_id", 1L, "paramvalue", "old");
        // subData holds one map per sub-entity, each keyed by the sub-row's pk and carrying its
        // own data.
        String file = "{'entityType':'bd_businessitem','8001':{'data':{'number':'BI1','name':'差旅'},'subData':{"
                + "'bd_busitemrelparam':{'6001':{'data':{'businessitem_id':8001,'paramid_id':55,'paramvalue':'new'}}},"
                + "'bd_businessitembill':{'6101':{'data':{'businessitem_id':8001,'billtype_id':7001}}}}}}";
        SubDataInstallResult result = install(new BusinessItemImpl(), dir, "bi.json", file, info("bd_businessitem"), 0);
        assertTrue(result.isSuccess(), result.getReport());
        DynamicObject[] params = BusinessDataServiceHelper.load("bd_busitemrelparam", "id,paramvalue",
                new QFilter[] {new QFilter("businessitem.id", "=", 8001L)});
        assertEquals(1, params.length);
        assertEquals("new", params[0].getString("paramvalue"));
        assertEquals(7001L, BusinessDataServiceHelper.loadSingle(6101L, "bd_businessitembill").get("billtype_id"));
    }

    @Test
    void businessItemWithUnreadableSubDataFailsInRollbackMode() throws Exception {
        // The sub-entity value is a plain string where a map of rows is expected.
        String file = "{'entityType':'bd_businessitem','8011':{'data':{'number':'BI2','name':'坏'},'subData':{"
                + "'bd_busitemrelparam':'not a map'}}}";
        // Final argument 1: the unreadable subData fails the record, and its main row BI2 is not
        // kept.
        SubDataInstallResult result = install(new BusinessItemImpl(), dir, "bi2.json", file, info("bd_businessitem"), 1);
        assertFalse(result.isSuccess(), result.getReport());
        assertEquals(1, result.getFailed());
        assertNull(byNumber("bd_businessitem", "BI2"));
    }

    @Test
    void codeRulePushesAnEqualStepToItsMaxSerials() throws Exception {
        // Two max-serial rows of rule CR1 and one of CR2, all starting at step 1.
        DynamicObject serialA = save("bos_coderule_maxserial", "coderuleid", "CR1", "sortitemvalue", "a", "step", 1);
        DynamicObject serialB = save("bos_coderule_maxserial", "coderuleid", "CR1", "sortitemvalue", "b", "step", 1);
        DynamicObject other = save("bos_coderule_maxserial", "coderuleid", "CR2", "sortitemvalue", "a", "step", 1);
        // Of the two rule entries, the one with attributetype '16' has step 2 and the other has
        // step 9.
        String file = "{'entityType':'bos_coderule','CR1':{'data':{'number':'CR1','name':'规则',"
                + "'ruleentry':[{'attributetype':'1','step':9},{'attributetype':'16','step':2}]},"
                + "'subData':{'bos_coderuleappcondpro':{'P1':{'data':{'number':'P1','name':'属性'}}}}}}";
        SubDataInstallResult result = install(new CodeRuleImpl(), dir, "cr.json", file, info("bos_coderule"), 0);
        assertTrue(result.isSuccess(), result.getReport());
        // Both CR1 serials end at 2, the step of the '16' entry and not 9. The CR2 serial stays at
        // 1, so only serials of the installed rule's number are changed.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(serialA.getPkValue(), "bos_coderule_maxserial").getInt("step"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(serialB.getPkValue(), "bos_coderule_maxserial").getInt("step"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(other.getPkValue(), "bos_coderule_maxserial").getInt("step"));
        // The condition property from subData is saved under its string pk P1.
        assertNotNull(BusinessDataServiceHelper.loadSingle("P1", "bos_coderuleappcondpro"));
    }

    @Test
    void eventSubscriptionCachesEventNumbersByGroup() throws Exception {
        // One event number contains dots and the other contains none.
        String file = "{'entityType':'evt_subscription','8101':{'data':{'number':'ES1','eventnumber':'grp.a.b'}},"
                + "'8102':{'data':{'number':'ES2','eventnumber':'plain'}}}";
        SubDataInstallResult result = install(new EventSubscriptionImpl(), dir, "es.json", file, info("evt_subscription"), 0);
        assertTrue(result.isSuccess(), result.getReport());
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
        // Cache keys are the account id, then .evt.cacheEvent., then the group name.
        String prefix = RequestContext.get().getAccountId() + ".evt.cacheEvent.";
        // The group is the text before the first dot: grp.a.b is cached under grp, and plain,
        // which has no dot, falls under defaultGroup.
        assertTrue(cache.getSetValues(prefix + "grp").contains("grp.a.b"));
        assertTrue(cache.getSetValues(prefix + "defaultGroup").contains("plain"));
    }

    @Test
    void msgTemplateIsCachedPerSceneAndNumber() throws Exception {
        // This entity object's number eo_1 becomes part of the template's cache key.
        save("bos_entityobject", "id", "E1", "number", "eo_1");
        // msgscene lists two scenes separated by a comma, and msgentity refers to E1 by pk, as
        // compare_key is 0.
        String file = "{'entityType':'msg_template','8201':{'data':{'number':'MT1','msgtype':'t','msgchannel':'c',"
                + "'msgscene':'s1,s2','bizPlugin':'p','msgtemplate':{'zh_CN':'你好','en_US':'Hello'}},"
                + "'bd':{'msgentity':['bos_entityobject','number','E1','eo_1']}}}";
        SubDataInstallResult result = install(new MsgTplImpl(), dir, "mt.json", file, info("msg_template"), 0);
        assertTrue(result.isSuccess(), result.getReport());
        String cached = MsgServiceCacheHelper.getTemplateCache("MT1");
        // The same cached JSON is reachable both by the template number and by the key made of
        // type, channel, scene s2 and entity number eo_1.
        assertEquals(cached, MsgServiceCacheHelper.getTemplateCache("t", "c", "s2", "eo_1"));
        JSONObject content = JSON.parseObject(JSON.parseObject(cached).getString("tplContent"));
        // The zh_CN content is stored under commonlang, while en_US keeps its own key.
        assertEquals("你好", content.getString("commonlang"));
        assertEquals("Hello", content.getString("en_US"));

        // The same record with msgtype t2, installed as overridenew so the existing template is
        // updated.
        SubDataInstallResult changed = install(new MsgTplImpl(), dir, "mt.json", file.replace("'msgtype':'t'", "'msgtype':'t2'"),
                info("msg_template").replace("'new'", "'overridenew'"), 0);
        assertTrue(changed.isSuccess(), changed.getReport());
        assertNull(MsgServiceCacheHelper.getTemplateCache("t", "c", "s2", "eo_1"), "the key of the old type is dropped");
        assertNotNull(MsgServiceCacheHelper.getTemplateCache("t2", "c", "s2", "eo_1"));

        // MT2 lacks msgchannel and the msgentity reference from which the first template's scene
        // key was built.
        SubDataInstallResult noEntity = install(new MsgTplImpl(), dir, "mt2.json",
                "{'entityType':'msg_template','8202':{'data':{'number':'MT2','msgtype':'t','msgscene':'s1'}}}", info("msg_template"), 0);
        assertEquals(1, noEntity.getFailed(), "a template whose cache cannot be written is rolled back");
        assertNull(byNumber("msg_template", "MT2"));
    }

    @Test
    void migrateObjectIsSavedWithoutTheSaveOperationsChecks() throws Exception {
        // The plain handler runs the entity's save checks, so a record without a name is refused
        // with the required-field message and is not stored.
        SubDataInstallResult checked = install(new JsonSubPackageHandlerImpl(), dir, "em.json",
                "{'entityType':'test_json_migrate','8302':{'data':{'number':'EM2'}}}", info("test_json_migrate"), 0);
        assertTrue(checked.getReport().contains("“名称”必须录入。"), checked.getReport());
        assertNull(byNumber("test_json_migrate", "EM2"));
        // The migrate-object handler stores EM1 even though it also has no name.
        SubDataInstallResult result = install(new EasMigrateObjectImpl(), dir, "em.json",
                "{'entityType':'test_json_migrate','8301':{'data':{'number':'EM1'}}}", info("test_json_migrate"), 0);
        assertTrue(result.isSuccess(), result.getReport());
        assertNotNull(byNumber("test_json_migrate", "EM1"));
    }

    @Test
    void importHandlerResumeModeSavesEachBatch() {
        // Both records are valid, so the returned record counts 2 successes and the second one's
        // name is stored.
        JSONObject dataMap = JSON.parseObject(q("{'8401':{'data':{'number':'JH1','name':'甲'}},'8402':{'data':{'number':'JH2','name':'乙'}}}"));
        JsonInstallingInfoRecord record = JsonImportHandler.synOnBatchResumeMode(dataMap, "test_json_migrate",
                dataMap.keySet(), "id", "new", 0);
        assertTrue(record.isSuccess(), record.getErrorStr());
        assertEquals(2, record.getParam().get("successCount"));
        assertEquals("乙", BusinessDataServiceHelper.loadSingle(8402L, "test_json_migrate").getString("name"));

        // The first entry is a bare string, not a record. 8412 is still stored and counted once.
        JSONObject accounts = JSON.parseObject(q("{'8411':'unreadable','8412':{'data':{'number':'JH-AT1','name':'丙'}}}"));
        record = JsonImportHandler.synOnBatchResumeMode(accounts, "bd_accounttype", accounts.keySet(), "id", "new", 0);
        assertEquals(1, record.getParam().get("successCount"), "a failed batch is not sent again with the next");
        assertNotNull(BusinessDataServiceHelper.loadSingle(8412L, "bd_accounttype"));
        // In rollback mode the valid 8421 shares the call with the unreadable 8422 and is not
        // kept.
        accounts = JSON.parseObject(q("{'8421':{'data':{'number':'JH-AT2','name':'丁'}},'8422':'unreadable'}"));
        JsonImportHandler.synOnBatchRollbackMode(accounts, "bd_accounttype", accounts.keySet(), "id", "new", 0);
        assertNull(BusinessDataServiceHelper.loadSingle(8421L, "bd_accounttype"), "rollback mode undoes every batch");
    }
}
