/*
 * After event subscriptions are imported, loads them again by their ids and groups their event
 * numbers by the text before the first dot. Each group is then added to a set in the "workflow"
 * distributed cache, under a key built from the current account id and the group name.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 事件订阅处理
 *
 */
public class EventSubscriptionImpl extends JsonSubPackageHandlerImpl {
    /**
     * 批量导入数据后执行的操作
     *
     * @param ids
     * @param dataMap
     * @param installInfoRecord
     */
    @Override
    protected void afterBatchImport(List<Object> ids, JSONObject dataMap, JsonInstallingInfoRecord installInfoRecord) {
        // 按事件分组，将已保存的事件订阅记入分布式缓存
        DynamicObject[] savedSubscriptions =
                BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(
                        "evt_subscription"));
        // Sized to the number of ids, which bounds the number of distinct groups.
        Map<String, List<String>> needCachedEvtNumMap = new HashMap<>(ids.size());
        for (DynamicObject o : savedSubscriptions) {
            String evtNumber = o.getString("eventnumber");
            String groupNumber;
            // For example, "wf.audit.done" is grouped under "wf", while "submit" has no dot and
            // goes to "defaultGroup".
            if (evtNumber.contains(".")) {
                groupNumber = evtNumber.split("\\.")[0];
            } else {
                groupNumber = "defaultGroup";
            }
            List<String> groupEvents = needCachedEvtNumMap.get(groupNumber);
            if (groupEvents == null) {
                groupEvents = new ArrayList<>();
                needCachedEvtNumMap.put(groupNumber, groupEvents);
            }
            // Event numbers are appended in load order, and the same number can appear more than
            // once in a group's list.
            groupEvents.add(evtNumber);
        }
        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow",
                        new DistributeCacheHAPolicy());
        StringBuilder sb = new StringBuilder();
        // 拼接key
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
        Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNumMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
            // For example, account "acc1" and group "wf" give the key "acc1.evt.cacheEvent.wf".
            String cacheKey = String.format("%s.%s", sb, entry.getKey());
            // Integer.MAX_VALUE is passed as the timeout argument for every group's set.
            cache.addToSet(cacheKey, entry.getValue()
                    .toArray(new String[0]), Integer.MAX_VALUE);
        }

    }
}
