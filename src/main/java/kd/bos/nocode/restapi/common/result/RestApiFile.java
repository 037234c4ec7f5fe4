package kd.bos.nocode.restapi.common.result;

/**
 * A file carried by a request or a response: its name, content type, whether it is sent as an
 * attachment, and its bytes.
 */
public class RestApiFile {

    private final String fileName;
    private final String contentType;
    private final boolean attachment;
    private final byte[] fileData;

    public RestApiFile(String fileName, String contentType, boolean attachment, byte[] fileData) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.attachment = attachment;
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public byte[] getFileData() {
        return fileData;
    }
}
