/*
 * Static helpers for content-detail forms: laying out up to six scene labels, building messages
 * for a content package that does not support the current language, and finding the highest
 * numeric industry version. The language helpers read the current language from RequestContext and
 * resolve names from the inte_language entity. getMaxVersion reads the meta database directly and
 * ranks the results with versionComparator.
 */
package kd.imsc.cc.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.cc.business.iprm.IprmHelper;
import kd.imsc.cc.business.utils.ResourceInfoUtil;
import kd.imsc.cc.common.model.ContentDetailModel;

public class ContentHelper {

    private static Log logger = LogFactory.getLog(ContentHelper.class);

    /**
     * Fills labels scene1 to scene5 from the first five entries; blank entries among them are
     * hidden. With more than five, scene6 shows "+N" plus a hover tip listing the extra entries
     * joined by commas, so seven scenes give "+2" and a tip with the sixth and seventh. With fewer
     * than five, say three, scene4 and scene5 are hidden along with scene6. A null list hides all
     * six.
     */
    public static void setScene(List<String> sceneList, IFormView view) {
        if (sceneList == null) {
            sceneList = new ArrayList(); // 场景库为空
        }
        int noScene = 0;
        if (sceneList.size() > 5) {
            Label label = (Label)view.getControl("scene6");
            label.setText(String.format("+%s", sceneList.size() - 5));
            StringBuilder st = new StringBuilder();
            for (int i = 5; i < sceneList.size(); i++) {
                st.append(sceneList.get(i)).append(',');
            }
            // Drops the trailing comma; this branch has at least one extra entry, so a comma is
            // always present.
            st.deleteCharAt(st.lastIndexOf(","));
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(st.toString()));
            tips.setTriggerType("hover");
            tips.setShowIcon(false);
            label.addTips(tips);
        } else {
            noScene = 5 - sceneList.size();
            view.setVisible(Boolean.FALSE, new String[] {"scene6"});
        }
        List<String> sceneVisibleList = new ArrayList(10);
        List<String> sceneNoVisibleList = new ArrayList(10);
        for (int i = 1; i <= sceneList.size() && i <= 5; i++) {
            String sceneValue = sceneList.get(i - 1);
            if (!StringUtils.isEmpty(sceneValue)) {
                sceneVisibleList.add(String.format("scene%s", i));
                Label label = (Label)view.getControl(String.format("scene%s", i));
                label.setText(sceneValue);
            } else {
                sceneNoVisibleList.add(String.format("scene%s", i));
            }
        }
        // 若应用场景不足5个，则隐藏缺少的应用场景
        if (noScene != 0) {
            for (int i = 1; i <= noScene; i++) {
                sceneNoVisibleList.add(String.format("scene%s", sceneList.size() + i));
            }
        }
        view.setVisible(Boolean.TRUE, sceneVisibleList.toArray(new String[0]));
        view.setVisible(Boolean.FALSE, sceneNoVisibleList.toArray(new String[0]));
    }

    /**
     * Looks up the current language's display name, using the locale's toString form (e.g. zh_CN)
     * as the inte_language number, and formats it into the not-supported message.
     */
    public static String getLanguageAuthenTips() {
        Lang lang = RequestContext.get().getLang();
        String langTag = lang.getLocale().toString();
        DynamicObject langObj = QueryServiceHelper.queryOne("inte_language", "name",
            new QFilter[] {new QFilter("number", "=", langTag)});
        return String
            .format(
                ResManager.loadKDString("当前内容包不支持“%1$s”", "ContentHelper_0",
                    "imsc-cc", new Object[] {}),
                langObj.getString("name"));
    }

    /**
     * Returns "" when the content declares no supported languages. Otherwise the message names the
     * current language and the supported ones, joined by "/". Language tags are passed through
     * toLanguageCode before they are matched against language numbers.
     */
    public static String languageAuthenTips(ContentDetailModel detailModel) {
        String supportlanguage = detailModel.getSupportlanguage();
        if (StringUtils.isBlank(supportlanguage)) {
            return "";
        }
        Lang lang = RequestContext.get().getLang();
        String langTag = lang.getLangTag();
        String[] supportlanguages = supportlanguage.split(",");
        List<String> langList = new ArrayList();
        for (String suLang : supportlanguages) {
            if (!StringUtils.isBlank(suLang)) {
                langList.add(ResourceInfoUtil.toLanguageCode(suLang));
            }
        }
        String currentLang = ResourceInfoUtil.toLanguageCode(langTag);
        DynamicObject curDyn =
            BusinessDataServiceHelper.loadSingle("inte_language", "id,name",
                new QFilter[] {new QFilter("number", "=", currentLang)});
        DynamicObject[] supportDyns = BusinessDataServiceHelper.load("inte_language", "id,name",
            new QFilter[] {new QFilter("number", "in", langList)});

        // Names come from this id-to-name map rather than the loaded name field. Supported
        // languages are joined in the order load returns them.
        Map<Long, String> localeNameMap = IprmHelper.getLocalNameMap();

        String supportLangname = Arrays.stream(supportDyns)
            .map(e -> localeNameMap.get(e.get("id")))
            .collect(Collectors.joining("/"));

        return String.format(ResManager.loadKDString(
            "当前内容包不支持“%1$s”，请将系统语言切换为“%2$s”再加载。",
            "MyContentPlugin_12", "imsc-cc", new Object[] {}), localeNameMap.get(curDyn.get("id")),
            supportLangname);
    }

    /**
     * Returns the highest version among rows whose product number starts with "constellation_".
     * Returns null when there are none, when none are purely dotted numbers, or when the query or
     * comparison throws; the exception is logged at info level.
     */
    public static String getMaxVersion() {
        String sql =
            "select fversion from t_bas_industry_version where fproductnumber like 'constellation_%';";
        List<String> versions = new ArrayList<>();
        try {
            DB.query(DBRoute.meta, sql, resultSet -> {
                while (resultSet.next()) {
                    String version = resultSet.getString("fversion");
                    if (StringUtils.isNotBlank(version)) {
                        versions.add(version.trim());
                    }
                }
                return null;
            });

            // 过滤掉非数字版本和非法版本字符串
            return versions.stream()
                .filter(version -> version.matches("\\d+(\\.\\d+)*"))
                .max(versionComparator())
                .orElse(null);

        } catch (Exception e) {
            logger.info("查询发布版本信息异常...", e);
        }
        return null;
    }

    /**
     * Compares dotted numeric versions segment by segment as integers, so "1.10" ranks above
     * "1.9". When one version is a prefix of the other, the longer wins, e.g. "2.1.0" above "2.1".
     * A segment too large for an int makes parseInt throw NumberFormatException.
     */
    public static Comparator<String> versionComparator() {
        return (ver1, ver2) -> {
            String[] parts1 = ver1.split("\\.");
            String[] parts2 = ver2.split("\\.");
            for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
                int num1 = Integer.parseInt(parts1[i]);
                int num2 = Integer.parseInt(parts2[i]);
                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            }
            return Integer.compare(parts1.length, parts2.length);
        };
    }

}
