/*
 * Host stand-in: the root entity of a bill.
 */
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
	private String pkFieldName = "FId";
	private String defaultPageSetting;

	public String getPkFieldName() { return pkFieldName; }
	public void setPkFieldName(String pkFieldName) { this.pkFieldName = pkFieldName; }
	public String getDefaultPageSetting() { return defaultPageSetting; }
	public void setDefaultPageSetting(String defaultPageSetting) { this.defaultPageSetting = defaultPageSetting; }
}
