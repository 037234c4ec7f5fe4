package kd.bos.nocode.ext.constant;

/**
 * One option of a combo field as the list client gets it.
 */
public class ValueMapItemVO {
    private String value;
    private String name;

    public ValueMapItemVO() {
    }

    public ValueMapItemVO(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
