/*
 * Local-file helpers for content packages: name and path checks, temporary directories and files,
 * MD5 digests, stream reading and a download flow. getDownloadUrl ties several together. It
 * creates a temporary folder and fetches the package zip from the URL that ResourceListProxy
 * returns. unzipPackage then unpacks it, rebuilding files encoded inside *_convert.json entries.
 * Finally the requested file is published through the temporary file cache and the folder is
 * deleted. The class holds no state.
 */
package kd.imsc.cc.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.EncryptUtils;
import kd.bos.util.StringUtils;
import kd.bos.zip.ZipFile;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.common.exception.CcBizException;
import kd.imsc.cc.common.exception.KdXkIprmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * 文件工具类
 *
 */
public final class IprmFileUtils {


    /**
     * 根据文件名获取文件名（去除文件后缀）
     *
     * @param fileName 文件名
     * @return 文件名（去除后缀）
     */
    public static String getFileNameWithOutExtension(String fileName) {
        // Only the last extension is removed, so "a.b.zip" gives "a.b" and ".zip" gives an empty
        // string; a name without a dot is returned unchanged.
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }
        if (fileName.indexOf('.') == -1) {
            return fileName;
        }
        int dotIndex = fileName.lastIndexOf('.');
        return fileName.substring(0, dotIndex);
    }

    /**
     * 通过文件的路径判断该文件是否存在
     *
     * @param filePath 文件的路径地址
     * @return boolean
     */
    public static boolean isFileExistWithFilePath(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 判断文件是否为 zip 压缩包
     *
     * @param fileName 文件名称
     * @return boolean
     */
    public static boolean isFileZipFormatWithFileName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        // Only lower-case ".zip" and upper-case ".ZIP" match; a mixed case such as ".Zip" returns
        // false.
        return fileName.endsWith(".zip") || fileName.endsWith(".ZIP");
    }

    /**
     * 判断文件夹是否为空（无子文件）
     *
     * @param filePath 文件路径
     * @return boolean
     */
    public static boolean isFileDirectoryEmptyWithFilePath(String filePath) {
        // True is also returned for an empty path, a missing path or a regular file, so true does
        // not prove an empty directory exists.
        if (StringUtils.isEmpty(filePath)) {
            return true;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return true;
        }
        if (!file.isDirectory()) {
            return true;
        }
        // listFiles returns null on an I/O error, which is treated as empty as well.
        return file.listFiles() == null || Objects.requireNonNull(file.listFiles()).length <= 0;
    }

    /**
     * dir is only a prefix of the new directory's name, so "B001-" gets a
     * generated suffix.
     */
    public static File createTempDirectory(String dir) throws IOException {
        return Files.createTempDirectory(dir).toFile();
    }

    /**
     * fileName becomes the prefix and fileFormat the suffix of a generated name; a null suffix
     * makes Files.createTempFile use ".tmp".
     */
    public static File createTempFile(File dir, String fileName, String fileFormat) throws IOException {
        return Files.createTempFile(dir.toPath(), fileName, fileFormat).toFile();
    }

    /**
     * @param fileTemp 文件存放路径
     */
    public static void deleteLocalFile(File fileTemp) throws IOException {
        // Removes the directory together with everything under it.
        FileUtils.deleteDirectory(fileTemp);
    }

    /**
     * 链接转URL
     *
     * @param url 链接
     * @return url地址
     * @throws IOException IO异常
     */
    public static URL linkToURL(String url) throws IOException {
        return new URL(url);
    }

    /**
     * 解压包
     *
     * @param zipFilePath 压缩包文件
     * @return 解压文件
     * @throws IOException IO异常
     */
    public static File unzipPackage(File zipFilePath) throws IOException {
        if (zipFilePath == null) {
            throw new IOException(ResManager.loadKDString("解压失败，文件不存在。",
                    "IprmFileUtils_0", "imsc-cc"));
        }
        // The output folder is a sibling of the zip named after it without the extension, e.g.
        // /tmp/B001-x/B001.zip unpacks into /tmp/B001-x/B001.
        File unzipDir = new File(zipFilePath.getParentFile().getAbsolutePath() + File.separator
                + getFileNameWithOutExtension(zipFilePath.getName()));
        ZipFile zipFile = new ZipFile(zipFilePath);
        // Entry names are decoded as GBK during extraction.
        zipFile.setCharset(Charset.forName("GBK"));
        zipFile.extractAll(unzipDir.getPath());
        // Only the top level of the unpacked folder is scanned, so *_convert.json files in
        // subfolders are left as they are.
        File[] files = unzipDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String parentPath = file.getParent();
                String fileName = file.getName();
                if (fileName.endsWith("_convert.json")) {
                    String data;
                    JSONObject dataJson;
                    try {
                        data = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                        dataJson = JSON.parseObject(data, new TypeReference<JSONObject>() {
                        }, Feature.OrderedField);
                    } catch (Exception e) {
                        // A convert file that cannot be read or parsed aborts the whole unpack
                        // with null, which getDownloadUrl reports as a broken package.
                        return null;
                    }
                    // Entries without fileName are skipped; otherwise the data is Base64-decoded,
                    // after decryption when decryption succeeds, and written beside the convert
                    // file under that name, replacing any existing file.
                    if (dataJson.containsKey("fileName") && dataJson.getString("fileName") != null) {
                        String fullFilePath = parentPath + File.separator + dataJson.getString("fileName");
                        data = dataJson.getString("data");
                        byte[] bytes;
                        try {
                            bytes = Base64.decodeBase64(EncryptUtils.decrypt("contentData", data));
                        } catch (Exception e) {
                            // 兼容无加密数据
                            bytes = Base64.decodeBase64(data);
                        }

                        File dataFile = new File(fullFilePath);
                        // A fileName resolving outside the folder, such as "../x", makes the whole
                        // call return null before anything is written.
                        if (!isInsideDirectory(new File(parentPath), dataFile)) {
                            return null;
                        }
                        FileUtils.writeByteArrayToFile(dataFile, bytes);
                    }
                }
            }
        }
        return unzipDir;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and links; the appended separator stops /tmp/ab from
        // counting as inside /tmp/a, and the folder itself never counts as inside.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath + File.separator);
    }

    /**
     * 获取文件的MD5码
     *
     * @param filePath 文件路径
     * @return 文件的md5码
     */
    public static String getFileMd5(String filePath) {
        // An empty path, a missing file or a read error gives an empty string rather than an
        // exception; otherwise the result is the lowercase hex MD5 of the contents.
        if (StringUtils.isEmpty(filePath)) {
            return "";
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            return DigestUtils.md5Hex(fileInputStream);
        } catch (IOException e) {
            return "";
        }
    }


    /**
     * 下载文件
     *
     * @param sourceName 资源文件名
     * @param billNo     单据编号
     * @return 临时文件下载地址
     */
    public static String getDownloadUrl(String sourceName, String billNo) throws IOException, KdXkIprmException {
        // Each call gets its own temporary folder prefixed "billNo-", holding "billNo.zip". The
        // folder is deleted once the file is in the temporary file cache.
        File downloadDir = createTempDirectory(String.format("%s-", billNo));
        try {
            // The zip sits inside the temporary folder, so unzipPackage unpacks into the folder's
            // billNo subfolder and the finally block removes both.
            File zipFile = new File(downloadDir.getAbsolutePath() + File.separator + billNo + ".zip");
            String url = ResourceListProxy.downloadFile(billNo);
            if (StringUtils.isEmpty(url)) {
                throw new KdXkIprmException(ResManager.loadKDString("文件下载地址为空，请联系系统管理员。",
                        "MyContentPlugin_16", "imsc-cc"), 10001);
            }
            // Connection and read timeouts are 5000 and 120000 milliseconds.
            FileUtils.copyURLToFile(linkToURL(url), zipFile, 5000, 120000);
            File dataPackageRootFile = unzipPackage(zipFile);
            if (dataPackageRootFile == null || !dataPackageRootFile.exists()) {
                throw new KdXkIprmException(ResManager.loadKDString("数据安装包文件异常或本地不存在。",
                        "MyContentPlugin_17", "imsc-cc"), 401);
            }
            File file = new File(dataPackageRootFile + File.separator + sourceName);
            // A package lacking sourceName yields an empty string rather than an exception.
            if (!file.exists()) {//下载的文件不存在
                return "";
            }
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // The file is copied into the temporary file cache before the finally block
                // deletes the folder, so the returned URL does not depend on the local copy.
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sourceName, fileInputStream, 5000);
            }
        } finally {
            FileUtils.deleteQuietly(downloadDir);
        }
    }

    /**
     * inputStream 转byte数组
     *
     * @param is 输入流
     * @return byte数组
     */
    public static byte[] inputStreamToByte(InputStream is) {
        // Reads 1024-byte chunks until end of stream and leaves the input stream open for the
        // caller to close; any failure is rethrown as CcBizException with the cause attached.
        try {
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            try {
                byte[] buff = new byte[1024];
                int readCount = -1;
                while ((readCount = is.read(buff)) != -1) {
                    bytestream.write(buff, 0, readCount);
                }
                return bytestream.toByteArray();
            } finally {
                if (bytestream != null) {
                    bytestream.close();
                }
            }
        } catch (Exception e) {
            throw new CcBizException(ResManager.loadKDString("inputStream转byte数组异常。", "FileUtils_8",
                    "sys-ricc-common"), e);
        }
    }
}
