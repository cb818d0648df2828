/*
 * Keeps per-user favorites of content numbers in the cc_collect entity and drives the favorite
 * icons on pages. It checks, lists, adds and removes records, then notifies the user and refreshes
 * the view. An add is preceded by an existence check, so repeated clicks keep one record per
 * number and user. Removal goes through a confirm dialog whose answer arrives in the calling
 * plugin's confirmCallBack. Both lookups and deletes match on number and user through the shared
 * filters helper.
 */
package kd.imsc.cc.formplugin.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 内容收藏：收藏记录保存在本地（cc_collect），云内容列表把它作为收藏过滤条件发给云端
 */
public class CollectHelper {

    private static final Log LOGGER = LogFactory.getLog(CollectHelper.class);

    private static final String ENTITY_COLLECT = "cc_collect";

    private CollectHelper() {
    }

    /**
     * 用户是否收藏了该内容
     */
    public static boolean isCollect(String number, long userId) {
        // True when a record with both this number and this user is found.
        return BusinessDataServiceHelper.loadSingle(ENTITY_COLLECT, filters(number, userId)) != null;
    }

    /**
     * 用户收藏的内容编码
     */
    public static List<String> getCollectNumbers(long userId) {
        List<String> numbers = new ArrayList<>();
        // Loads only the number field. A user with no records gets an empty list, and duplicate
        // records would give duplicate numbers.
        for (DynamicObject collectObj : BusinessDataServiceHelper.load(ENTITY_COLLECT, "number",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            numbers.add(collectObj.getString("number"));
        }
        return numbers;
    }

    /**
     * 收藏或取消收藏
     *
     * @param isCollect true 收藏，false 取消收藏
     * @return 是否成功（内容编码为空或取消一个不存在的收藏为失败）
     */
    public static boolean collect(String number, long userId, boolean isCollect) {
        // A blank number fails before any data access.
        if (StringUtils.isBlank(number)) {
            return false;
        }
        if (!isCollect) {
            // Every record matching the number and user is deleted, and the result is true only
            // when the delete count is above zero.
            return DeleteServiceHelper.delete(ENTITY_COLLECT, filters(number, userId)) > 0;
        }
        // The check before saving stops a second click from adding another record. An existing
        // favorite still returns true.
        if (!isCollect(number, userId)) {
            DynamicObject collectObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_COLLECT);
            collectObj.set("number", number);
            collectObj.set("user", userId);
            SaveServiceHelper.save(new DynamicObject[]{collectObj});
        }
        return true;
    }

    /**
     * 点击收藏图标：收藏后提示并刷新页面
     */
    public static void collectClick(String number, String formId, IFormView view) {
        LOGGER.info("收藏内容{}，页面{}", number, formId);
        // With true passed in, collect returns false only for a blank number. The view is
        // refreshed either way.
        if (collect(number, RequestContext.get().getCurrUserId(), true)) {
            view.showSuccessNotification(ResManager.loadKDString("收藏成功。", "CollectHelper_0", "imsc-cc"));
        }
        view.invokeOperation("refresh");
    }

    /**
     * 点击已收藏图标：确认后由插件的 confirmCallBack（回调标识“cancelcollect”）取消收藏
     */
    public static void cancelCollectClick(String number, String formId, IFormView view, String pluginName) {
        LOGGER.info("取消收藏内容{}，页面{}", number, formId);
        // Button captions are keyed by MessageBoxResult values, relabeling the Cancel and Yes
        // buttons.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CollectHelper_1", "imsc-cc"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "CollectHelper_2", "imsc-cc"));
        // The content number travels with the confirm as JSON custom data, so the callback under
        // the key cancelcollect can read it back as contentNumber.
        Map<String, String> params = new HashMap<>(2);
        params.put("contentNumber", number);
        // The tip shows the name field of the current view's data entity, so the view's model must
        // have a name field.
        String confirmTip = String.format(ResManager.loadKDString("云内容“%s”，请确认是否取消收藏？", "CollectHelper_3", "imsc-cc"),
                view.getModel().getDataEntity().getString("name"));
        view.showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("cancelcollect", pluginName), btnNameMaps, SerializationUtils.toJsonString(params));
    }

    /**
     * Builds the two conditions shared by lookup and delete: the number and the user must both
     * match.
     */
    private static QFilter[] filters(String number, long userId) {
        return new QFilter[]{new QFilter("number", "=", number), new QFilter("user", "=", userId)};
    }
}
