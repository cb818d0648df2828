// Stand-in for the cloud content centre (not the real service): package detail, filtered and paged list, count,
// download address, browse counting, install-log receipt and scores, computed from the catalogue folder (see
// Catalogue) plus what this process received. Detail files hold the fields of the detail model and, for the
// list filters, "industryNum", "domainNum", "themeNum", "countryNum", "schemeNum" (comma-separated numbers) and
// "supportlanguage". Answers are {success, data} or {success:false, errorCode, message}; 5001 = no such package.
package kd.bos.stub.cloud;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;

public class ContentCenterService {
    private static final int NOT_FOUND = 5001;
    private final Map<String, Integer> browseCounts = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> installLogs = new CopyOnWriteArrayList<>();
    private final Map<String, List<Double>> scores = new ConcurrentHashMap<>();

    public JSONObject getDetail(Map<String, Object> header) {
        String number = String.valueOf(header.get("pkgNum"));
        JSONObject detail = Catalogue.read(number + ".json");
        if (detail == null) {
            return Catalogue.fail(NOT_FOUND, "content package " + number + " not found");
        }
        withComputedFields(detail);
        Object files = detail.get("pInfoContent");
        if (files != null && !(files instanceof String)) {
            detail.put("pInfoContent", JSON.toJSONString(files));
        }
        if ("0".equals(header.get("need_pic"))) {
            detail.remove("picList");
        }
        detail.put("mappingVersion", mapsVersion(detail));
        detail.put("mappingLang", mapsLang(detail));
        return Catalogue.ok(detail);
    }

    public JSONObject getList(Map<String, Object> query) {
        int pageIndex = ((Number) query.get("pageIndex")).intValue();
        int pageSize = ((Number) query.get("pageSize")).intValue();
        List<JSONObject> matches = filter(query);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = pageIndex * pageSize; i < matches.size() && i < (pageIndex + 1) * pageSize; i++) {
            JSONObject detail = withComputedFields(matches.get(i));
            JSONObject row = new JSONObject();
            for (String key : Arrays.asList("contentId", "pkgName", "pkgNumber", "pkgSummery", "grade", "adaindustry",
                    "domain", "classification", "createTeam")) {
                row.put(key, detail.get(key));
            }
            rows.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("cloudList", rows);
        data.put("total", matches.size());
        return Catalogue.ok(data);
    }

    public JSONObject getCount(Map<String, Object> query) {
        return Catalogue.ok(filter(query).size());
    }

    /** The address of the package zip (a file URL). */
    public JSONObject download(Map<String, Object> params) throws MalformedURLException {
        File zip = new File(Catalogue.folder(), params.get("pkgNum") + ".zip");
        if (!zip.isFile()) {
            return Catalogue.fail(NOT_FOUND, "content package " + params.get("pkgNum") + " not found");
        }
        return Catalogue.ok(zip.getAbsoluteFile().toURI().toURL().toString());
    }

    public JSONObject recordBrowse(Map<String, Object> params) {
        String number = String.valueOf(params.get("pkgNum"));
        if (Catalogue.read(number + ".json") == null) {
            return Catalogue.fail(NOT_FOUND, "content package " + number + " not found");
        }
        return Catalogue.ok(browseCounts.merge(number, 1, Integer::sum));
    }

    /** Receives an install log ({number, lognunber, pkgname, ...}); answers how many this package has now. */
    public JSONObject receiveInstallLog(Map<String, Object> log) {
        installLogs.add(log);
        return Catalogue.ok(installCount(String.valueOf(log.get("number"))));
    }

    /** Records a score of 0 to 5 ({pkgNum, score}); answers the package's new grade. */
    public JSONObject score(Map<String, Object> params) {
        String number = String.valueOf(params.get("pkgNum"));
        JSONObject detail = Catalogue.read(number + ".json");
        double score = Double.parseDouble(String.valueOf(params.get("score")));
        if (detail == null) {
            return Catalogue.fail(NOT_FOUND, "content package " + number + " not found");
        }
        if (score < 0 || score > 5) {
            return Catalogue.fail(5002, "score must be between 0 and 5");
        }
        scores.computeIfAbsent(number, k -> new CopyOnWriteArrayList<>()).add(score);
        return Catalogue.ok(withComputedFields(detail).getString("grade"));
    }

    private long installCount(String number) {
        return installLogs.stream().filter(l -> number.equals(String.valueOf(l.get("number")))).count();
    }

