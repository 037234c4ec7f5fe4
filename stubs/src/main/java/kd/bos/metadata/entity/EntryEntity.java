/*
 * Host stand-in: an entry (table) entity under the root entity.
 */
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<EntryEntity, EntityItem<?>> {
	private String entryPkFieldName = "FEntryId";
	private boolean entryMustInput;

	public String getEntryPkFieldName() { return entryPkFieldName; }
	public void setEntryPkFieldName(String entryPkFieldName) { this.entryPkFieldName = entryPkFieldName; }
	public boolean isEntryMustInput() { return entryMustInput; }
	public void setEntryMustInput(boolean entryMustInput) { this.entryMustInput = entryMustInput; }
}
