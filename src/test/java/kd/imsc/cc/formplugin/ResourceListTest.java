/*
 * Opens the cc_resourcelist bill list through a bos_list ListShowParameter over a temporary copy
 * of the sample catalogue, and checks its rows, paging, filters and favourites column. It also
 * holds two static helpers that the detail-page tests reuse: useSampleCatalogue, which must run
 * before any page opens, and resetSettings, which clears each stub system property these tests
 * set. The favourites test ties both pages together: a favourite added or removed on the detail
 * page has to show up in the list filtered by collectFilter.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;

/**
 * The cloud content list (cc_resourcelist, rows from ResourceListDataProvider) over the three sample packages, and
 * the favourites the detail page's operations keep.
 */
class ResourceListTest {

    /**
     * Custom parameters for the unfiltered list.
     */
    private static final Map<String, Object> NONE = Collections.emptyMap();

    @TempDir
    Path catalog;

    /** The cloud holds the example's three packages CC-001..CC-003 (a folder of their own). */
    static void useSampleCatalogue(Path folder) throws IOException {
        // The path is relative, so the tests must run from the project root; elsewhere listFiles
        // returns null and the loop throws. Only names starting with "CC-" are copied.
        for (File file : new File("example/catalog").listFiles((dir, name) -> name.startsWith("CC-"))) {
            Files.copy(file.toPath(), folder.resolve(file.getName()));
        }
        // The cloud stub reads its catalogue folder from this property.
        System.setProperty("stub.cloud.catalog", folder.toString());
    }

    static void resetSettings() {
        // The names of the stub properties these tests set; a test that sets a new one needs it
        // added here to keep it out of later tests.
        Arrays.asList("stub.cloud.catalog", "stub.user.id", "stub.permission.refuse", "stub.lang", "stub.versions")
                .forEach(System::clearProperty);
    }

    @BeforeEach
    void setUp() throws IOException {
        useSampleCatalogue(catalog);
    }

    @AfterEach
    void tearDown() {
        resetSettings();
    }

    private static BillView list(Map<String, Object> params, QFilter... filters) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cc_resourcelist");
        param.setCustomParams(params);
        // The filters are copied into an ArrayList, which, unlike the Arrays.asList view, can
        // grow.
        param.getListFilterParameter().setQFilters(new ArrayList<>(Arrays.asList(filters)));
        return BillView.open(param);
    }

    private static String numbers(BillView list) {
        return list.getListRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString();
    }

    @Test
    void listPagesFiltersAndCountsTheCloudContent() {
        BillView all = list(NONE);
        assertEquals("[CC-001, CC-002, CC-003]", numbers(all));
        assertTrue(all.show().contains("3 row(s) shown of 3"));
        DynamicObject first = all.getListRows().get(0);
        assertEquals("采购业务项目包|4.5|制造业|财务,采购|数据模板|财务产品组|uncollect", Arrays.asList("name", "re_score",
                "industry", "domain", "typename", "create_org", "collectstatus").stream().map(first::getString)
                .collect(Collectors.joining("|")));

        // The page at index 1 with page size 2 covers only the third of the 3 rows, so it holds
        // CC-003 while the total stays 3.
        all.listPage(1, 2);
        assertEquals("[CC-003]", numbers(all));
        assertTrue(all.show().contains("1 row(s) shown of 3"));

        // The industryNum parameter IND01 matches CC-001 and CC-003.
        assertEquals("[CC-001, CC-003]", numbers(list(Collections.singletonMap("industryNum", "IND01"))));
        // The keyword is what follows the last '#' of the first filter; the list's industry filter beats the parameter.
        assertEquals("[CC-002]", numbers(list(NONE, new QFilter("name", "=", "name,billno#发票"))));
        // The rtype.number filter IND01 overrides the parameter IND02, giving the same rows as the
        // IND01 parameter above.
        assertEquals("[CC-001, CC-003]", numbers(list(Collections.singletonMap("industryNum", "IND02"),
                new QFilter("rtype.number", "=", "IND01"))));
    }

    @Test
    void theDetailPageOperationsKeepTheFavouritesList() {
        // The stub user id under which the favourites in this test are kept.
        System.setProperty("stub.user.id", "7001");
        Map<String, Object> favourites = Collections.singletonMap("collectFilter", "true");
        // The favourites list starts empty, so any row found later comes only from the detail
        // page's click.
        assertEquals("[]", numbers(list(favourites)));

        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_resourcenew");
        param.setCustomParam("billno", "CC-002");
        BillView detail = BillView.open(param);
        // collect on the detail page adds the favourite at once, without a confirmation.
        detail.click("collect");
        BillView mine = list(favourites);
        assertEquals("[CC-002]", numbers(mine));
        assertEquals("collect collecttab", mine.getListRows().get(0).getString("collectstatus") + " "
                + mine.getListRows().get(0).getString("tabtype"));
        // In the full list CC-002 is row 1, and it is now marked collect there too.
        assertEquals("collect", list(NONE).getListRows().get(1).getString("collectstatus"));

        // collectcanel only asks for confirmation, with the package name in the text; the
        // favourite stays until Yes is answered.
        detail.click("collectcanel");
        assertEquals("[云内容“销售发票模板”，请确认是否取消收藏？ | ]", detail.getConfirms().toString());
        assertEquals("[CC-002]", numbers(list(favourites)));
        detail.answer(MessageBoxResult.Yes);
        assertEquals("[]", numbers(list(favourites)));
    }
}
