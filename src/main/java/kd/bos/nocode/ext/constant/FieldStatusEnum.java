package kd.bos.nocode.ext.constant;

/**
 * Field status kept on a no-code field ap ("Status") and sent to the list client.
 */
public enum FieldStatusEnum {
    NORMAL("1"), READONLY("2"), MUSTINPUT("3"), HIDDEN("4");

    private final String code;

    FieldStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
