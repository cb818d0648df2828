/*
 * Formats content-package info for display. Industry, domain and classification texts are split on
 * ASCII or full-width commas into trimmed, non-empty values. They come back either as a list or
 * rejoined with ASCII commas. Language tags are rewritten as codes, and Base64 images in rich text
 * are moved into temporary files.
 */
package kd.imsc.cc.business.utils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * 内容包信息展示工具类
 */
public class ResourceInfoUtil {

    /**
     * 富文本中的Base64图片：src="data:image/png;base64,...."
     */
    private static final Pattern BASE64_IMAGE = Pattern.compile("src=([\"'])data:image/([a-zA-Z0-9+.-]+);base64,([^\"']+)\\1");

    private static final String SEPARATOR = ",";

    private ResourceInfoUtil() {
    }

    /**
     * 适用行业
     *
     * @param industry 逗号分隔的行业
     * @param asList   true 返回列表，false 返回逗号分隔的文本
     * @return 行业
     */
    public static Object getIndustry(String industry, Boolean asList) {
        // Example: "制造，零售, " gives ["制造","零售"] as a list, or "制造,零售" as text.
        return format(split(industry), asList);
    }

    /**
     * 适用领域
     *
     * @param domains 领域
     * @param asList  true 返回列表，false 返回逗号分隔的文本
     * @return 领域
     */
    public static Object getDomain(List<String> domains, Boolean asList) {
        List<String> values = new ArrayList<>();
        if (domains != null) {
            for (String domain : domains) {
                // Each domain entry may hold several comma-separated values, and all are flattened
                // into one list; a null list gives an empty result.
                values.addAll(split(domain));
            }
        }
        return format(values, asList);
    }

    /**
     * 列表中显示的领域
     *
     * @param domains 领域
     * @return 逗号分隔的文本
     */
    public static Object getDomainFromList(List<String> domains) {
        return getDomain(domains, Boolean.FALSE);
    }

    /**
     * 类型
     *
     * @param classification 逗号分隔的类型
     * @param asList         true 返回列表，false 返回逗号分隔的文本
     * @return 类型
     */
    public static Object getClassification(String classification, Boolean asList) {
        return format(split(classification), asList);
    }

    /**
     * 语言标识转为语言编码，如 zh-CN 转为 zh_CN
     *
     * @param lang 语言标识
     * @return 语言编码
     */
    public static String toLanguageCode(String lang) {
        // Only hyphens change: " zh-CN " becomes "zh_CN".
        return lang == null ? null : lang.trim().replace('-', '_');
    }

    /**
     * 富文本中的Base64图片存为临时文件，图片地址改为临时文件地址
     *
     * @param html 富文本
     * @return 转换后的富文本
     */
    public static String convertFromBase64Image(String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = BASE64_IMAGE.matcher(html);
        StringBuffer sb = new StringBuffer();
        int index = 0;
        while (matcher.find()) {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped image data still decodes.
            byte[] bytes = Base64.getMimeDecoder().decode(matcher.group(3));
            // Each image gets a name built from a running index and its subtype, such as
            // image0.png, then image1.jpeg. The cached file lives for 3600 seconds, so the
            // rewritten HTML shows the images for about an hour.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("image" + (index++) + "." + matcher.group(2), bytes, 3600);
            // The quote character from group 1 is reused so the attribute stays well formed.
            // quoteReplacement stops a $ or \ in the URL from being read as a group reference.
            String src = "src=" + matcher.group(1) + CommonUtils.checkUrl(url) + matcher.group(1);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(src));
        }
        // appendTail copies the text after the last image, so HTML without images comes back
        // unchanged.
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static List<String> split(String text) {
        List<String> values = new ArrayList<>();
        if (text != null) {
            for (String value : text.split("[,，]")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    private static Object format(List<String> values, Boolean asList) {
        // Only Boolean.TRUE gives a list; null or false gives the joined text, and an empty list
        // gives "".
        return Boolean.TRUE.equals(asList) ? values : String.join(SEPARATOR, values);
    }
}
