/*
 * Host stand-in: a property backed by a form field; system fields (creator, dates ...) say so.
 */
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isSysField();
}
