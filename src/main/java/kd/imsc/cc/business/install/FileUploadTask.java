/*
 * Uploads one local file to the platform's temporary file cache and returns the URL the cache
 * gives for it. Being a Callable, it can run on an executor, with the URL or the failure coming
 * back through the Future.
 */
package kd.imsc.cc.business.install;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 上传引入文件到临时文件服务，返回文件地址
 */
public class FileUploadTask implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(FileUploadTask.class);

    /**
     * 临时文件有效时间（秒）
     */
    private static final int TIMEOUT = 2 * 60 * 60;

    private final String appId;

    private final String formId;

    private final String fileName;

    private final File file;

    public FileUploadTask(String appId, String formId, String fileName, File file) {
        this.appId = appId;
        this.formId = formId;
        this.fileName = fileName;
        this.file = file;
    }

    @Override
    public String call() throws Exception {
        // The input stream is closed even when saving fails, and any failure propagates out of
        // call; appId and formId are used only in the log line.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, TIMEOUT);
            LOGGER.info("引入文件上传完成|{}|{}|{}", appId, formId, fileName);
            return url;
        }
    }
}
