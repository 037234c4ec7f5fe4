/*
 * Host stand-in: an entry (table) control; EntryId names the entry entity, bound by FormMetadata.bindEntityMetadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryAp> {
	private String entryId;
	private transient EntryEntity entry;

	public String getEntryId() { return entryId; }
	public void setEntryId(String entryId) { this.entryId = entryId; }
	public EntryEntity getEntry() { return entry; }
	public void setEntry(EntryEntity entry) { this.entry = entry; }
}
