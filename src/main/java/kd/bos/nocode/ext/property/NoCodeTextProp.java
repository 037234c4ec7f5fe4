package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The property of a no-code text field; a password field's value is hidden in lists.
 */
public class NoCodeTextProp extends DynamicProperty implements NoCodeProp {
    private boolean password;

    public NoCodeTextProp() {
        setPropertyType(String.class);
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}
