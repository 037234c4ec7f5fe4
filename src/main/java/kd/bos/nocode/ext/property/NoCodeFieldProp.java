package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The property of a no-code field of no more special kind (a date, a base data key ...).
 */
public class NoCodeFieldProp extends DynamicProperty implements NoCodeProp {
    public NoCodeFieldProp() {
    }

    public NoCodeFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
