/*
 * Host stand-in: base bean of the items of an entity metadata (entities and fields).
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {
}