    /** Install count, grade (mean of the scores received, else the catalogue's) and browse count. */
    private JSONObject withComputedFields(JSONObject detail) {
        String number = detail.getString("pkgNumber");
        detail.put("loadTimes", detail.getIntValue("loadTimes") + installCount(number));
        List<Double> received = scores.getOrDefault(number, Collections.emptyList());
        if (!received.isEmpty()) {
            detail.put("grade", String.format(Locale.ROOT, "%.1f",
                    received.stream().mapToDouble(Double::doubleValue).average().orElse(0)));
        } else if (detail.getString("grade") == null) {
            detail.put("grade", "0");
        }
        detail.put("browseTimes", detail.getIntValue("browseTimes") + browseCounts.getOrDefault(number, 0));
        return detail;
    }

    private List<JSONObject> filter(Map<String, Object> query) {
        String keyword = text(query.get("filterKey")).toLowerCase(Locale.ROOT);
        List<String> collected = numbers(query.get("collectFilter"));
        return Catalogue.all().stream()
                .filter(d -> overlaps(d.get("industryNum"), query.get("industry")))
                .filter(d -> overlaps(d.get("domainNum"), query.get("domain")))
                .filter(d -> overlaps(d.get("themeNum"), query.get("theme")))
                .filter(d -> overlaps(d.get("supportlanguage"), query.get("supportLang")))
                .filter(d -> overlaps(d.get("countryNum"), query.get("country")))
                .filter(d -> overlaps(d.get("schemeNum"), query.get("schemeFilter")))
                .filter(d -> text(query.get("collectFilter")).isEmpty() || collected.contains(d.getString("pkgNumber")))
                .filter(d -> keyword.isEmpty() || searchText(d).contains(keyword))
                .collect(Collectors.toList());
    }

    private static String searchText(JSONObject detail) {
        StringBuilder sb = new StringBuilder();
        sb.append(detail.getString("pkgName")).append('\n').append(detail.getString("pkgNumber")).append('\n')
                .append(detail.getString("pkgSummery"));
        Object files = detail.get("pInfoContent");
        if (files instanceof String) {
            files = JSON.parse((String) files);
        }
        if (files instanceof JSONObject) {
            files = ((JSONObject) files).get("files");
        }
        if (files instanceof JSONArray) {
            for (Object file : (JSONArray) files) {
                JSONObject f = (JSONObject) file;
                sb.append('\n').append(f.getString("businessObjectType")).append('\n').append(f.getString("billName"));
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** No wanted value means no filter; otherwise one of the package's values must be wanted. */
    private static boolean overlaps(Object has, Object wanted) {
        List<String> want = numbers(wanted);
        return want.isEmpty() || numbers(has).stream().anyMatch(want::contains);
    }

    /** Comma-separated text or a JSON array, as trimmed non-empty values. */
    private static List<String> numbers(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(String::valueOf).collect(Collectors.toList());
        }
        String s = text(value).trim();
        if (s.startsWith("[")) {
            return JSON.parseArray(s, String.class);
        }
        return Arrays.stream(s.split(",")).map(String::trim).filter(v -> !v.isEmpty()).collect(Collectors.toList());
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** The constellation version (three parts) is listed, or the package is backwards compatible from a lower one. */
    private static boolean mapsVersion(JSONObject detail) {
        Optional<Version> product = VersionService.getVersionInfos().stream()
                .filter(v -> v.getProductNumber().startsWith("constellation_")).findFirst();
        if (!product.isPresent()) {
            return true;
        }
        String[] parts = product.get().getVersion().split("\\.");
        String version = String.join(".", Arrays.copyOf(parts, Math.min(parts.length, 3)));
        List<String> listed = numbers(detail.get("starryVersion")).stream()
                .map(v -> v.startsWith("V") ? v.substring(1) : v).sorted(ContentCenterService::compareVersions)
                .collect(Collectors.toList());
        return listed.contains(version)
                || (detail.getBooleanValue("backwards") && !listed.isEmpty() && compareVersions(listed.get(listed.size() - 1), version) <= 0);
    }

    /** Compares versions part by part as numbers, so 5.10 is above 5.9. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    private static boolean mapsLang(JSONObject detail) {
        List<String> langs = numbers(detail.get("supportlanguage"));
        return langs.isEmpty() || langs.contains(RequestContext.get().getLang().name());
    }
}
