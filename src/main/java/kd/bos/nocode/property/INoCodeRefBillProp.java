package kd.bos.nocode.property;

/**
 * A property that refers to records of another no-code form.
 */
public interface INoCodeRefBillProp {
    String getBillEntityId();

    /** The key of the ref table filled from this reference, or null. */
    String getRefTableKey();
}
