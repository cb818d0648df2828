/*
 * Static helpers that turn an exception into its stack trace text, format an elapsed time, and
 * complete a relative temporary file address with the current domain.
 */
package kd.imsc.cc.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.url.UrlService;

/**
 * 通用工具
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 异常详细信息（含堆栈）
     *
     * @param e 异常
     * @return 异常堆栈文本
     */
    public static String getExceptionDetailInfo(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 耗时，格式 时:分:秒.毫秒，如 00:01:05.120
     *
     * @param start 开始时间（毫秒）
     * @param end   结束时间（毫秒）
     * @return 耗时文本
     */
    public static String getUsedTime(long start, long end) {
        // A negative span is clamped to zero, so an end before the start gives 00:00:00.000.
        // Example: 3725120 ms gives 1 hour, 2 minutes, 5 seconds and 120 ms, printed as
        // 01:02:05.120. Hours are not wrapped, so 100 hours prints as 100.
        long used = Math.max(end - start, 0L);
        long hours = used / 3600000L;
        long minutes = used / 60000L % 60;
        long seconds = used / 1000L % 60;
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, used % 1000L);
    }

    /**
     * 引入页面可用的地址：临时文件的相对地址补全为带域名的绝对地址
     *
     * @param url 文件地址
     * @return 绝对地址
     */
    public static String checkUrl(String url) {
        // Only a non-null address that starts with tempfile and contains no http gets the domain
        // prefix. Anything else, including null, is returned unchanged.
        if (url != null && url.startsWith("tempfile") && !url.contains("http")) {
            return UrlService.getDomainContextUrl() + "/" + url;
        }
        return url;
    }
}
