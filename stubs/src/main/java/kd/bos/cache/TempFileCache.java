// Stand-in for the host platform (not the real kd.bos API): temporary files kept under a folder and reached by a
// relative URL "tempfile/download.do?id=<id>&name=<name>" (also accepted with a host in front).
// Setting: stub.tempfile.dir (default <java.io.tmpdir>/stub-tempfile). Timeouts are not enforced.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * saveAsUrl copies the data into a file named by a random UUID and puts that UUID in the URL.
 * getInputStream reads back the first id parameter it finds and throws FileNotFoundException when
 * no file matches.
 */
public class TempFileCache {
    private static final Pattern ID = Pattern.compile("[?&]id=([0-9a-f-]+)");

    private static File folder() {
        File dir = new File(System.getProperty("stub.tempfile.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "stub-tempfile"));
        dir.mkdirs();
        return dir;
    }

    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(bytes), timeoutSeconds);
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            Files.copy(in, new File(folder(), id).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "tempfile/download.do?id=" + id + "&name=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) throws IOException {
        Matcher m = ID.matcher(url == null ? "" : url);
        File file = m.find() ? new File(folder(), m.group(1)) : null;
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("no temporary file behind " + url);
        }
        return Files.newInputStream(file.toPath());
    }
}
