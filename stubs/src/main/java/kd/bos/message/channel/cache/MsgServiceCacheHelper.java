// Stand-in for the host platform (not the real kd.bos API): the message-template cache, kept in memory.
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgServiceCacheHelper {
    private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<>();

    private MsgServiceCacheHelper() {
    }

    public static String getTemplateCacheKey(String msgType, String msgChannel, String scene, String entityNumber) {
        return String.join(".", "msgtpl", msgType, msgChannel, scene, entityNumber);
    }

    public static String getTemplateCacheKey(String templateNumber) {
        return "msgtpl.number." + templateNumber;
    }

    public static void putTemplateCache(String msgType, String msgChannel, String scene, String entityNumber, String data) {
        TEMPLATES.put(getTemplateCacheKey(msgType, msgChannel, scene, entityNumber), data);
    }

    public static void putTemplateCache(String templateNumber, String data) {
        TEMPLATES.put(getTemplateCacheKey(templateNumber), data);
    }

    /** What putTemplateCache kept under the scene key, null when absent. */
    public static String getTemplateCache(String msgType, String msgChannel, String scene, String entityNumber) {
        return TEMPLATES.get(getTemplateCacheKey(msgType, msgChannel, scene, entityNumber));
    }

    /** What putTemplateCache kept under the template number, null when absent. */
    public static String getTemplateCache(String templateNumber) {
        return TEMPLATES.get(getTemplateCacheKey(templateNumber));
    }

    public static void deleteCache(String[] keys) {
        for (String key : keys) {
            TEMPLATES.remove(key);
        }
    }
}
