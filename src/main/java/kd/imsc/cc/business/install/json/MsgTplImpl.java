/*
 * Keeps the message-template cache in step with template records written by a batch import.
 * beforeBatchImport loads the records that already exist for the incoming ids and holds them in
 * orginalTpls, keyed by primary key. afterBatchImport reloads each saved record and passes it to
 * updateCache. updateCache uses the held copy to delete the keys built from the old values, then
 * writes fresh entries from the new values. beforeBatchImport must therefore run before
 * afterBatchImport for the same ids; otherwise an edited template is handled as new and its old
 * keys stay cached.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 消息模版处理类
 *
 */
public class MsgTplImpl extends JsonSubPackageHandlerImpl {

	private static final Log logger = LogFactory.getLog(MsgTplImpl.class);

	/**
	 * Field names of the msg_template entity, used for every read in updateCache; MSG_TEMPLATE is
	 * the entity both load calls use.
	 */
	private static final String NUMBER = "number";
	private static final String MSGTYPE = "msgtype";
	private static final String MSGCHANNEL = "msgchannel";
	private static final String MSGENTITY = "msgentity";
	private static final String MSGSCENE = "msgscene";
	private static final String MSGTEMPLATE = "msgtemplate";
	private static final String BIZPLUGIN = "bizPlugin";
	private static final String TPLCONTENT = "tplContent";
	private static final String MSG_TEMPLATE = "msg_template";

	/**
	 * 保存前的模版，按主键；修改状态下按其原值删除缓存
	 */
	private final Map<Object, DynamicObject> orginalTpls = new HashMap<>();

	@Override
	protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, JsonInstallingInfoRecord installInfoRecord,
			String dataImportType) {
		// The parent's handling runs first, then the pre-save snapshot is taken, so the stored
		// copies still hold the values that the import is about to overwrite.
		super.beforeBatchImport(idList, dataMap, installInfoRecord, dataImportType);
		// Only ids already in the database come back from the load, so templates new to this
		// import get no map entry and updateCache treats them as additions.
		for (DynamicObject orginalTpl : BusinessDataServiceHelper.load(idList.toArray(),
				MetadataServiceHelper.getDataEntityType(MSG_TEMPLATE))) {
			orginalTpls.put(orginalTpl.getPkValue(), orginalTpl);
		}
	}

	@Override
	protected void afterBatchImport(List<Object> idList, JSONObject dataMap, JsonInstallingInfoRecord installInfoRecord) {
		//更新缓存
		DynamicObject[] msgTpls = BusinessDataServiceHelper.load(idList.toArray(),
				MetadataServiceHelper.getDataEntityType(MSG_TEMPLATE));
		// Each record is reloaded after saving, so the cache is built from the values the import
		// actually stored.
		for (DynamicObject msgTpl : msgTpls) {
			updateCache(msgTpl);
		}

	}

	/**
	 * Refreshes the template cache for one saved template. Records that already existed have their
	 * old keys, from the values loaded before the save, removed first, then every key is written
	 * again from the current values.
	 */
	private void updateCache(DynamicObject msgTpl) {
		//更新缓存
		DynamicObject orginalTpl = orginalTpls.remove(msgTpl.getPkValue());
		boolean isModify = orginalTpl != null;
		//新增状态下无需删除缓存
		if (isModify) {
			// The scene field holds a comma-separated list, and every scene has its own cache key;
			// for example, "a,b" yields two scene keys plus the number key.
			String[] orginalScene = orginalTpl.getString(MSGSCENE).split(",");
			// 改之前的实体
			String orginalEntity = orginalTpl.getDynamicObject(MSGENTITY).getString(NUMBER);
			String orginalType = orginalTpl.getString(MSGTYPE);
			String orginalChannel = orginalTpl.getString(MSGCHANNEL);

			// Sized for one key per scene plus room for the template-number key.
			List<String> cacheKeys = new ArrayList<>(orginalScene.length * 2);
			for (String scene : orginalScene) {
				cacheKeys.add(MsgServiceCacheHelper.getTemplateCacheKey(orginalType, orginalChannel, scene, orginalEntity));
			}
			// 添加key
			String number = orginalTpl.getString(NUMBER);
			// The number key is deleted only when a number was set, matching the condition under
			// which it is written further down.
			if (StringUtils.isNotBlank(number)) {
				cacheKeys.add(MsgServiceCacheHelper.getTemplateCacheKey(number));
			}

			String[] deleteCacheKeys = cacheKeys.toArray(new String[0]);
			// All stale keys go in one call before any new entry is written, so a scene dropped
			// from the list leaves no entry behind.
			MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
			logger.info("修改状态下删除的key--" + Arrays.toString(deleteCacheKeys));
		}

		String bizPlugin = msgTpl.getString(BIZPLUGIN);
		String entityNumber = msgTpl.getDynamicObject(MSGENTITY).getString(NUMBER);
		String msgType = msgTpl.getString(MSGTYPE);
		String msgChannel = msgTpl.getString(MSGCHANNEL);
		String msgScene = msgTpl.getString(MSGSCENE);
		String templateNumber = msgTpl.getString(NUMBER);

		// 替换当前语言
		ILocaleString msgTplStr = msgTpl.getLocaleString(MSGTEMPLATE);
		// The new locale string copies every language value of the template and adds an extra
		// "commonlang" entry holding the text for the current request language.
		ILocaleString tplContent = new LocaleString();
		tplContent.putAll(msgTplStr);
		tplContent.put("commonlang", msgTplStr.get(Lang.get().toString()));
		// One payload (content, plugin, template number) is shared by every key written below.
		Map<String, Object> cacheData = new HashMap<>(8);
		cacheData.put(TPLCONTENT, SerializationUtils.toJsonString(tplContent));
		cacheData.put(BIZPLUGIN, bizPlugin);
		cacheData.put("tplNumber", templateNumber);

		// 更新缓存
		String[] sceneArray = msgScene.split(",");
		// The same serialized payload is stored once for each scene under the key built from type,
		// channel, scene and entity.
		for (String scene : sceneArray) {
			MsgServiceCacheHelper.putTemplateCache(msgType, msgChannel, scene, entityNumber,
					SerializationUtils.toJsonString(cacheData));
		}

		// 存储消息模板编号
		if (StringUtils.isNotBlank(templateNumber)) {
			// A second copy is stored under the template number alone, so the template can also be
			// found by its number.
			MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(cacheData));
		}
	}


}
