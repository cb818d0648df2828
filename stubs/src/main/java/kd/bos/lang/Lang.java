// Stand-in for the host platform (not the real kd.bos API): the languages, the current one taken from RequestContext.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    /** e.g. zh_CN for {@code zh_CN} */
    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }

    /** e.g. "zh-CN" */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
