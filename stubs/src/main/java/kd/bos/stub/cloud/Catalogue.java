// Stand-in for the cloud content centre (not the real service): the catalogue folder - one "<number>.json" detail and
// one "<number>.zip" package per content package, and optional "functions.json".
// Setting: stub.cloud.catalog - the folder (default "example/catalog").
package kd.bos.stub.cloud;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

final class Catalogue {

    private Catalogue() {
    }

    static File folder() {
        return new File(System.getProperty("stub.cloud.catalog", "example/catalog"));
    }

    static JSONObject read(String fileName) {
        File file = new File(folder(), fileName);
        if (!file.isFile()) {
            return null;
        }
        try {
            return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every package detail, in number order. */
    static List<JSONObject> all() {
        File[] files = folder().listFiles((dir, name) -> name.endsWith(".json") && !"functions.json".equals(name));
        List<JSONObject> list = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                JSONObject detail = read(file.getName());
                if (detail != null && detail.containsKey("pkgNumber")) {
                    list.add(detail);
                }
            }
        }
        return list;
    }

    static JSONObject ok(Object data) {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    static JSONObject fail(int errorCode, String message) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("errorCode", errorCode);
        result.put("message", message);
        return result;
    }
}
