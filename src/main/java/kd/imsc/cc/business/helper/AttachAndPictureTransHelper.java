/*
 * Restores attachment and picture data into existing records of one entity during a package
 * import. uploadAttachTemp must run first for every attachment file: it caches each file's bytes
 * in the temp file cache and records the URL under "attTemUrl" in the shared result params.
 * importAttContent then parses a JSON file that names the entity and gives attachment and picture
 * data keyed by primary key, and loads those records. It hands attachments to uploadAttContent,
 * which uploads from the temp URLs and removes "attTemUrl" when done, and decodes base64 pictures
 * into the image service. Finally it saves all records once, and each failure is appended to the
 * result instead of thrown.
 */
package kd.imsc.cc.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.constants.ImportConstant;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.utils.FileUtils;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

/**
 * @Description 附件、图片数据
 */
public class AttachAndPictureTransHelper {
	/**
	 * 实体类型
	 */
	private static final String ENTITY_TYPE = "entityType";

	/**
	 * 还原图片、附件数据
	 * @param inputStream json文件流
	 * @param name 文件名
	 * @param sdpOutputParams 输出参数
	 */
	public static void importAttContent(InputStream inputStream, String name, SubDataInstallResult sdpOutputParams) {
		JSONObject dataJson;
		try {
			// The whole stream is read as UTF-8 before parsing, and OrderedField keeps keys in
			// file order; any read or parse error ends this file with a message in the result.
			String resStr = IOUtils.toString(() -> inputStream, Charsets.toCharset("UTF-8"));
			dataJson = JSON.parseObject(resStr, new TypeReference<JSONObject>() {}, Feature.OrderedField);
		} catch (Exception e) {
			//中间表返回的数据流异常，加载数据时的异常
			sdpOutputParams.append(String.format(ResManager.loadKDString("解析文件%s失败。", "AttachAndPictureTransHelper_0", "imsc-cc"), name) + e);
			return;
		}

		// A missing or null entityType stops the import of this file, because no metadata can be
		// found to load records with.
		if (!dataJson.containsKey(ENTITY_TYPE) || dataJson.get(ENTITY_TYPE) == null) {
			sdpOutputParams.append(String.format(ResManager.loadKDString("文件%s中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏。",
					"AttachAndPictureTransHelper_1", "imsc-cc"), name));
			return;
		}

		//当前转换的是哪个实体，目前附件字段里的内容只有文件id，还原数据时根据主键id来还原
		String entityNum = String.valueOf(dataJson.remove(ENTITY_TYPE));
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
		//图片数据
		JSONObject allPictureMap = dataJson.getJSONObject("allPictureMap");
		//附件数据
		JSONObject attContentMap = dataJson.getJSONObject("attContent");

		//查询数据
		//构造查询条件
		Set<Object> idList = new HashSet<>(2);
		if (attContentMap != null && !attContentMap.isEmpty()) {
			idList = attContentMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
		}
		if (allPictureMap != null && !allPictureMap.isEmpty()) {
			idList.addAll(allPictureMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet()));
		}

		// Only records that still exist come back; if none do, the method returns without saving
		// and without a message.
		DynamicObject[] datas = BusinessDataServiceHelper.load(idList.toArray(), entityType);
		if (datas.length == 0) {
			return;
		}

