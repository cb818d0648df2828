// Stand-in for the host platform (not the real kd.bos API): the attachment and image file services.
// Setting: stub.fileservice.dir (default <java.io.tmpdir>/stub-fileservice); attachments and images go in subfolders.
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {

    private FileServiceFactory() {
    }

    static File rootFolder() {
        return new File(System.getProperty("stub.fileservice.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "stub-fileservice"));
    }

    public static FileService getAttachmentFileService() {
        return new FileService("attachment");
    }

    public static FileService getImageFileService() {
        return new FileService("image");
    }
}
