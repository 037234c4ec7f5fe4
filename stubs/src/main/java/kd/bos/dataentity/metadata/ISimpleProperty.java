/*
 * Host stand-in: a property holding a single value, such as the primary key.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isPrimaryKey();
}
