package kd.imsc.cc.business.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IprmFileUtilsTest {

    @TempDir
    Path dir;

    private File zip(String convertTarget, byte[] payload) throws Exception {
        File zip = dir.resolve("B001.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("datapackage_configure.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("data_convert.json"));
            String json = "{\"fileName\":\"" + convertTarget + "\",\"data\":\""
                    + Base64.getEncoder().encodeToString(payload) + "\"}";
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    @Test
    void unzipExtractsEntriesAndDecodesConvertFiles() throws Exception {
        byte[] payload = "{\"entityType\":\"x\"}".getBytes(StandardCharsets.UTF_8);
        File root = IprmFileUtils.unzipPackage(zip("data.json", payload));
        assertTrue(new File(root, "datapackage_configure.json").isFile());
        assertTrue(root.getPath().endsWith("B001"));
        assertArrayEquals(payload, Files.readAllBytes(new File(root, "data.json").toPath()));
    }

    @Test
    void unzipRefusesTargetOutsideFolder() throws Exception {
        assertNull(IprmFileUtils.unzipPackage(zip("../escaped.json", new byte[]{1})));
        assertTrue(!dir.resolve("escaped.json").toFile().exists());
    }
}
