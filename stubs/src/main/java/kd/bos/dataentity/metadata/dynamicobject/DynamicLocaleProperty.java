/*
 * Host stand-in: a multi-language text property; its value is a LocaleString.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty() {
        setPropertyType(LocaleString.class);
    }

    public DynamicLocaleProperty(String name) {
        super(name, LocaleString.class);
    }
}
