/*
 * Turns a list of picture entries into a JSON array of addresses. Address entries go through the
 * image address service, and Base64 entries are saved as temporary files. When an image control is
 * given, the first address is shown in it.
 */
package kd.imsc.cc.common.utils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.Image;
import kd.bos.url.UrlService;

/**
 * 内容包图片处理
 */
public class PackUploadUtils {

    private static final String DATA_URI_MARK = ";base64,";

    private PackUploadUtils() {
    }

    /**
     * 图片转为可访问的地址：地址原样保留，Base64图片存为临时文件；第一张图片显示到图片控件
     *
     * @param picList 图片（地址或Base64）
     * @param image   图片控件
     * @return 图片地址的JSON数组
     */
    public static String getPictureInfo(List<String> picList, Image image) {
        List<String> urls = new ArrayList<>();
        if (picList != null) {
            for (String pic : picList) {
                // Null and blank entries are skipped and do not advance the numbering of saved
                // files.
                if (pic == null || pic.trim().isEmpty()) {
                    continue;
                }
                if (pic.startsWith("http") || pic.startsWith("tempfile") || pic.startsWith("/")) {
                    urls.add(UrlService.getImageFullUrl(pic));
                    continue;
                }
                // For a data URI, only the text after ;base64, is decoded, and text without that
                // mark is decoded whole. The MIME decoder ignores characters outside the Base64
                // alphabet, such as line breaks.
                String base64 = pic.contains(DATA_URI_MARK) ? pic.substring(pic.indexOf(DATA_URI_MARK) + DATA_URI_MARK.length()) : pic;
                // Each file name uses the count of addresses collected so far, so names run
                // picture0.png, picture1.png and so on in output order. Each temporary file lives
                // for 3600 seconds.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl("picture" + urls.size() + ".png", Base64.getMimeDecoder().decode(base64), 3600);
                urls.add(CommonUtils.checkUrl(url));
            }
        }
        if (!urls.isEmpty() && image != null) {
            image.setUrl(urls.get(0));
        }
        // A null or empty input list yields the text [] and leaves the image control untouched.
        return JSON.toJSONString(urls);
    }
}
