package kd.bos.nocode.ext.property;

/**
 * The property of a multi ref bill field: its value holds the keys of several records, comma-separated.
 */
public class NoCodeMulRefBillProp extends NoCodeRefBillProp {
    public NoCodeMulRefBillProp() {
        setPropertyType(String.class);
        setMultiSelect(true);
    }
}
