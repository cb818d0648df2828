/*
 * Tests for IprmFileUtils, run against files written into a JUnit temporary directory.
 * unzipPackage is checked on a small package zip: it should extract the entries into a folder
 * named after the zip and write out the Base64 "data" of data_convert.json under that entry's
 * "fileName". A target name that climbs out of the folder should make the whole unzip return null.
 * getDownloadUrl is run against a stub cloud catalogue, located through a system property, and
 * must leave no leftover temporary folder behind.
 */
package kd.imsc.cc.business.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the B001.zip and
     * catalogue files of one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Builds B001.zip with an empty datapackage_configure.json and a data_convert.json that holds
     * the target name and the payload as Base64; later assertions expect the extraction folder to
     * end with this base name "B001".
     */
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
        // The extraction root takes its name from the zip without its ".zip" suffix.
        assertTrue(root.getPath().endsWith("B001"));
        // The extracted data.json must hold the decoded payload bytes, not the Base64 text.
        assertArrayEquals(payload, Files.readAllBytes(new File(root, "data.json").toPath()));
    }

    @Test
    void downloadOfAPackageFileLeavesNoTemporaryFolder() throws Exception {
        Files.write(dir.resolve("CCT-D1.json"), "{\"pkgNumber\":\"CCT-D1\"}".getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir.resolve("CCT-D1.zip").toFile()))) {
            out.putNextEntry(new ZipEntry("f.txt"));
            out.write(new byte[]{1});
        }
        // The stub looks up CCT-D1.json and CCT-D1.zip in this directory; the property is cleared
        // in finally so a failed assertion cannot leak it into other tests.
        System.setProperty("stub.cloud.catalog", dir.toString());
        try {
            assertTrue(IprmFileUtils.getDownloadUrl("f.txt", "CCT-D1").contains("f.txt"));
        } finally {
            System.clearProperty("stub.cloud.catalog");
        }
        // Any folder in the system temp directory starting with "CCT-D1-" counts as a leftover of
        // the download.
        File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((d, name) -> name.startsWith("CCT-D1-"));
        assertEquals(0, left.length);
    }

    @Test
    void unzipRefusesTargetOutsideFolder() throws Exception {
        // "../escaped.json" resolves above the extraction folder, so the whole unzip is refused
        // and nothing is written next to the zip.
        assertNull(IprmFileUtils.unzipPackage(zip("../escaped.json", new byte[]{1})));
        assertTrue(!dir.resolve("escaped.json").toFile().exists());
    }
}
