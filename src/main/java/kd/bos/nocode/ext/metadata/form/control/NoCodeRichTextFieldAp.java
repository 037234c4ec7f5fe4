package kd.bos.nocode.ext.metadata.form.control;

/**
 * The control of a rich text field; defaultHeight must be a positive whole number of pixels.
 */
public class NoCodeRichTextFieldAp extends NoCodeFieldAp {
    private String defaultHeight;

    public String getDefaultHeight() {
        return defaultHeight;
    }

    public void setDefaultHeight(String defaultHeight) {
        this.defaultHeight = defaultHeight;
    }
}
