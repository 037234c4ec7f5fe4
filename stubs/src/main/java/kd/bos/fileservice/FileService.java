/*
 * Host stand-in: a file service. This one reads files under the configured file root (Settings.fileRoot()).
 */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String path);
}
