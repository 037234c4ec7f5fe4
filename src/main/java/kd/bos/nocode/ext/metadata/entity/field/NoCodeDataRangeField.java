package kd.bos.nocode.ext.metadata.entity.field;

/**
 * The "DataRange" value of a no-code field: the allowed minimum and maximum, kept as text.
 */
public class NoCodeDataRangeField {
    private String min;
    private String max;

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }
}
