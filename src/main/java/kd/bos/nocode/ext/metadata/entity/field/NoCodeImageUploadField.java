package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * A picture field; imageFileType lists the accepted image types, pictureDefValue the default
 * pictures as JSON.
 */
public class NoCodeImageUploadField extends Field<NoCodeImageUploadField> {
    private String imageFileType;
    private String pictureDefValue;

    public String getImageFileType() {
        return imageFileType;
    }

    public void setImageFileType(String imageFileType) {
        this.imageFileType = imageFileType;
    }

    public String getPictureDefValue() {
        return pictureDefValue;
    }

    public void setPictureDefValue(String pictureDefValue) {
        this.pictureDefValue = pictureDefValue;
    }
}
