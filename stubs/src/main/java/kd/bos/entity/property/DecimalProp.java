/*
 * Host stand-in: a decimal field property with its precision and scale.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private int precision = 23;
    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
