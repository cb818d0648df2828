// Stand-in for the host platform (not the real kd.bos API): extracts a zip file (java.util.zip), refusing entries
// that would land outside the target folder.
package kd.bos.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

public class ZipFile {
    private final File file;
    private Charset charset = StandardCharsets.UTF_8;

    public ZipFile(File file) {
        this.file = file;
    }

    /** Charset of entry names not flagged as UTF-8. */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public void extractAll(String destination) throws IOException {
        File dir = new File(destination).getCanonicalFile();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file, charset)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(dir.toPath())) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        dir.mkdirs();
    }
}
