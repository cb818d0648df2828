// Stand-in for the host platform (not the real kd.bos API): imports conversion rules from a rule file behind a
// temp-file URL. The file is a zip whose ".json" entries each hold one rule object (or an array of them) with at
// least "number", plus "name", "source", "target"; each rule is stored in botp_crlist (number, name, source,
// target, content = the rule's JSON), replacing the one with the same number.
package kd.bos.devportal.plugin.botp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BOTPFileUtil {
    private final String storeEntity;

    public BOTPFileUtil(String type) {
        this(type, "botp_crlist");
    }

    protected BOTPFileUtil(String type, String storeEntity) {
        this.storeEntity = storeEntity;
    }

    /** Imports the rules of the file behind {@code url}; on failure answers false with the reason under "ERROR". */
    public boolean uploadRule(String url, JSONObject result) {
        List<JSONObject> rules;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            rules = readRules(in);
        } catch (IOException | JSONException e) {
            result.put("ERROR", "规则文件读取失败：" + e.getMessage());
            return false;
        }
        if (rules.isEmpty()) {
            result.put("ERROR", "文件中没有转换规则。");
            return false;
        }
        for (JSONObject rule : rules) {
            String number = rule.getString("number");
            DynamicObject[] existing = BusinessDataServiceHelper.load(storeEntity, "number,name,source,target,content",
                    new QFilter[]{new QFilter("number", "=", number)});
            DynamicObject row = existing.length > 0 ? existing[0] : BusinessDataServiceHelper.newDynamicObject(storeEntity);
            row.set("number", number);
            row.set("name", rule.getString("name"));
            row.set("source", rule.getString("source"));
            row.set("target", rule.getString("target"));
            row.set("content", rule.toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return true;
    }

    private static List<JSONObject> readRules(InputStream in) throws IOException {
        List<JSONObject> rules = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.isDirectory() || !entry.getName().endsWith(".json")) {
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = zip.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            Object parsed = JSON.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            JSONArray items = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
            if (parsed instanceof JSONObject) {
                items.add(parsed);
            }
            for (Object item : items) {
                if (item instanceof JSONObject && ((JSONObject) item).getString("number") != null) {
                    rules.add((JSONObject) item);
                }
            }
        }
        return rules;
    }
}
