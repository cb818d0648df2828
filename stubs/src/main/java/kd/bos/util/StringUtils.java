// Stand-in for the host platform (not the real kd.bos API): string helpers.
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotNull(String s) {
        return s != null;
    }

    /** null becomes "", anything else its text. */
    public static String getStringValue(Object o) {
        return o == null ? "" : o.toString();
    }
}
