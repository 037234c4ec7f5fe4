package kd.bos.nocode.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field that refers to records of another no-code form.
 */
public interface INoCodeRefBillField {
    String getId();

    LocaleString getName();

    String getBillEntityId();

    String getBillEntityIdEx();

    String getPropsDisplay();

    boolean isMultiSelect();
}
