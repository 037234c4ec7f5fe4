/*
 * Host stand-in: hands out the file services. Images and attachments both live on the local disk
 * under Settings.fileRoot(); a path is taken relative to that root.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.standin.Settings;

public class FileServiceFactory {

    private static final FileService LOCAL = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static FileService getImageFileService() {
        return LOCAL;
    }

    public static FileService getAttachmentFileService() {
        return LOCAL;
    }

    /** The file under the file root for a service path such as /nocode/a.png. */
    public static Path resolve(String path) {
        String rel = path.replace('\\', '/').replaceAll("^/+", "");
        return Paths.get(Settings.fileRoot()).resolve(rel).normalize();
    }
}
