package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.mservice.svc.attach.IAttachmentField;

/**
 * An attachment field: its files are bd_attachment records listed in its own table (tableName).
 * attachmentFileType lists the accepted file types; uploadDefValue the default files as JSON.
 */
public class NoCodeAttachmentUploadField extends MulBasedataField implements IAttachmentField {
    private String attachmentFileType;
    private String uploadDefValue;

    public NoCodeAttachmentUploadField() {
        setBaseEntityId("bd_attachment");
    }

    public String getAttachmentFileType() {
        return attachmentFileType;
    }

    public void setAttachmentFileType(String attachmentFileType) {
        this.attachmentFileType = attachmentFileType;
    }

    public String getUploadDefValue() {
        return uploadDefValue;
    }

    public void setUploadDefValue(String uploadDefValue) {
        this.uploadDefValue = uploadDefValue;
    }
}
