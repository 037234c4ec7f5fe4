/*
 * Sends an image from the image file service to the HTTP response. execute rejects an empty path
 * or one containing "..", then reads the whole file into memory. It takes the file name and
 * content type from the path's last segment. ApiStreamUtil then sends it as a download or opens it
 * inline, as chosen when the service was constructed.
 */
package kd.bos.nocode.restapi.api.direct;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.common.util.IOUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;

/**
 * Writes a stored image file to the response: opened in the browser (showImage) or as a download
 * (downloadImage). The path is relative to the image file service's root.
 */
public class ImageFileDirectService implements DirectRestApiService {

    private final String path;
    private final boolean download;

    public ImageFileDirectService(String path, boolean download) {
        this.path = path;
        this.download = download;
    }

    @Override
    public void execute(RestApiParam param) throws IOException {
        // Rejecting ".." stops the path from climbing above the file service root.
        if (path.isEmpty() || path.contains("..")) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST, "Invalid file path: " + path);
        }
        byte[] data;
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(path)) {
            data = IOUtil.getByteArray(in);
        } catch (UncheckedIOException e) {
            throw new RestApiException(RestApiErrorCode.NOT_FOUND, "File not found: " + path);
        }
        // Takes the text after the last slash, so "x/y/b.png" gives "b.png". With no slash,
        // lastIndexOf returns -1 and the whole path is used.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        // guessContentTypeFromName may return null for an unknown extension.
        RestApiFile file = new RestApiFile(fileName, URLConnection.guessContentTypeFromName(fileName), download, data);
        if (download) {
            ApiStreamUtil.downloadAttachment(file, RestApiContext.getResponse());
        } else {
            ApiStreamUtil.openAttachment(file, RestApiContext.getResponse());
        }
    }
}
