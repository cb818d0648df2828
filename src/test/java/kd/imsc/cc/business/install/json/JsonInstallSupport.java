/*
 * Serves the JSON install tests. config() turns a file name, install_info text and sync mode into
 * a SubDataConfigureInfo pointing at a directory, and install() writes the content there and runs
 * the handler. byNumber reads rows and saveRow seeds them.
 */
package kd.imsc.cc.business.install.json;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * Builds sub-package configurations as the package's configure file gives them and runs a handler the way the
 * install pipeline does (check, then install). JSON text is written with ' for ".
 */
final class JsonInstallSupport {

    private JsonInstallSupport() {
    }

    /**
     * Any apostrophe in the text also becomes a quote.
     */
    static String q(String text) {
        return text.replace('\'', '"');
    }

    static SubDataConfigureInfo config(Path dir, String fileName, String installInfo, int synMode) {
        // A null fileName is written as JSON null, not as the text null; installInfo is inserted
        // as raw JSON.
        SubDataConfigureInfo config = JSON.parseObject(q("{'filename':" + (fileName == null ? "null" : "'" + fileName + "'")
                + ",'synMode':" + synMode + ",'install_info':" + installInfo + "}"), SubDataConfigureInfo.class);
        config.setFileDirectory(dir.toString());
        return config;
    }

    static SubDataInstallResult install(ISubPackageHandler handler, Path dir, String fileName, String content,
                                        String installInfo, int synMode) throws IOException {
        // The file must exist in dir before the check runs; content gets the same quote swap.
        Files.write(dir.resolve(fileName), q(content).getBytes(StandardCharsets.UTF_8));
        SubDataConfigureInfo config = config(dir, fileName, installInfo, synMode);
        SubDataCheckResult check = handler.checkSubDataPackageFile(config);
        assertTrue(check.isSuccess(), check.getErrorMsg());
        // No modify step runs between check and install here.
        return handler.installPacket(config, config.getInstallInfo());
    }

    static DynamicObject byNumber(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * The caller supplies the id, so a test can fix it in advance.
     */
    static void saveRow(String entity, Object id, String number) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        row.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
