// Stand-in for the host platform (not the real kd.bos API): a file service storing files under a folder by their path.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final String kind;

    FileService(String kind) {
        this.kind = kind;
    }

    private File fileOf(String path) throws IOException {
        File root = new File(FileServiceFactory.rootFolder(), kind).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath())) {
            throw new IOException("path outside the file service: " + path);
        }
        return file;
    }

    /** Stores the item's content at its path and answers that path. */
    public String upload(FileItem item) {
        try {
            File file = fileOf(item.getPath());
            file.getParentFile().mkdirs();
            Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a stored file by its path, or by a download URL carrying it as "path=". */
    public InputStream getInputStream(String pathOrUrl) {
        String path = pathOrUrl;
        int at = path.indexOf("path=");
        try {
            if (at >= 0) {
                path = URLDecoder.decode(path.substring(at + 5).split("&")[0], "UTF-8");
            }
            File file = fileOf(path);
            if (!file.isFile()) {
                throw new FileNotFoundException("no file at " + path);
            }
            return Files.newInputStream(file.toPath());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
