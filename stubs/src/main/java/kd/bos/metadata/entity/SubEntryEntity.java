/*
 * Host stand-in: a sub-entry entity; its ParentId names the parent entry.
 */
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