		// All loaded records share one entity type, so the first record's properties serve for
		// every record, including in uploadAttContent.
		DataEntityPropertyCollection properties = datas[0].getDataEntityType().getProperties();
		// The app id of the entity is fetched from the platform form service and passed on to each
		// attachment upload.
		String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{entityNum});
		//设置附件数据
		if (attContentMap != null && !attContentMap.isEmpty()) {
			AttachAndPictureTransHelper.uploadAttContent(datas, entityNum, appId, attContentMap, sdpOutputParams, properties);
		}
		//设置图片数据
		if (allPictureMap != null && !allPictureMap.isEmpty()) {
			FileService imageFileService = FileServiceFactory.getImageFileService();
			for (DynamicObject oneData : datas) {
				//主表主键id
				Object pkValue = oneData.getPkValue();
				//图片数据，
				JSONObject pictureMap = (JSONObject) allPictureMap.get(pkValue);
				// 只有附件、没有图片的数据
				if (pictureMap == null) {
					continue;
				}
				//key为字段的标识，value为base64字符串
				for (Map.Entry<String, Object> entry : pictureMap.entrySet()) {
					String keyName = entry.getKey();
					String value = (String) entry.getValue();
					// Every top-level property is checked for each picture key: a same-named field
					// is set directly and every entry property is searched recursively, so one key
					// fills every field of that name at any level.
					for (IDataEntityProperty property : properties) {
						String propertyName = property.getName();
						if (keyName.equals(propertyName)) {
							setFieldPicture(imageFileService, oneData, value, propertyName);
						} else if (property instanceof EntryProp) {
							setEntryPictures(imageFileService, oneData, keyName, value, propertyName);
						}
					}
				}
			}
		}
		// One save covers both the attachment and the picture changes; if it fails, the error goes
		// into the result and the method returns normally.
		try {
			SaveServiceHelper.save(datas);
		} catch (Exception e) {
			String error = String.format(ResManager.loadKDString("通过SaveServiceHelper.save()方法保存实体标识为“%1$s”的数据出现异常。", "AttachAndPictureTransHelper_2", "imsc-cc"), entityNum);
			sdpOutputParams.append(error + e);
		}
	}

	/**
	 * value is a base64 image. The field must already hold a stored path; the image is stored
	 * at that path with the current tenant, account and day.
	 */
	public static void setFieldPicture(FileService imageFileService, DynamicObject oneData, String value, String propertyName) {
		// Example path rewrite: "x/t0/a0/d0/p.png" becomes "x/<tenant>/<account>/<today as
		// yyyyMMdd>/p.png", and the last segment is used as the file name. A path with fewer than
		// four segments leaves the field unchanged and drops the image.
		byte[] decodedBytes = Base64.getDecoder().decode(value);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedBytes);
		String oldPath = (String) oneData.get(propertyName);
		String[] parts = oldPath.split("/");
		if (parts.length < 4) {
			return;
		}
		// 替换租户标识
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();

		parts[1] = tenantId;
		// 替换帐套id
		parts[2] = accountId;
		// 格式化为 yyyyMMdd
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		String currentDate = LocalDateTime.now().format(formatter);
		// 替换时间
		parts[3] = currentDate;
		FileItem item = new FileItem(parts[parts.length - 1], String.join("/", parts), inputStream);
		// The field is set to the path that the upload returns, not to the path built above.
		String newPath = imageFileService.upload(item);
		oneData.set(propertyName, newPath);
	}

	/**
	 * Walks an entry's rows and any nested entries, writing the same base64 image into every row's
	 * field named keyName. An empty entry is skipped, and the first row's properties are used for
	 * all rows.
	 */
	public static void setEntryPictures(FileService imageFileService, DynamicObject oneData, String keyName, String value, String propertyName) {
		DynamicObjectCollection entryData = oneData.getDynamicObjectCollection(propertyName);
		if (entryData.isEmpty()) {
			return;
		}
		DataEntityPropertyCollection properties = entryData.get(0).getDataEntityType().getProperties();
		for (DynamicObject rowData : entryData) {
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (keyName.equals(name)) {
					setFieldPicture(imageFileService, rowData, value, name);
				} else if (property instanceof EntryProp) {
					setEntryPictures(imageFileService, rowData, keyName, value, name);
				}
			}
		}
	}
	/**
	 * 上传附件
	 * @param datas           附件数据
	 * @param entityNum       实体标识
	 * @param appId           应用标识
	 * @param allAttContentMap 所有数据对应的附件
	 * @param sdpOutputParams  输出参数
	 * @param properties       数据属性
	 */
	public static void uploadAttContent(DynamicObject[] datas, String entityNum, String appId
			, JSONObject allAttContentMap, SubDataInstallResult sdpOutputParams, DataEntityPropertyCollection properties) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();

		//附件临时存储的URL
		Map<String, Object> param = sdpOutputParams.getParam();
		// The map from file content id to temp-cache URL is filled by uploadAttachTemp; if it is
		// absent, the empty map makes every file below skip for lack of a URL.
		Object attTemUrlObj = param.get("attTemUrl");
		Map<String, String> attTemUrlMap = new HashMap<>(16);
		if (attTemUrlObj != null) {
			attTemUrlMap = (Map<String, String>) attTemUrlObj;
		}

		for (DynamicObject dynamicObject : datas) {
			Object pkValue = dynamicObject.getPkValue();
			String pkValueStr = String.valueOf(pkValue);
			//需要清除原有文件服务里的附件数据，以防重复导入时报错重复
			AttachmentServiceHelper.remove(entityNum, pkValue);
			//查找id对应的附件数据
			if (!allAttContentMap.containsKey(pkValueStr) || allAttContentMap.get(pkValueStr) == null) {
				continue;
			}
			Map<String, Object> attContentMap = (Map<String, Object>) allAttContentMap.get(pkValueStr);

			//附件面板数据和附件字段数据
			if (attContentMap.containsKey("attap") && attContentMap.get("attap") != null) {
				//附件面板数据
				Map<String, Object> attApContentMap = (Map<String, Object>) attContentMap.get("attap");

				for (Map.Entry<String, Object> attApEntry : attApContentMap.entrySet()) {
					String attachApKey = attApEntry.getKey();
					// Each attachment panel key maps to a list of file maps, and the whole list is
					// sent to the panel upload in one call.
					List<Map<String, Object>> attachApValues = (List<Map<String, Object>>) attApEntry.getValue();
					if (attachApValues.isEmpty()) {
						continue;
					}
					for (Map<String, Object> attachApValue : attachApValues) {
						String fileContent = (String) attachApValue.get("fileContent");
						String fileName = (String) attachApValue.get("name");
						// fileContent holds the content id under which uploadAttachTemp stored the
						// file, which is how the file's temp URL is found.
						String tUrl = attTemUrlMap.get(fileContent);
						if (StringUtils.isEmpty(tUrl)) {
							continue;
						}
						//上传文件到金蝶文件服务上，获取url
						try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tUrl)) {
							String path = FileUtils.upload2FileService(fileName, entityNum, appId, fileService, inputStream);
							//覆盖之前的数据
							attachApValue.put("url", path);
						} catch (Exception e) {
							// A failed upload only adds a message: the entry still gets a new uid,
							// and it is still part of the list uploaded below, with whatever url
							// it had before.
							sdpOutputParams.append(String.format(ResManager.loadKDString("导入[%s]文件时发生未知错误。", "AttachAndPictureTransHelper_3", "imsc-cc"), fileName));
						}
						//防止上传附件面板的id和下一个重复
						attachApValue.put("uid", "rc-upload-" + DB.genGlobalLongId());
						//清楚临时文件内容
						attachApValue.remove("fileContent");
					}
					//保存附件面板字段数据，1个key对应多个value
					AttachmentServiceHelper.upload(entityNum, pkValue, attachApKey, attachApValues);
				}
			}

			if (attContentMap.containsKey("attfield") && attContentMap.get("attfield") != null) {
				//附件字段数据
				Map<String, Object> attFieldContentMap = (Map<String, Object>) attContentMap.get("attfield");
				//上传附件字段与附件面板，逻辑一致的
				Set<String> attachFields = attFieldContentMap.keySet();
				//循环主表字段，判断是否是附件字段
				for (IDataEntityProperty property : properties) {
					String propertyName = property.getName();
					if (attachFields.contains(propertyName)) {
						//表示这是是附件字段
						DynamicObjectCollection attFieldDatas = uploadAttFieldContent(dynamicObject, entityNum, appId, propertyName, attFieldContentMap, fileService, sdpOutputParams, attTemUrlMap);
						dynamicObject.set(property, attFieldDatas);
					} else if (property instanceof EntryProp) {
						//表示这是单据体
						uploadEntryAttField(dynamicObject, entityNum, appId, propertyName, attFieldContentMap, fileService, sdpOutputParams, attTemUrlMap);
					}
				}
			}
		}

		//清除缓存数据
		param.remove("attTemUrl");
	}

	/**
	 * 上传单据体附件字段的内容
	 *
	 * @param dynamicObject        行数据
	 * @param entityNum            实体标识
	 * @param appId                应用标识
	 * @param entryKey             单据体key
	 * @param attFieldContentMap   单据体下的附件内容数据
	 * @param fileService          文件服务
	 * @param sdpOutputParams      config中的信息和jsonParam传输过来的信息
	 * @param attTemUrlMap         附件内容临时地址
	 */
	public static void uploadEntryAttField(DynamicObject dynamicObject, String entityNum, String appId,
										   String entryKey, Map<String, Object> attFieldContentMap, FileService fileService,
										   SubDataInstallResult sdpOutputParams, Map<String, String> attTemUrlMap) {
		// Unlike setEntryPictures, this reads the properties of each row separately and recurses
		// into nested entries in the same way.
		DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(entryKey);
		//单据体下的所有附件字段
		Set<String> attachFields = attFieldContentMap.keySet();
		for (DynamicObject entry : entrys) {
			DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
			//循环单据体行字段，判断是否是附件字段
			for (IDataEntityProperty property : properties) {
				String propertyName = property.getName();
				if (attachFields.contains(propertyName)) {
					//表示这是是附件字段
					DynamicObjectCollection attFieldDatas = uploadAttFieldContent(entry, entityNum, appId, propertyName, attFieldContentMap,
							fileService, sdpOutputParams, attTemUrlMap);
					entry.set(property, attFieldDatas);
				} else if (property instanceof EntryProp) {
					//表示这是单据体
					uploadEntryAttField(entry, entityNum, appId, propertyName, attFieldContentMap, fileService, sdpOutputParams, attTemUrlMap);
				}
			}
		}
	}

	/**
	 * 在金蝶文件服务上上传附件内容，
	 * @param dynamicObject      行数据
	 * @param entityNum           实体标识
	 * @param appId               应用标识
	 * @param attFieldKey        附件字段的标识
	 * @param attFieldContentMap attContentMap中的内容
	 * @param fileService         文件服务
	 * @param sdpOutputParams     config中的信息和jsonParam传输过来的信息
	 * @param attTemUrlMap        附件内容临时地址
	 * @return 处理过的附件信息
	 */
	public static DynamicObjectCollection uploadAttFieldContent(DynamicObject dynamicObject, String entityNum, String appId,
																String attFieldKey, Map<String, Object> attFieldContentMap,
																FileService fileService, SubDataInstallResult sdpOutputParams,
																Map<String, String> attTemUrlMap) {

		// The existing attachment rows are cleared before any upload, so a re-import replaces them
		// instead of appending duplicates.
		DynamicObjectCollection attFieldDatas = dynamicObject.getDynamicObjectCollection(attFieldKey);
		//清除原有的，防止重复导入
		attFieldDatas.clear();

		List<Map<String, Object>> attachFieldValues = (List<Map<String, Object>>) attFieldContentMap.get(attFieldKey);
		if (attachFieldValues.isEmpty()) {
			return attFieldDatas;
		}

		for (Map<String, Object> attachFieldValue : attachFieldValues) {
			String fileName = (String) attachFieldValue.get("name");
			String fileContent = (String) attachFieldValue.get("fileContent");
			String tUrl = attTemUrlMap.get(fileContent);
			// Entries without a temp URL are left unchanged but stay in the list, so they still go
			// to saveAttachments.
			if (StringUtils.isEmpty(tUrl)) {
				continue;
			}
			//上传文件到金蝶文件服务上，获取url
			try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tUrl)) {
				String path = FileUtils.upload2FileService(fileName, entityNum, appId, fileService, inputStream);
				attachFieldValue.put("url", path);
			} catch (Exception e) {
				sdpOutputParams.append(String.format(ImportConstant.getImportFileErrorTip(), fileName));
			}
			//清楚临时文件内容
			attachFieldValue.remove("fileContent");
			attachFieldValue.put("status", "success");
			//防止上传附件面板的id和下一个重复
			attachFieldValue.put("uid", "rc-upload-" + DB.genGlobalLongId());
		}
		//保存附件
		List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments(entityNum, "", attachFieldValues);

		// Each saved attachment is flagged as a temp file and added to the field as a new row
		// whose fbasedataid_id points at the attachment's id.
		for (DynamicObject dyo : attList) {
			//标记为临时文件
			dyo.set("tempfile", 1);
			//获取附件id
			long attId = dyo.getLong("id");
			//创建一个行实例
			DynamicObject newRow = new DynamicObject(attFieldDatas.getDynamicObjectType());
			newRow.set("fbasedataid_id", attId);
			attFieldDatas.add(newRow);
		}
		//保存附件数据
		try {
			// The attachment objects are saved only after the rows are built, and a failed save is
			// reported while the collection is still returned.
			SaveServiceHelper.save(attList.toArray(new DynamicObject[0]));
		} catch (Exception e) {
			String error = ResManager.loadKDString("通过SaveServiceHelper.save()方法保存附件字段实体出现异常。", "AttachAndPictureTransHelper_4", "imsc-cc");
			sdpOutputParams.append(error + e);
		}
		return attFieldDatas;
	}


	/**
	 * 上传附件到文件临时服务器上,保存url
	 * @param fileName 文件名称
	 * @param inputStream 文件流
	 * @param sdpOutputParams 　中间表回传则参数
	 */
	public static void uploadAttachTemp(String fileName,
										InputStream inputStream,  SubDataInstallResult sdpOutputParams) {
		//解析出附件内容id
		if (fileName.split("/").length > 1) {
			fileName = fileName.split("/")[1];
		}
		//处理一下流，转为byte[]，因为之后流还要关闭的。
		byte[] bytes = IprmFileUtils.inputStreamToByte(inputStream);
		//将附件内容先临时存在文件服务器中
		String tUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, 15 * 60);
		//附件临时存储的URL
		sdpOutputParams.getParam().putIfAbsent("attTemUrl", new HashMap<>(16));
		Map<String, String> attTemUrlMap = (Map<String, String>) sdpOutputParams.getParam().get("attTemUrl");
		attTemUrlMap.put(fileName, tUrl);
	}

}
