// Stand-in for the platform's file service factory: the attachment service keeps files in a local folder.
package kd.bos.fileservice;

import java.nio.file.Path;

public final class FileServiceFactory {

    /** The folder: system property kd.fileservice.root, else hpdi-files in the temporary folder. */
    private static final FileService ATTACHMENT = new FileService(Path.of(System.getProperty("kd.fileservice.root",
        Path.of(System.getProperty("java.io.tmpdir"), "hpdi-files").toString())).toAbsolutePath().normalize());

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
