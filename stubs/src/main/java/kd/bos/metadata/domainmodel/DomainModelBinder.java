/*
 * Host stand-in: the options of a metadata serializer: output language (null: all languages), whether
 * inherit flags and values equal to their defaults are written.
 */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
	private String lcId;
	private boolean writeInheritFlag = true;
	private boolean serializeDefaultValue;

	public String getLCId() { return lcId; }
	public void setLCId(String lcId) { this.lcId = lcId; }
	public boolean isWriteInheritFlag() { return writeInheritFlag; }
	public void setWriteInheritFlag(boolean writeInheritFlag) { this.writeInheritFlag = writeInheritFlag; }
	public boolean isSerializeDefaultValue() { return serializeDefaultValue; }
	public void setSerializeDefaultValue(boolean serializeDefaultValue) { this.serializeDefaultValue = serializeDefaultValue; }
}
