/*
 * Uploads a stream to the file service under a path built from the current request context. It
 * also registers a time-limited download grant for an address in the distributed cache.
 */
package kd.imsc.cc.common.utils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;

/**
 * 文件服务工具类
 */
public class FileUtils {

    /**
     * 下载授权的有效时间（秒）
     */
    private static final int DOWNLOAD_PERMISSION_TIMEOUT = 3600;

    private FileUtils() {
    }

    /**
     * 上传文件到文件服务
     *
     * @param fileName    文件名
     * @param entityNum   实体标识
     * @param appId       应用标识
     * @param fileService 文件服务
     * @param in          文件流
     * @return 文件服务上的路径：/租户/账套/日期/应用/实体/唯一标识/文件名
     */
    public static String upload2FileService(String fileName, String entityNum, String appId, FileService fileService,
                                            InputStream in) {
        RequestContext context = RequestContext.get();
        // Joining from a leading empty string makes the path start with a slash, giving
        // /tenant/account/yyyyMMdd/app/entity/32 hex chars/name. The random UUID with its dashes
        // removed keeps two same-day uploads of one file name apart. The date uses the default
        // time zone.
        String path = String.join("/", "", context.getTenantId(), context.getAccountId(),
                new SimpleDateFormat("yyyyMMdd").format(new Date()), appId, entityNum,
                UUID.randomUUID().toString().replace("-", ""), fileName);
        // The returned path is the one the file service reports for the stored item, not the local
        // path string itself.
        return fileService.upload(new FileItem(fileName, path, in));
    }

    /**
     * 授予下载地址在表单上的下载权限
     *
     * @param formId       表单标识
     * @param url          下载地址
     * @param serviceAppId 应用标识
     * @param permItem     权限项
     */
    public static void addDownloadPermission(String formId, String url, String serviceAppId, String permItem) {
        Map<String, String> grant = new HashMap<>(4);
        grant.put("formId", formId);
        grant.put("appId", serviceAppId);
        grant.put("permItem", permItem);
        // The grant is stored as JSON with the download address itself as the cache key, so a
        // second grant for the same address replaces the first. It expires after
        // DOWNLOAD_PERMISSION_TIMEOUT seconds.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("download", new DistributeCacheHAPolicy())
                .put(url, JSON.toJSONString(grant), DOWNLOAD_PERMISSION_TIMEOUT);
    }
}
