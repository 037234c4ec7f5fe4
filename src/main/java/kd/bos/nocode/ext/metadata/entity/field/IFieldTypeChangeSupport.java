package kd.bos.nocode.ext.metadata.entity.field;

/**
 * A field that records, on save, whether its database type changed. The flag is four characters
 * for type, precision, nullability and default, each "1" when changed.
 */
public interface IFieldTypeChangeSupport {
    void setFieldTypeChanged(boolean fieldTypeChanged);

    void setModifyFlag(String modifyFlag);
}
